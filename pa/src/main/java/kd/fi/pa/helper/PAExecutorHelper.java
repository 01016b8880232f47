/*
 * Builds execution-mode log objects and query filters for rule runs. processRuleExecute resolves
 * the rules to run from either a single rule or a plan, flattens their steps, and builds one log
 * per org with a step entry for each. processCommonFilter turns an optional value into an equality
 * filter or an in filter.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogEntryDTO;
import kd.fi.pa.enums.ExecutionModeEnum;

public class PAExecutorHelper {

    /**
     * One execute-mode log per chosen org, with one entry per step of the chosen rule, or of every rule of the
     * chosen plan in plan entry order. Param keys: systemId, modelId, orgIds, rangeStartDate, rangeEndDate,
     * startPeriodId, businessPlanId, businessRuleId.
     */
    public static List<ExecutionLogDTO> processRuleExecute(Map<String, Object> param) {
        Long modelId = (Long) param.get("modelId");
        Long periodId = (Long) param.get("startPeriodId");
        Long planId = (Long) param.get("businessPlanId");
        Long ruleId = (Long) param.get("businessRuleId");
        List<Long> ruleIds = new ArrayList<>();
        // A rule id takes priority over a plan id, and 0 counts as not given; with neither, the
        // logs have no entries.
        if (ruleId != null && ruleId != 0L) {
            ruleIds.add(ruleId);
        } else if (planId != null && planId != 0L) {
            DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(planId, "pa_businessplan");
            for (DynamicObject row : plan.getDynamicObjectCollection("pa_businessplan_rule")) {
                ruleIds.add(row.getLong("rulenumber_id"));
            }
        }
        List<DynamicObject> steps = new ArrayList<>();
        List<Long> stepRuleIds = new ArrayList<>();
        Map<Long, Set<Long>> accountMap = new HashMap<>();
        // steps and stepRuleIds are parallel lists, so index i of stepRuleIds is the rule that
        // owns step i. accountMap keeps each rule's accounts in entry order, and LinkedHashSet
        // drops repeated accounts.
        for (Long id : ruleIds) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_businessrule");
            Set<Long> accounts = new LinkedHashSet<>();
            for (DynamicObject row : rule.getDynamicObjectCollection("account_entry")) {
                accounts.add(row.getLong("account"));
            }
            accountMap.put(id, accounts);
            for (DynamicObject step : rule.getDynamicObjectCollection("step_entry")) {
                steps.add(step);
                stepRuleIds.add(id);
            }
        }
        Object rangeEndDate = param.get("rangeEndDate");
        List<ExecutionLogDTO> logs = new ArrayList<>();
        // orgIds is cast without a check and must be a collection of Long; the same accountMap
        // object is passed to every log.
        for (Long orgId : (Collection<Long>) param.get("orgIds")) {
            ExecutionLogDTO log = new ExecutionLogDTO();
            log.setAnalysisSystem((Long) param.get("systemId"));
            log.setAnalysisModel(modelId);
            log.setOrgField(orgId);
            log.setStartPeriod(periodId);
            log.setRangeStartDate((Date) param.get("rangeStartDate"));
            // An end date that is not a Date is stored as null, while the start date is cast
            // directly.
            log.setRangeEndDate(rangeEndDate instanceof Date ? (Date) rangeEndDate : null);
            log.setExecutionMode(ExecutionModeEnum.execute);
            log.setExecutionType("1");
            log.setExecutionStatus(PASyncLogStatusEnum.NEW);
            log.setExecutionTime(new Date());
            log.setDetailTime(System.currentTimeMillis());
            // The key is the model/org/period lock key built from the start period.
            log.setKey(DLockHelper.getMOPLockKey(modelId, orgId, periodId));
            log.setAccountMap(accountMap);
            // Entries carry per-log sub-task data, so each log gets its own.
            for (int i = 0; i < steps.size(); i++) {
                DynamicObject step = steps.get(i);
                String ruleType = step.getString("ruletype");
                // Rule type "A" reads derivationrule_id, and any other type reads
                // allocationrule_id.
                Long stepRuleId = "A".equals(ruleType) ? step.getLong("derivationrule_id") : step.getLong("allocationrule_id");
                log.getEntry().add(new ExecutionLogEntryDTO(step.getString("stepname"), ruleType, stepRuleId,
                    stepRuleIds.get(i), step.getBoolean("issummary"), step.getBigDecimal("sendrate")));
            }
            logs.add(log);
        }
        return logs;
    }

    /**
     * Null when there is no value, "in" for a collection, "=" otherwise.
     */
    public static QFilter processCommonFilter(String prefix, String field, Object value) {
        // A null value or an empty collection gives null, so callers add no condition for it.
        if (value == null || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
            return null;
        }
        // Example: prefix org, field id and value [1, 2] give org.id in [1, 2]; a null prefix uses
        // the field name alone.
        String name = prefix == null ? field : prefix + "." + field;
        return new QFilter(name, value instanceof Collection ? "in" : "=", value);
    }
}
