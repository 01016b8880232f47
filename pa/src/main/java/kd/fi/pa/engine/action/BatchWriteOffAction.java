/*
 * Builds one update against the rule model's summary table, with the table and dimension column
 * names formatted into the SQL and all values bound. It runs the update on the fias route, then
 * logs the log id, org and period.
 */
package kd.fi.pa.engine.action;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.BatchWriteOffRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * Writes off every summary row of the model for the log's org and start period that is not written off.
 */
public class BatchWriteOffAction implements IPaAction {

    private static final Log logger = LogFactory.getLog(BatchWriteOffAction.class);

    @Override
    public void execute(IRule rule, ExecutorLog log) {
        // Throws ClassCastException if the caller passes any other IRule type.
        BatchWriteOffRule offRule = (BatchWriteOffRule) rule;
        AnalysisModelConfigDTO modelConfig = new AnalysisModelConfigDTO(offRule.getAnalysisModelId());
        // Identifiers cannot be bound as parameters, so the names are formatted in. For example,
        // dimension numbers org and period give the columns forg and fperiod.
        String sql = String.format("update %s set foffstatus = ? where foffstatus = ? and fcollectstatus = ? and f%s = ? and f%s = ?",
                modelConfig.getModelTableNumber(), modelConfig.getOrgDimNumber(), modelConfig.getPeriodDimNumber());
        // The values follow placeholder order: new status 1, current status 0, the collect code,
        // the org id, then the period id.
        DB.execute(DBRoute.of("fias"), sql, new Object[] {1L, 0L, PACollectStatusEnum.COLLECT.getLongCode(), offRule.getOrgId(), offRule.getPeriodId()});
        logger.info(String.format("[FI-PA] BatchWriteOffAction log:%s org:%s period:%s", log.getLogId(), offRule.getOrgId(), offRule.getPeriodId()));
    }
}
