/*
 * Mutable, serializable bean that carries one execution through its run: model and org settings,
 * the date range, mode and status, the step list, business ids, write-off type and task counters.
 * Every collection field starts as an empty instance. The getters hand out the live collections,
 * so callers fill them in place and every holder of the DTO sees the change.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * One execution (one org): its condition, its steps (execute), bills (adjust) or rows (write-off).
 */
public class ExecutionLogDTO implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long analysisSystem;
    private Long analysisModel;
    private Long orgField;
    private Long startPeriod;
    private String itemClassTypeField;
    private Date rangeStartDate;
    private Date rangeEndDate;
    /**
     * Enum fields serialize by constant name, so this value and the status below survive a
     * reordering of their enum's constants.
     */
    private ExecutionModeEnum executionMode;
    private String executionType;
    private PASyncLogStatusEnum executionStatus;
    private Date executionTime;
    /**
     * Kept as a Long, so it stays null until setDetailTime is called.
     */
    private Long detailTime;
    /**
     * Has no setter; steps are added through getEntry, which returns this same list.
     */
    private List<ExecutionLogEntryDTO> entry = new ArrayList<>();
    /**
     * Replaced wholesale by setBusinessIdList. Passing null makes getBusinessIdList return null
     * rather than an empty list.
     */
    private List<Long> businessIdList = new ArrayList<>();
    private char writeOffType;
    private String key;
    private Boolean needLock;
    /**
     * Any replacement map, and the sets it holds, must be serializable, or serializing the DTO
     * fails; the default HashMap is serializable.
     */
    private Map<Long, Set<Long>> accountMap = new HashMap<>();
    private Long requestId;
    /**
     * Boolean rather than boolean, so null means no result has been set yet.
     */
    private Boolean taskInstResult;
    /**
     * Starts at 0 until setTaskCount is called.
     */
    private int taskCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAnalysisSystem() {
        return analysisSystem;
    }

    public void setAnalysisSystem(Long analysisSystem) {
        this.analysisSystem = analysisSystem;
    }

    public Long getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(Long analysisModel) {
        this.analysisModel = analysisModel;
    }

    public Long getOrgField() {
        return orgField;
    }

    public void setOrgField(Long orgField) {
        this.orgField = orgField;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public String getItemClassTypeField() {
        return itemClassTypeField;
    }

    public void setItemClassTypeField(String itemClassTypeField) {
        this.itemClassTypeField = itemClassTypeField;
    }

    public Date getRangeStartDate() {
        return rangeStartDate;
    }

    public void setRangeStartDate(Date rangeStartDate) {
        this.rangeStartDate = rangeStartDate;
    }

    public Date getRangeEndDate() {
        return rangeEndDate;
    }

    public void setRangeEndDate(Date rangeEndDate) {
        this.rangeEndDate = rangeEndDate;
    }

    public ExecutionModeEnum getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionModeEnum executionMode) {
        this.executionMode = executionMode;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public PASyncLogStatusEnum getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(PASyncLogStatusEnum executionStatus) {
        this.executionStatus = executionStatus;
    }

    public Date getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Date executionTime) {
        this.executionTime = executionTime;
    }

    public Long getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(Long detailTime) {
        this.detailTime = detailTime;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ExecutionLogEntryDTO> getEntry() {
        return entry;
    }

    public List<Long> getBusinessIdList() {
        return businessIdList;
    }

    /**
     * Stores the given reference, so later changes to the caller's list show up here.
     */
    public void setBusinessIdList(List<Long> businessIdList) {
        this.businessIdList = businessIdList;
    }

    public char getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(char writeOffType) {
        this.writeOffType = writeOffType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getNeedLock() {
        return needLock;
    }

    public Map<Long, Set<Long>> getAccountMap() {
        return accountMap;
    }

    /**
     * Stores the map itself, just as setBusinessIdList stores its list.
     */
    public void setAccountMap(Map<Long, Set<Long>> accountMap) {
        this.accountMap = accountMap;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Boolean getTaskInstResult() {
        return taskInstResult;
    }

    public void setTaskInstResult(Boolean taskInstResult) {
        this.taskInstResult = taskInstResult;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }
}
