/*
 * Loads a pa_derivationrule at construction and keeps its mode, mapping entity and source, target
 * and custom entries. It also picks the field used to order mapping rows. PaExecutor builds it
 * through RuleServiceFactory and wraps it in a DerivationRuleConfigDTO for the derivation service.
 */
package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A pa_derivationrule: its mode, mapping entity, source and target field pairs and custom entries.
 */
public class DerivationRule implements IRule {

    private static final long serialVersionUID = 1L;

    private final String derivationMode;
    private final String mappingEntity;
    private final String entrySeqField;
    private final DynamicObjectCollection sourceEntry;
    private final DynamicObjectCollection targetEntry;
    private final DynamicObjectCollection customEntry;

    public DerivationRule(Long ruleId) {
        // The rule is read once; later edits to it are not seen by this model.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "pa_derivationrule");
        this.derivationMode = rule.getString("derivationmode");
        this.mappingEntity = rule.getString("mappingentity");
        this.sourceEntry = rule.getDynamicObjectCollection("source_entry");
        this.targetEntry = rule.getDynamicObjectCollection("target_entry");
        this.customEntry = rule.getDynamicObjectCollection("custom_entry");
        // Mapping rows are taken in the order of their seq field, or of their id when the entity has none.
        boolean hasSeq = mappingEntity != null && EntityMetadataCache.exists(mappingEntity)
                && EntityMetadataCache.getDataEntityType(mappingEntity).getProperties().containsKey("seq");
        this.entrySeqField = hasSeq ? "seq" : "id";
    }

    public String getDerivationMode() {
        return derivationMode;
    }

    public String getMappingEntity() {
        return mappingEntity;
    }

    public String getEntrySeqField() {
        return entrySeqField;
    }

    public DynamicObjectCollection getSourceEntry() {
        return sourceEntry;
    }

    public DynamicObjectCollection getTargetEntry() {
        return targetEntry;
    }

    public DynamicObjectCollection getCustomEntry() {
        return customEntry;
    }
}
