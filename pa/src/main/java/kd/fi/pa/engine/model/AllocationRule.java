/*
 * Loads a pa_allocationrule once at construction and keeps its analysis model and its three entry
 * collections. The sender and receiver build executors read those collections. The model is read
 * from the platform cache.
 */
package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A pa_allocationrule: its model, the shared measures, sender conditions and receivers. Id 0 when not found.
 */
public class AllocationRule implements IRule {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private DynamicObject analysisModel;
    private DynamicObjectCollection measureEntry;
    private DynamicObjectCollection senderEntry;
    private DynamicObjectCollection receiverEntry;

    public AllocationRule(Long ruleId) {
        // A null or unknown id leaves id 0 and every other field null, so callers can test getId()
        // against 0 before reading the entries.
        if (ruleId == null || !QueryServiceHelper.exists("pa_allocationrule", new QFilter[] {new QFilter("id", "=", ruleId)})) {
            this.id = 0L;
            return;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "pa_allocationrule");
        this.id = ruleId;
        // The model is loaded by the rule's analysismodel id, possibly from cache rather than the
        // database.
        this.analysisModel = BusinessDataServiceHelper.loadSingleFromCache(rule.getLong("analysismodel_id"), "pa_analysismodel");
        // The collections are the loaded rule's own entries, returned without copying.
        this.measureEntry = rule.getDynamicObjectCollection("sharemeasure");
        this.senderEntry = rule.getDynamicObjectCollection("sender_entry");
        this.receiverEntry = rule.getDynamicObjectCollection("receiver_entry");
    }

    public Long getId() {
        return id;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public DynamicObjectCollection getMeasureEntry() {
        return measureEntry;
    }

    public DynamicObjectCollection getSenderEntry() {
        return senderEntry;
    }

    public DynamicObjectCollection getReceiverEntry() {
        return receiverEntry;
    }
}
