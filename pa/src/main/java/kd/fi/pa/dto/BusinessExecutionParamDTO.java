/*
 * Holder for one execution's org, period and date range; all four fields are final and set only by
 * the constructor.
 */
package kd.fi.pa.dto;

import java.util.Date;

/**
 * The condition of an execution log; org 0 when the log has none.
 */
public class BusinessExecutionParamDTO {

    private final Long org;
    private final Long period;
    private final Date startDate;
    private final Date endDate;

    /**
     * The Date arguments are kept by reference, so changing them afterwards changes what
     * getStartDate and getEndDate return.
     */
    public BusinessExecutionParamDTO(Long org, Long period, Date startDate, Date endDate) {
        this.org = org;
        this.period = period;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getOrg() {
        return org;
    }

    public Long getPeriod() {
        return period;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
