/*
 * Reads a derivation rule's source, target and custom entries once at construction, into maps
 * keyed by model field or by custom entry index. Mapping entity fields are stored in their other_
 * column form, which is what the derivation's mapping rows are named by. Raw target mapping fields
 * are also kept, for selecting from the mapping entity. Linked maps keep entry order, and tree
 * maps keep custom entries sorted by index.
 */
package kd.fi.pa.enginealgox.model.config;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.utils.FieldUtil;

/**
 * 衍生规则配置：源字段、目标字段（含默认值）与自定义分录
 */
public class DerivationRuleConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = 1L;

    private final DerivationRule derivationRule;

    /** model field -> mapping column of its source value */
    private final Map<String, String> sourceFieldMap = new LinkedHashMap<>();

    /** model field -> mapping entity field of its target value */
    private final Map<String, String> targetFieldToMTargetFieldMap = new LinkedHashMap<>();

    /** model field -> mapping column of its target value */
    private final Map<String, String> targetFieldMap = new LinkedHashMap<>();

    /** model field -> default target value */
    private final Map<String, String> targetFieldDVMap = new LinkedHashMap<>();

    /** custom entry index -> (model field -> value) */
    private final Map<Integer, Map<String, String>> customDimMap = new TreeMap<>();

    /** custom entry index -> share rate (percentage) */
    private final Map<Integer, BigDecimal> customEntryMap = new TreeMap<>();

    public DerivationRuleConfigDTO(DerivationRule derivationRule) {
        this.derivationRule = derivationRule;
        initConfig();
    }

    @Override
    public final void initConfig() {
        for (DynamicObject row : derivationRule.getSourceEntry()) {
            // A model field repeated in the source entry keeps its last mapping, since put
            // overwrites.
            sourceFieldMap.put(row.getString("sourcefield"), FieldUtil.otherFormat(row.getString("mapsourcefield")));
        }
        for (DynamicObject row : derivationRule.getTargetEntry()) {
            String field = row.getString("targetfield");
            targetFieldToMTargetFieldMap.put(field, row.getString("maptargetfield"));
            // Both target maps get every target row, so they share keys and order. Only the value
            // form differs: raw field versus other_ column.
            targetFieldMap.put(field, FieldUtil.otherFormat(row.getString("maptargetfield")));
            // Blank default values are not stored. Others are trimmed, so " 01 " is stored as
            // "01".
            if (StringUtils.isNotBlank(row.getString("defaultvalue"))) {
                targetFieldDVMap.put(field, row.getString("defaultvalue").trim());
            }
        }
        for (DynamicObject row : derivationRule.getCustomEntry()) {
            // Rows sharing an entry index form one custom entry, so getCustomEntryCount counts
            // distinct indexes, not rows. Example: rows with indexes 1, 1, 2 give two entries, the
            // first holding two fields.
            Integer index = row.getInt("entryindex");
            customDimMap.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(row.getString("customfield"), row.getString("customvalue"));
            BigDecimal rate = row.getBigDecimal("sharerate");
            // Only the first non-null share rate of an index is kept. An index whose rows all lack
            // a rate has no entry in this map, so it can hold fewer keys than customDimMap.
            if (rate != null && !customEntryMap.containsKey(index)) {
                customEntryMap.put(index, rate);
            }
        }
    }

    public DerivationRule getDerivationRule() {
        return derivationRule;
    }

    public String getDerivationMode() {
        return derivationRule.getDerivationMode();
    }

    public Map<String, String> getSourceFieldMap() {
        return sourceFieldMap;
    }

    public Map<String, String> getTargetFieldToMTargetFieldMap() {
        return targetFieldToMTargetFieldMap;
    }

    public Map<String, String> getTargetFieldMap() {
        return targetFieldMap;
    }

    public Map<String, String> getTargetFieldDVMap() {
        return targetFieldDVMap;
    }

    public int getCustomEntryCount() {
        return customDimMap.size();
    }

    public Map<Integer, Map<String, String>> getCustomDimMap() {
        return customDimMap;
    }

    public Map<Integer, BigDecimal> getCustomEntryMap() {
        return customEntryMap;
    }
}
