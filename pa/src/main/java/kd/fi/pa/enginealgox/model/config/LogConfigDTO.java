/*
 * Loads the execution condition of a log once at construction into a parameter map under fixed
 * keys. Later it receives the executor log of the running rule. Until parseExecutorLog runs,
 * getExecutorLog returns null and the map has no account key.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.HashMap;
import java.util.Map;

import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.helper.PALogHelper;

/**
 * 执行日志配置：日志的执行条件（组织、期间、日期范围）与执行中的规则日志
 */
public class LogConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = 1L;

    private final Long logId;

    private final Map<String, Object> paramMap = new HashMap<>(8);

    private ExecutorLog executorLog;

    public LogConfigDTO(Long logId) {
        this.logId = logId;
        initConfig();
    }

    @Override
    public final void initConfig() {
        BusinessExecutionParamDTO condition = PALogHelper.getExecutionLogCondition(logId);
        // Each condition value is stored even when null. Readers such as the sender filter in
        // DerivationJobDTO check each key for null before using it.
        paramMap.put("org_field", condition.getOrg());
        paramMap.put("period", condition.getPeriod());
        paramMap.put("range_startdate", condition.getStartDate());
        paramMap.put("range_enddate", condition.getEndDate());
    }

    /** Keeps the executor log of the running rule and adds its accounts to the parameters. */
    public void parseExecutorLog(ExecutorLog executorLog) {
        this.executorLog = executorLog;
        // The account set replaces any earlier one if this is called again.
        paramMap.put("account", executorLog.getAccountIdSet());
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public ExecutorLog getExecutorLog() {
        return executorLog;
    }
}
