/*
 * Builds the receivers of an allocation rule as a cartesian product. Each receiver_entry row
 * contributes the values it selects, either listed or queried from its dimension's source entity.
 * Each receiver is an ordered map from dimension number to value. A final sharerate entry splits
 * 100 evenly across all receivers.
 */
package kd.fi.pa.engine.executor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.FilterConditionEnum;

/**
 * The receivers of an allocation: every combination of the values each receiver_entry row selects, each with an
 * equal share rate (percent).
 */
public class AllocationReceiverBuildExecutor {

    private static final String SHARE_RATE = "sharerate";

    private final AllocationRule allocationRule;

    public AllocationReceiverBuildExecutor(AllocationRule allocationRule, DynamicObject analysisModel) {
        this.allocationRule = allocationRule;
    }

    public List<Map<String, String>> build(Map<String, Object> paramMap) {
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        List<Map<String, String>> receiverList = new ArrayList<>();
        if (receiverEntry.isEmpty()) {
            return receiverList;
        }
        // Seeding with one empty map lets each value of the first row start a receiver; each later
        // row then multiplies the list by its own value count.
        receiverList.add(new LinkedHashMap<>());
        for (DynamicObject row : receiverEntry) {
            String dimNumber = row.getDynamicObject("receivedimension").getString("number");
            List<String> values = getReceiveValues(row);
            List<Map<String, String>> combined = new ArrayList<>();
            // Each existing receiver is copied once per value, so earlier dimensions are kept and
            // the list grows to the product of the value counts.
            for (Map<String, String> receiver : receiverList) {
                for (String value : values) {
                    Map<String, String> copy = new LinkedHashMap<>(receiver);
                    copy.put(dimNumber, value);
                    combined.add(copy);
                }
            }
            receiverList = combined;
        }
        // A row that yields no values empties the product, so nothing comes back and no rate is
        // set.
        if (!receiverList.isEmpty()) {
            // Example: 2 values in one row and 3 in another give 6 receivers, each with 100/6 =
            // 16.66666667 (8 places, half up); these rates sum to 100.00000002, not exactly 100.
            String rate = new BigDecimal(100).divide(new BigDecimal(receiverList.size()), 8, RoundingMode.HALF_UP).toPlainString();
            receiverList.forEach(receiver -> receiver.put(SHARE_RATE, rate));
        }
        return receiverList;
    }

    /**
     * IN takes the listed values; any other condition takes the ids of the matching rows of the dimension's source entity.
     */
    private List<String> getReceiveValues(DynamicObject row) {
        String type = row.getString("receivedimtype");
        String condition = row.getString("comboreceive");
        String value = ModelUtil.getDimValue(type, row.getString("receivedimensiontext_tag"), row.getString("receivedimid"), row.getString("receivedimvalue"));
        List<String> values = new ArrayList<>();
        if (FilterConditionEnum.getFilterConditionEnum(condition) == FilterConditionEnum.IN) {
            // A null value gives no items; items are trimmed and blanks dropped, so "a, ,b" yields
            // a and b.
            for (String item : (value == null ? "" : value).split(",")) {
                if (!item.trim().isEmpty()) {
                    values.add(item.trim());
                }
            }
            return values;
        }
        String sourceEntity = row.getDynamicObject("receivedimension").getString("dimensionsource.number");
        // The condition and value become a filter on the source entity's id field; each matching
        // id comes back as a string.
        for (DynamicObject source : QueryServiceHelper.query(sourceEntity, "id", ModelUtil.getDimQFilter(type, "id", null, condition, value).toArray())) {
            values.add(String.valueOf(source.getLong("id")));
        }
        return values;
    }
}
