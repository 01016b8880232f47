package kd.fi.pa.engine.model;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * Write-off of every summary row of the model for the log's org and start period (type '0').
 */
public class BatchWriteOffRule implements IRule {

    private static final long serialVersionUID = 1L;

    private final Long analysisModelId;
    private final Long orgId;
    private final Long periodId;

    public BatchWriteOffRule(ExecutionLogDTO executionLogDTO) {
        this.analysisModelId = executionLogDTO.getAnalysisModel();
        this.orgId = executionLogDTO.getOrgField();
        this.periodId = executionLogDTO.getStartPeriod();
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }
}
