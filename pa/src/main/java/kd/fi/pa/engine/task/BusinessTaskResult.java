/*
 * An immutable task result built only through its factories: success with a fixed or log-specific
 * message, or failure from an exception. BusinessTaskResultProcessor combines these codes, and
 * getLogStatus maps one to a sync-log status code.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;

/**
 * Result of a task: code 0 failed, 1 succeeded, 2 succeeded with tips.
 */
public class BusinessTaskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long code;
    private final String msg;

    private BusinessTaskResult(Long code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static BusinessTaskResult succeed() {
        return new BusinessTaskResult(1L, ResManager.loadKDString("执行成功。", "BusinessTaskResult_0", "fi-pa-business"));
    }

    public static BusinessTaskResult succeed(ExecutorLog executorLog) {
        return new BusinessTaskResult(1L, String.format(ResManager.loadKDString("执行日志%s执行成功。", "BusinessTaskResult_1", "fi-pa-business"), executorLog.getLogId()));
    }

    public static BusinessTaskResult failed(Throwable e) {
        // Falls back to the exception's class name when there is no message, so msg is never null
        // here.
        return new BusinessTaskResult(0L, e.getMessage() != null ? e.getMessage() : e.getClass().getName());
    }

    /**
     * A fixed localised message that is not tied to any result.
     */
    public static String getErrorMsg() {
        return ResManager.loadKDString("执行异常，请查看执行日志。", "BusinessTaskResult_2", "fi-pa-business");
    }

    public Long getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getLogStatus() {
        return getLogResultStatus() ? PASyncLogStatusEnum.SUCCESS.getCodeString() : PASyncLogStatusEnum.FAILURE.getCodeString();
    }

    /**
     * Any non-zero code counts as success, so a result with tips (code 2) is logged as SUCCESS.
     */
    public boolean getLogResultStatus() {
        return code != 0L;
    }

    @Override
    public String toString() {
        return "BusinessTaskResult{code=" + code + ", msg=" + msg + "}";
    }
}
