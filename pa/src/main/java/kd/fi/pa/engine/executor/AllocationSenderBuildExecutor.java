/*
 * Queries the allocation's sender rows from the analysis model's summary entity as a DataSet. The
 * rows carry every model field. buildFilter ANDs the conditions together: collected rows only, the
 * run's org, period or date range, and accounts, taken from paramMap, plus one condition per
 * sender_entry row of the rule. The model config is loaded once per executor from the model's id.
 */
package kd.fi.pa.engine.executor;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.helper.PAExecutorHelper;

/**
 * The summary rows an allocation sends: the model's summary rows of the run's org, period (or date range) and
 * accounts that meet the rule's sender conditions.
 */
public class AllocationSenderBuildExecutor {

    private static final String ALGO_KEY = AllocationSenderBuildExecutor.class.getName();

    private final AllocationRule allocationRule;
    private final AnalysisModelConfigDTO modelConfig;

    public AllocationSenderBuildExecutor(AllocationRule allocationRule, DynamicObject analysisModel) {
        this.allocationRule = allocationRule;
        this.modelConfig = new AnalysisModelConfigDTO(analysisModel.getLong("id"));
    }

    public DataSet build(Map<String, Object> paramMap) {
        // Selects every field of the model so the sent rows keep all their dimensions and
        // measures.
        String fields = String.join(",", ModelUtil.getModelFieldList(modelConfig.getAnalysisModel()));
        return QueryServiceHelper.queryDataSet(ALGO_KEY, modelConfig.getModelEntityNumber(), fields, new QFilter[] {buildFilter(paramMap)}, null);
    }

    private QFilter buildFilter(Map<String, Object> paramMap) {
        // Only collected summary rows can be sent; detail rows are excluded.
        QFilter filter = new QFilter("collectstatus", "=", PACollectStatusEnum.COLLECT.getLongCode());
        // The helper's condition is skipped when it returns null; see and() below.
        filter = and(filter, PAExecutorHelper.processCommonFilter(null, modelConfig.getOrgDimNumber(), paramMap.get("org_field")));
        String periodDim = modelConfig.getPeriodDimNumber();
        // A period parameter wins over a date range; with neither, no period condition is added at
        // all.
        if (paramMap.get("period") != null) {
            filter = and(filter, PAExecutorHelper.processCommonFilter(null, periodDim, paramMap.get("period")));
        } else if (paramMap.get("range_startdate") != null) {
            // The end is exclusive: the form passes the day after the range's last day.
            filter = filter.and(new QFilter(periodDim, ">=", (Date) paramMap.get("range_startdate")))
                    .and(new QFilter(periodDim, "<", (Date) paramMap.get("range_enddate")));
        }
        // Models without an account dimension ignore the account parameter.
        if (modelConfig.getAccountDimNumber() != null) {
            filter = and(filter, PAExecutorHelper.processCommonFilter(null, modelConfig.getAccountDimNumber(), paramMap.get("account")));
        }
        // Each sender row narrows the rows further, since all conditions are ANDed.
        for (DynamicObject row : allocationRule.getSenderEntry()) {
            String type = row.getString("senddimtype");
            String value = ModelUtil.getDimValue(type, row.getString("senddimensiontext_tag"), row.getString("senddimid"), row.getString("senddimvalue"));
            filter = filter.and(ModelUtil.getDimQFilter(type, row.getDynamicObject("senddimension").getString("number"), null, row.getString("combosend"), value));
        }
        return filter;
    }

    /**
     * Returns the filter unchanged when the other condition is null.
     */
    private static QFilter and(QFilter filter, QFilter other) {
        return other == null ? filter : filter.and(other);
    }
}
