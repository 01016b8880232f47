/*
 * Serializable snapshot of one step's run under an execution log. The 18-argument constructor sets
 * every field except id, and only id has a setter, so the rest stays as recorded. id is null until
 * setId is called.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;

/**
 * The log of one step (rule) of an execution log.
 */
public class RuleExecutionLogDTO implements Serializable {

    /**
     * Changing this value stops previously serialized logs from deserializing.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long executeLogId;
    private String stepName;
    private String ruleType;
    private Long ruleId;
    /**
     * Holds the value that ExecutionLogEntryDTO calls belongBusinessRuleId.
     */
    private Long businessRuleId;
    private boolean summary;
    private BigDecimal sendRate;
    /**
     * May be null if the caller passes null; the constructor checks none of its arguments.
     */
    private PASyncLogStatusEnum status;
    /**
     * The Date is kept by reference, so changing it after construction changes what getExecuteTime
     * returns.
     */
    private Date executeTime;
    private Long detailTime;
    private int ruleTaskIndex;
    private String ruleTaskUUID;
    private String ruleTaskName;
    private String registerRuleSubTaskResult;
    private int sumCalTaskIndex;
    private String sumCalTaskUUID;
    private String sumCalTaskName;
    private String registerSumCalSubTaskResult;

    /**
     * Several neighbouring parameters share a type: stepName and ruleType, ruleId and
     * businessRuleId, and the three task strings of each group. Passing them in the wrong order
     * still compiles, so keep the order in step with the field list.
     */
    public RuleExecutionLogDTO(Long executeLogId, String stepName, String ruleType, Long ruleId, Long businessRuleId,
                               boolean summary, BigDecimal sendRate, PASyncLogStatusEnum status, Date executeTime,
                               Long detailTime, int ruleTaskIndex, String ruleTaskUUID, String ruleTaskName,
                               String registerRuleSubTaskResult, int sumCalTaskIndex, String sumCalTaskUUID,
                               String sumCalTaskName, String registerSumCalSubTaskResult) {
        this.executeLogId = executeLogId;
        this.stepName = stepName;
        this.ruleType = ruleType;
        this.ruleId = ruleId;
        this.businessRuleId = businessRuleId;
        this.summary = summary;
        this.sendRate = sendRate;
        this.status = status;
        this.executeTime = executeTime;
        this.detailTime = detailTime;
        this.ruleTaskIndex = ruleTaskIndex;
        this.ruleTaskUUID = ruleTaskUUID;
        this.ruleTaskName = ruleTaskName;
        this.registerRuleSubTaskResult = registerRuleSubTaskResult;
        this.sumCalTaskIndex = sumCalTaskIndex;
        this.sumCalTaskUUID = sumCalTaskUUID;
        this.sumCalTaskName = sumCalTaskName;
        this.registerSumCalSubTaskResult = registerSumCalSubTaskResult;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        // The only mutator; it lets the key be filled in after the record is built.
        this.id = id;
    }

    public Long getExecuteLogId() {
        return executeLogId;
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

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public boolean isSummary() {
        return summary;
    }

    public BigDecimal getSendRate() {
        return sendRate;
    }

    public PASyncLogStatusEnum getStatus() {
        return status;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    /**
     * Returns the Long as passed in, which may be null.
     */
    public Long getDetailTime() {
        return detailTime;
    }

    public int getRuleTaskIndex() {
        return ruleTaskIndex;
    }

    public String getRuleTaskUUID() {
        return ruleTaskUUID;
    }

    public String getRuleTaskName() {
        return ruleTaskName;
    }

    public String getRegisterRuleSubTaskResult() {
        return registerRuleSubTaskResult;
    }

    public int getSumCalTaskIndex() {
        return sumCalTaskIndex;
    }

    public String getSumCalTaskUUID() {
        return sumCalTaskUUID;
    }

    public String getSumCalTaskName() {
        return sumCalTaskName;
    }

    public String getRegisterSumCalSubTaskResult() {
        return registerSumCalSubTaskResult;
    }
}
