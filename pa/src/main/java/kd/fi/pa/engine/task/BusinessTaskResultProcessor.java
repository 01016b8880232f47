package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Combines sub-task results: the first failure fails, else any tip tips, else success.
 */
public class BusinessTaskResultProcessor implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(BusinessTaskResultProcessor.class);

    private BusinessTaskResult basicResult = BusinessTaskResult.succeed();

    public synchronized void processWorkTaskResult(int taskIndex, IDataWorkTask<BusinessTaskResult> workTask, BusinessTaskResult result) {
        logger.info(String.format("[FI-PA] TaskExecute sub task %s %s result:%s", taskIndex, workTask, result));
        // A null result (nothing run) changes nothing; a failure is kept once reached.
        if (result == null || basicResult.getCode() == 0L) {
            return;
        }
        if (result.getCode() == 0L || result.getCode() == 2L) {
            basicResult = result;
        }
    }

    public synchronized BusinessTaskResult getBasicResult() {
        return basicResult;
    }
}
