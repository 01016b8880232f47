/*
 * Serializable description of one step. It holds the rule fields fixed by the constructor, plus
 * two groups of sub-task data filled in later through setters: one for the rule task and one for
 * the sum-calc task. These fields appear in the same order among RuleExecutionLogDTO's constructor
 * parameters.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One step of an execution log: the rule it runs and its registered sub-tasks.
 */
public class ExecutionLogEntryDTO implements Serializable {

    /**
     * Changing this value stops previously serialized steps from deserializing.
     */
    private static final long serialVersionUID = 1L;

    private String stepName;
    private String ruleType;
    private Long ruleId;
    /**
     * RuleExecutionLogDTO names the matching value businessRuleId.
     */
    private Long belongBusinessRuleId;
    private boolean summary;
    private BigDecimal sendRate;
    /**
     * The int task indexes start at 0, and the task strings start at null, until their setters
     * run.
     */
    private int ruleTaskIndex;
    private String ruleTaskUUID;
    private String ruleTaskName;
    /**
     * Held as plain text; this class neither parses nor checks it.
     */
    private String registerRuleSubTaskResult;
    private int sumCalTaskIndex;
    private String sumCalTaskUUID;
    private String sumCalTaskName;
    private String registerSumCalSubTaskResult;

    /**
     * There are no setters for these six values, so a step's rule identity cannot change after
     * construction.
     */
    public ExecutionLogEntryDTO(String stepName, String ruleType, Long ruleId, Long belongBusinessRuleId,
                                boolean summary, BigDecimal sendRate) {
        this.stepName = stepName;
        this.ruleType = ruleType;
        this.ruleId = ruleId;
        this.belongBusinessRuleId = belongBusinessRuleId;
        this.summary = summary;
        // BigDecimal is immutable, so the stored reference cannot change under this object.
        this.sendRate = sendRate;
    }

    public String getStepName() {
        return stepName;
    }

    public String getRuleType() {
        return ruleType;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public Long getBelongBusinessRuleId() {
        return belongBusinessRuleId;
    }

    public boolean isSummary() {
        return summary;
    }

    public BigDecimal getSendRate() {
        return sendRate;
    }

    public int getRuleTaskIndex() {
        return ruleTaskIndex;
    }

    /**
     * Any int is accepted; there is no range check.
     */
    public void setRuleTaskIndex(int ruleTaskIndex) {
        this.ruleTaskIndex = ruleTaskIndex;
    }

    public String getRuleTaskUUID() {
        return ruleTaskUUID;
    }

    public void setRuleTaskUUID(String ruleTaskUUID) {
        this.ruleTaskUUID = ruleTaskUUID;
    }

    public String getRuleTaskName() {
        return ruleTaskName;
    }

    public void setRuleTaskName(String ruleTaskName) {
        this.ruleTaskName = ruleTaskName;
    }

    public String getRegisterRuleSubTaskResult() {
        return registerRuleSubTaskResult;
    }

    public void setRegisterRuleSubTaskResult(String registerRuleSubTaskResult) {
        this.registerRuleSubTaskResult = registerRuleSubTaskResult;
    }

    public int getSumCalTaskIndex() {
        return sumCalTaskIndex;
    }

    public void setSumCalTaskIndex(int sumCalTaskIndex) {
        this.sumCalTaskIndex = sumCalTaskIndex;
    }

    public String getSumCalTaskUUID() {
        return sumCalTaskUUID;
    }

    public void setSumCalTaskUUID(String sumCalTaskUUID) {
        this.sumCalTaskUUID = sumCalTaskUUID;
    }

    public String getSumCalTaskName() {
        return sumCalTaskName;
    }

    public void setSumCalTaskName(String sumCalTaskName) {
        this.sumCalTaskName = sumCalTaskName;
    }

    public String getRegisterSumCalSubTaskResult() {
        return registerSumCalSubTaskResult;
    }

    public void setRegisterSumCalSubTaskResult(String registerSumCalSubTaskResult) {
        this.registerSumCalSubTaskResult = registerSumCalSubTaskResult;
    }
}
