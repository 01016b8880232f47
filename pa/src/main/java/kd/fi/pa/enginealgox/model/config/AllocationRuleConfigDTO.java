/*
 * Collects, at construction, the numbers of an allocation rule's measures. It reads the ids from
 * the rule's measure entry and resolves them with one query.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.engine.model.AllocationRule;

/**
 * 分摊规则配置：规则及其分摊指标标识
 */
public class AllocationRuleConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = 1L;

    private final AllocationRule allocationRule;

    private final List<String> allocationMeasureNumberList = new ArrayList<>(8);

    public AllocationRuleConfigDTO(AllocationRule allocationRule) {
        this.allocationRule = allocationRule;
        initConfig();
    }

    /** The numbers of the rule's measures, in the rule's order. */
    @Override
    public final void initConfig() {
        List<Long> measureIds = new ArrayList<>();
        for (DynamicObject row : allocationRule.getMeasureEntry()) {
            measureIds.add(row.getLong("fbasedataid_id"));
        }
        Map<Long, String> numbers = new HashMap<>(8);
        // One query covers all ids. The order of its result does not matter, because the loop
        // below walks measureIds to keep the entry order.
        for (DynamicObject measure : QueryServiceHelper.query("pa_measure", "id,number", new QFilter("id", "in", measureIds).toArray())) {
            numbers.put(measure.getLong("id"), measure.getString("number"));
        }
        for (Long measureId : measureIds) {
            String number = numbers.get(measureId);
            // Ids with no measure row are skipped, and a number already added is not added again.
            // Example: ids [5, 7, 5] with 7 unknown give one number, that of 5.
            if (number != null && !allocationMeasureNumberList.contains(number)) {
                allocationMeasureNumberList.add(number);
            }
        }
    }

    public AllocationRule getAllocationRule() {
        return allocationRule;
    }

    public List<String> getAllocationMeasureNumberList() {
        return allocationMeasureNumberList;
    }
}
