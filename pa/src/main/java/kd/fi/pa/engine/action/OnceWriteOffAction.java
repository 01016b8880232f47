/*
 * Flips foffstatus on the listed summary rows in one update on the fias route, choosing the
 * direction from the write-off type, and then logs the ids.
 */
package kd.fi.pa.engine.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.model.OnceWriteOffRule;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;

/**
 * Type '1' writes off the named summary rows (offstatus 0 -> 1); type '2' cancels that (1 -> 0).
 */
public class OnceWriteOffAction implements IPaAction {

    private static final Log logger = LogFactory.getLog(OnceWriteOffAction.class);

    @Override
    public void execute(IRule rule, ExecutorLog log) {
        OnceWriteOffRule offRule = (OnceWriteOffRule) rule;
        List<Long> summaryIdList = offRule.getSummaryIdList();
        // An empty list would produce fid in (), so nothing runs.
        if (summaryIdList.isEmpty()) {
            return;
        }
        // Only '2' cancels; any other type, not just '1', writes off.
        boolean cancel = offRule.getWriteOffType() == '2';
        String tableName = new AnalysisModelConfigDTO(offRule.getAnalysisModelId()).getModelTableNumber();
        // Adds one ? per id. For example, three ids give fid in (?,?,?), bound as [1, 0, id1, id2,
        // id3] for a write-off.
        String sql = String.format("update %s set foffstatus = ? where foffstatus = ? and fid in (%s)", tableName,
                String.join(",", Collections.nCopies(summaryIdList.size(), "?")));
        List<Object> params = new ArrayList<>(summaryIdList.size() + 2);
        params.add(cancel ? 0L : 1L);
        // Matching on the current status leaves rows that are already in the target state
        // untouched.
        params.add(cancel ? 1L : 0L);
        params.addAll(summaryIdList);
        DB.execute(DBRoute.of("fias"), sql, params.toArray());
        logger.info(String.format("[FI-PA] OnceWriteOffAction log:%s type:%s rows:%s", log.getLogId(), offRule.getWriteOffType(), summaryIdList));
    }
}
