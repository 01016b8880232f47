/*
 * Serializable record of one adjust bill's run under an execution log. Every field except id and
 * detailTime is fixed by the constructor and has no setter.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;

/**
 * The log of one adjust bill of an execution log.
 */
public class AdExecutionLogDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setId is called, since the constructor does not take it.
     */
    private Long id;
    private Long executeLogId;
    private Long adjustPk;
    private PASyncLogStatusEnum status;
    private Date executeTime;
    private Date endTime;
    private String message;
    /**
     * Null until setDetailTime is called; the constructor leaves it unset.
     */
    private Long detailTime;

    /**
     * The dates and the status are stored as given. The Date objects are not copied, so later
     * changes to them show through the getters.
     */
    public AdExecutionLogDTO(Long executeLogId, Long adjustPk, PASyncLogStatusEnum status, Date executeTime,
                             Date endTime, String message) {
        this.executeLogId = executeLogId;
        this.adjustPk = adjustPk;
        this.status = status;
        this.executeTime = executeTime;
        this.endTime = endTime;
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getExecuteLogId() {
        return executeLogId;
    }

    public Long getAdjustPk() {
        return adjustPk;
    }

    public PASyncLogStatusEnum getStatus() {
        return status;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getMessage() {
        return message;
    }

    public Long getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(Long detailTime) {
        this.detailTime = detailTime;
    }
}
