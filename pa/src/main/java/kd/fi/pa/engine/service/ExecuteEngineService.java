/*
 * Runs one execution of an analysis model. It first writes an execution log, then refuses to run
 * while a model-level lock exists. Next it optionally takes a lock keyed by model, org and start
 * period, runs PaExecutor, and moves the log through processing to success or failure. The log id
 * must be generated before the log is created, because every later status update uses it. Each
 * failure path records a FAILURE status with a remark before throwing KDBizException.
 */
package kd.fi.pa.engine.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.executor.PaExecutor;
import kd.fi.pa.helper.DLockHelper;
import kd.fi.pa.helper.PALogHelper;

public class ExecuteEngineService extends AbstractEngineService {

    private final static Log logger = LogFactory.getLog(ExecuteEngineService.class);

    @Override
    public void work(ExecutionLogDTO executionLogDTO) {
        logger.info("[FI-PA] Debug Execute work begin");
        //1.创建执行日志记录
        List<ExecutionLogDTO> executionLogDTOList = Collections.singletonList(executionLogDTO);
        // Fills the DTO's id in place, which is why getId further down returns the id of the log
        // created next.
        PALogHelper.genExecutionLogId(executionLogDTOList);
        Object[] executionLogArr = PALogHelper.createExecutionLog(executionLogDTOList);
        // A null array means no log row was written, so the method stops before touching any lock.
        if(executionLogArr == null){
            if(logger.isErrorEnabled()){
                logger.error("[FI-PA] Create ExecutionLog Failure!");
            }
            throw new KDBizException("create ExecutionLog failure");
        }

        //2.加锁
        Long analysisModel = executionLogDTO.getAnalysisModel();
        Long orgId = executionLogDTO.getOrgField();
        Long startPeriodId = executionLogDTO.getStartPeriod();
        Long logId = executionLogDTO.getId();
        String modelLockKey = getModelLockKey(analysisModel);
        // This only checks whether the model lock is held; it does not acquire it, so this method
        // neither blocks nor releases it.
        boolean existsMLock = DLockHelper.existsMLock(modelLockKey);
        if (existsMLock){
            PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.FAILURE.getCodeString(),
                    "model query data","[FI-PA]Business Execute");
            if (logger.isErrorEnabled()) {
                logger.error(String.format("[FI-PA] Model query data, molde lock key:%s, msg:%s",modelLockKey,"[FI-PA]Business Execute"));
            }
            throw new KDBizException("can not execute business, please wait");
        }

        Boolean needLock = executionLogDTO.getNeedLock();
        // A missing flag counts as true, so locking is the default and only an explicit false
        // skips it.
        boolean needLockValue = needLock == null || needLock;
        String lockKey = DLockHelper.getMOPLockKey(analysisModel, orgId, startPeriodId);
        // Try-with-resources closes the DLock even on paths that never call unlock.
        try (DLock dLock = DLock.create(lockKey, "BusinessRule Execute")) {
            // This waits up to 1000 ms. When locking is off, the short-circuit skips tryLock
            // entirely. A failure here throws outside the inner try, so the finally below never
            // unlocks a lock that was not taken.
            if (needLockValue && !dLock.tryLock(1000L)) {
                String dLockInfoMsg = DLockHelper.getDLockInfoMsg(lockKey);
                PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.FAILURE.getCodeString(),
                        "TryLock Failure",dLockInfoMsg);
                if (logger.isErrorEnabled()) {
                    logger.error(String.format("[FI-PA] TryLock Failure!key:%s, msg:%s",lockKey,dLockInfoMsg));
                }
                throw new KDBizException("can not get dLock, please try later");
            }
            try {
                //3.修改执行日志 为执行中
                PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.PROCESSING.getCodeString());
                PaExecutor paExecutor = new PaExecutor();
                //4.执行
                paExecutor.execute(executionLogDTO);
                //5.修改执行日志 为执行完成
                PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.SUCCESS.getCodeString());
            } catch (Exception e) {
                //5.修改执行日志 为执行失败
                String remark = StringUtils.isNotEmpty(e.getMessage())? e.getMessage():
                        ResManager.loadKDString("执行异常，请在monitor平台中搜索“[FI-PA]Execute error”查看原因。","ExecuteEngineService_0","fi-pa-business");
                PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.FAILURE.getCodeString(),remark, remark);
                if (logger.isErrorEnabled()) {
                    logger.error("[FI-PA] Execute error!", e);
                }
                throw new KDBizException(remark);
            }finally {
                // The unlock mirrors the tryLock condition, so it runs only when a lock was
                // actually acquired.
                if (needLockValue){
                    dLock.unlock();
                }
            }
        }
        logger.info("[FI-PA] Debug Execute work end");
    }

    /**
     * Looks up the model's tablenumber and derives the detail entity name from it. The model lock
     * is therefore keyed by that entity rather than by the model id.
     */
    private String getModelLockKey(long analysisModel){
        DynamicObject modelObj = QueryServiceHelper.queryOne("pa_analysismodel", "tablenumber", new QFilter[]{new QFilter("id", "=", analysisModel)});
        String tableNumber = modelObj.getString("tablenumber");
        return DLockHelper.getMLockKey(PACommonConstans.buildDetailEntityName(tableNumber));
    }
}
