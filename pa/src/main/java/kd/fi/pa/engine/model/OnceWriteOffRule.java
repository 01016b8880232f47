/*
 * Captures, from the execution log, what a single write-off needs: the model, the summary row ids
 * and the write-off type. All are fixed at construction.
 */
package kd.fi.pa.engine.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * Write-off of the summary rows named in the log: type '1' writes them off, '2' cancels that.
 */
public class OnceWriteOffRule implements IRule {

    private static final long serialVersionUID = 1L;

    private final Long analysisModelId;
    private final List<Long> summaryIdList;
    private final char writeOffType;

    public OnceWriteOffRule(ExecutionLogDTO executionLogDTO) {
        this.analysisModelId = executionLogDTO.getAnalysisModel();
        // Copied, so later changes to the log's id list do not reach this rule.
        this.summaryIdList = new ArrayList<>(executionLogDTO.getBusinessIdList());
        this.writeOffType = executionLogDTO.getWriteOffType();
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public List<Long> getSummaryIdList() {
        return summaryIdList;
    }

    public char getWriteOffType() {
        return writeOffType;
    }
}
