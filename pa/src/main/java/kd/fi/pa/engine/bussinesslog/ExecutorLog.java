/*
 * Carries the ids that one step hands to its action: the execution log, the business rule and that
 * rule's account ids. PaExecutor makes a new, empty instance through getInstance for each step and
 * each write-off and fills it with setters. BusinessTaskResult reads the log id for its success
 * message.
 */
package kd.fi.pa.engine.bussinesslog;

import java.io.Serializable;
import java.util.Set;

/**
 * What a running rule knows of its logs: execution log, rule log, business rule, accounts.
 */
public class ExecutorLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long logId;
    private Long ruleExecutionLogId;
    private Long businessRuleId;
    /**
     * The set is stored as given, without a copy. It is null when the log's account map has no
     * entry for the rule.
     */
    private Set<Long> accountIdSet;

    public static ExecutorLog getInstance() {
        return new ExecutorLog();
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public Long getRuleExecutionLogId() {
        return ruleExecutionLogId;
    }

    public void setRuleExecutionLogId(Long ruleExecutionLogId) {
        this.ruleExecutionLogId = ruleExecutionLogId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public Set<Long> getAccountIdSet() {
        return accountIdSet;
    }

    public void setAccountIdSet(Set<Long> accountIdSet) {
        this.accountIdSet = accountIdSet;
    }
}
