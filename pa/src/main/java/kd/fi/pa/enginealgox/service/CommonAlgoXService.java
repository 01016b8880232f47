/*
 * Clears incremental analysis data for one model by scoping statements on the model table and the
 * model detail table to rows whose fdel is -1, plus the organisation and period taken from the log
 * config's parameter map. Each public path builds the same filter on a pair of PASQLBuilder
 * objects. reset runs the updates directly through DB.execute. clean reads the matching fid values
 * into an AlgoX job that feeds an update output. rollback does the same with a delete output
 * instead of setting fdel to 0. In every method both builders receive identical conditions, so the
 * model and detail tables are handled in step.
 */
package kd.fi.pa.enginealgox.service;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.algox.PASQLBuilder;
import kd.fi.pa.algox.XDbOutput;
import kd.fi.pa.enginealgox.model.business.CommonBusinessDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;

/**
 * description：按模型清理模型表和模型明细表的增量数据
 */
@Deprecated
public class CommonAlgoXService {
    private static final Log logger = LogFactory.getLog(CommonAlgoXService.class);
    /**
     * Used as the algo key of each DbInput built in this class.
     */
    private static final String ALGO_KEY = CommonAlgoXService.class.getName();

    public CommonAlgoXService() {
    }

    /*
     * 按模型清理增量数据
     */
    public void clean(ConfigDTOManager configDTOManager) {

        // Timing covers only the reset call, and the cost line is logged only above one second:
        // 1500 ms is logged, 800 ms is not.
        long startTime = System.currentTimeMillis();
        logger.info("[FI-PA] AlgoXExecute CommonAlgoXService clean begin!");
        CommonBusinessDTO commonBusinessDTO = new CommonBusinessDTO(configDTOManager);
        // Delegates to reset, which issues the updates synchronously through DB.execute instead of
        // through an AlgoX job, so this call returns after both tables have been updated.
        reset(commonBusinessDTO);
        logger.info("[FI-PA] AlgoXExecute CommonAlgoXService clean end!");
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime > 1000L) {
            logger.info("[FI-PA] clean model increment data cost {}ms", costTime);
        }

    }

    /**
     * Same scoping as reset, but the work runs as an AlgoX job: the fid of each matching row is
     * read, then the update statement built from the same builder is applied through an XDbOutput.
     */
    public void clean(CommonBusinessDTO commonBusinessDTO) {
        String modelTableNumber = commonBusinessDTO.getModelConfigDTO()
                .getModelTableNumber();
        String modelDetailTableNumber = commonBusinessDTO.getModelConfigDTO()
                .getModelDetailTableNumber();
        Map<String, Object> paramMap = commonBusinessDTO.getLogConfigDTO()
                .getParamMap();
        Map<String, String> numberMap = commonBusinessDTO.getNumberMap();

        // Statement shape: set fdel to 0 where fdel is -1. The eq, betweenAnd, largeEquals and
        // lessThan calls below add further conditions to this same where clause.
        PASQLBuilder modelSqlBuilder = new PASQLBuilder(modelTableNumber).set("fdel", "0")
                .where().eq("fdel", "-1");
        PASQLBuilder modelDetailSqlBuilder = new PASQLBuilder(modelDetailTableNumber).set(
                        "fdel", "0").where()
                .eq("fdel", "-1");
        // The cast throws ClassCastException if the map holds anything other than a Long under
        // org_field. A missing key yields null and skips the org condition. The column name is "f"
        // followed by the number mapped to org_field, so a mapped number of org gives column forg.
        Long orgId = (Long) paramMap.get("org_field");
        String orgNumber = numberMap.get("org_field");
        if (orgId != null) {
            modelSqlBuilder.eq("f" + orgNumber, orgId.toString());
            modelDetailSqlBuilder.eq("f" + orgNumber, orgId.toString());
        }
        Long periodId = (Long) paramMap.get("period");
        Date startDate = (Date) paramMap.get("range_startdate");
        Date endDate = (Date) paramMap.get("range_enddate");
        String periodNumber = numberMap.get("period");

        // Period id takes precedence: when it is set, the dates are ignored even if both are
        // present. With no id and no dates, no period condition is added, and every fdel = -1 row
        // of the organisation is affected, or of the whole table when no org is set.
        if (periodId != null) {
            // 按会计期间对比，按会计期间逻辑删除
            modelSqlBuilder.eq("f" + periodNumber, periodId.toString());
            modelDetailSqlBuilder.eq("f" + periodNumber, periodId.toString());
        } else if (startDate != null && endDate != null) {
            // 如果年月范围设置了开始和结束，按开始和结束都设置了逻辑删除
            modelSqlBuilder.betweenAnd("f" + periodNumber, DataType.DateType)
                    .params(startDate, endDate);
            modelDetailSqlBuilder.betweenAnd("f" + periodNumber, DataType.DateType)
                    .params(startDate, endDate);
        } else if (startDate != null) {
            // 如果年月范围仅设置了开始，按开始逻辑删除
            modelSqlBuilder.largeEquals("f" + periodNumber, DataType.DateType)
                    .params(startDate);
            // largeEquals includes the start date itself, while the end-only branch below uses
            // lessThan, so a row dated exactly on the end date is left out; betweenAnd covers the
            // two-date case.
            modelDetailSqlBuilder.largeEquals("f" + periodNumber, DataType.DateType)
                    .params(startDate);
        } else if (endDate != null) {
            // 如果年月范围仅设置了结束，按结束逻辑删除
            modelSqlBuilder.lessThan("f" + periodNumber, DataType.DateType).params(endDate);
            modelDetailSqlBuilder.lessThan("f" + periodNumber, DataType.DateType)
                    .params(endDate);
        }

        JobSession jobSession = AlgoX.createSession("pa_business_clean",
                ResManager.loadKDString("盈利能力分析业务处理-数据清理", "CommonAlgoXService_0",
                        "fi-pa-business"));
        // Each input reads only the fid column of matching rows, using the builder's select SQL
        // and the dates collected through params(...). The single LongType field in the RowMeta
        // has to match that one-column select list.
        DbInput modelDbInput = new DbInput(ALGO_KEY, "fias",
                modelSqlBuilder.toSelectSQL("fid"), modelSqlBuilder.getParams(),
                new RowMeta(new Field[]{new Field("fid", DataType.LongType)}));
        DbInput modelDetailDbInput = new DbInput(ALGO_KEY, "fias",
                modelDetailSqlBuilder.toSelectSQL("fid"),
                modelDetailSqlBuilder.getParams(), new RowMeta(new Field[]{new Field("fid", DataType.LongType)}));

        DataSetX modelDataSetX = jobSession.fromInput(modelDbInput);
        DataSetX modelDetailDataSetX = jobSession.fromInput(modelDetailDbInput);

        // XDbOutput is given the builder's common update SQL and the input's RowMeta, so the fid
        // rows read above drive the update.
        Output modelDbOutput = new XDbOutput("fias", modelSqlBuilder.getCommonUpdateSQL(),
                modelDataSetX.getRowMeta());
        Output modelDetailDbOutput = new XDbOutput("fias",
                modelDetailSqlBuilder.getCommonUpdateSQL(),
                modelDetailDataSetX.getRowMeta());

        modelDataSetX.output(modelDbOutput);
        modelDetailDataSetX.output(modelDetailDbOutput);

        // The two outputs registered above take effect when the job is committed, here with a
        // two-hour limit.
        jobSession.commit(2, TimeUnit.HOURS);

    }

    /**
     * Synchronous form of clean: builds identical filters and runs each update straight against
     * the fias route, model table first, then detail table.
     */
    public void reset(CommonBusinessDTO commonBusinessDTO) {
        String modelTableNumber = commonBusinessDTO.getModelConfigDTO()
                .getModelTableNumber();
        String modelDetailTableNumber = commonBusinessDTO.getModelConfigDTO()
                .getModelDetailTableNumber();
        Map<String, Object> paramMap = commonBusinessDTO.getLogConfigDTO()
                .getParamMap();
        Map<String, String> numberMap = commonBusinessDTO.getNumberMap();
        // 重建改为逻辑删除
        PASQLBuilder modelSqlBuilder = new PASQLBuilder(modelTableNumber).set("fdel", "0")
                .where().eq("fdel", "-1");
        PASQLBuilder modelDetailSqlBuilder = new PASQLBuilder(modelDetailTableNumber).set(
                        "fdel", "0").where()
                .eq("fdel", "-1");
        Long orgId = (Long) paramMap.get("org_field");
        String orgNumber = numberMap.get("org_field");
        if (orgId != null) {
            modelSqlBuilder.eq("f" + orgNumber, orgId.toString());
            modelDetailSqlBuilder.eq("f" + orgNumber, orgId.toString());
        }
        Long periodId = (Long) paramMap.get("period");
        Date startDate = (Date) paramMap.get("range_startdate");
        Date endDate = (Date) paramMap.get("range_enddate");
        String periodNumber = numberMap.get("period");
        if (periodId != null) {
            // 按会计期间对比，按会计期间逻辑删除
            modelSqlBuilder.eq("f" + periodNumber, periodId.toString());
            modelDetailSqlBuilder.eq("f" + periodNumber, periodId.toString());
        } else if (startDate != null && endDate != null) {
            // 如果年月范围设置了开始和结束，按开始和结束都设置了逻辑删除
            modelSqlBuilder.betweenAnd("f" + periodNumber, DataType.DateType)
                    .params(startDate, endDate);
            modelDetailSqlBuilder.betweenAnd("f" + periodNumber, DataType.DateType)
                    .params(startDate, endDate);
        } else if (startDate != null) {
            // 如果年月范围仅设置了开始，按开始逻辑删除
            modelSqlBuilder.largeEquals("f" + periodNumber, DataType.DateType)
                    .params(startDate);
            modelDetailSqlBuilder.largeEquals("f" + periodNumber, DataType.DateType)
                    .params(startDate);
        } else if (endDate != null) {
            // 如果年月范围仅设置了结束，按结束逻辑删除
            modelSqlBuilder.lessThan("f" + periodNumber, DataType.DateType).params(endDate);
            modelDetailSqlBuilder.lessThan("f" + periodNumber, DataType.DateType)
                    .params(endDate);
        }
        // Only the date branches put values into the builders through params(...), so the period
        // branch runs its statements without a parameter array. The else branch, also reached when
        // no period or date was set, passes getParams() with each statement.
        if (periodId != null) {
            // 按会计期间对比，按会计期间逻辑删除
            DB.execute(DBRoute.of("fias"), modelSqlBuilder.toUpdateSQL());
            DB.execute(DBRoute.of("fias"), modelDetailSqlBuilder.toUpdateSQL());
        } else {
            // 其他类型
            DB.execute(DBRoute.of("fias"), modelSqlBuilder.toUpdateSQL(),
                    modelSqlBuilder.getParams());
            DB.execute(DBRoute.of("fias"), modelDetailSqlBuilder.toUpdateSQL(),
                    modelDetailSqlBuilder.getParams());
        }
    }

    /*
     * 按影响的变量回溯分析结果
     */
    public void rollback(ConfigDTOManager configDTOManager) {

        logger.info("[FI-PA] AlgoXExecute CommonAlgoXService rollback begin!");
        // Wraps the config in a CommonBusinessDTO and runs the delete job; unlike clean, no timing
        // is logged.
        CommonBusinessDTO commonBusinessDTO = new CommonBusinessDTO(configDTOManager);
        rollback(commonBusinessDTO);
        logger.info("[FI-PA] AlgoXExecute CommonAlgoXService rollback end!");
    }

    /*
     * 按影响的变量回溯分析结果
     */
    public void rollback(CommonBusinessDTO commonBusinessDTO) {
        String modelTableNumber = commonBusinessDTO.getModelConfigDTO()
                .getModelTableNumber();
        String modelDetailTableNumber = commonBusinessDTO.getModelConfigDTO()
                .getModelDetailTableNumber();
        Map<String, Object> paramMap = commonBusinessDTO.getLogConfigDTO()
                .getParamMap();
        Map<String, String> numberMap = commonBusinessDTO.getNumberMap();
        // No set clause here: the builder serves only for its where clause, which feeds both the
        // fid select and the common delete SQL. Matching fdel = -1 rows are therefore removed
        // rather than reset to 0.
        PASQLBuilder modelSqlBuilder = new PASQLBuilder(modelTableNumber).where().eq("fdel", "-1");
        PASQLBuilder modelDetailSqlBuilder = new PASQLBuilder(modelDetailTableNumber).where()
                .eq("fdel", "-1");
        Long orgId = (Long) paramMap.get("org_field");
        String orgNumber = numberMap.get("org_field");
        if (orgId != null) {
            modelSqlBuilder.eq("f" + orgNumber, orgId.toString());
            modelDetailSqlBuilder.eq("f" + orgNumber, orgId.toString());
        }
        Long periodId = (Long) paramMap.get("period");
        Date startDate = (Date) paramMap.get("range_startdate");
        Date endDate = (Date) paramMap.get("range_enddate");
        String periodNumber = numberMap.get("period");
        // Same precedence and bounds as clean: period id first, then both dates as a range, then
        // start only (>=), then end only (strictly <).
        if (periodId != null) {
            // 按会计期间过滤
            modelSqlBuilder.eq("f" + periodNumber, periodId.toString());
            modelDetailSqlBuilder.eq("f" + periodNumber, periodId.toString());
        } else if (startDate != null && endDate != null) {
            // 如果年月范围设置了开始和结束，按开始和结束过滤
            modelSqlBuilder.betweenAnd("f" + periodNumber, DataType.DateType)
                    .params(startDate, endDate);
            modelDetailSqlBuilder.betweenAnd("f" + periodNumber, DataType.DateType)
                    .params(startDate, endDate);
        } else if (startDate != null) {
            // 如果年月范围仅设置了开始，按开始过滤
            modelSqlBuilder.largeEquals("f" + periodNumber, DataType.DateType).params(startDate);
            modelDetailSqlBuilder.largeEquals("f" + periodNumber, DataType.DateType)
                    .params(startDate);
        } else if (endDate != null) {
            // 如果年月范围仅设置了结束，按结束过滤
            modelSqlBuilder.lessThan("f" + periodNumber, DataType.DateType).params(endDate);
            modelDetailSqlBuilder.lessThan("f" + periodNumber, DataType.DateType)
                    .params(endDate);
        }
        
        // A separate session name and localized title mark this as the rollback job.
        JobSession jobSession = AlgoX.createSession("pa_business_rollback",
                ResManager.loadKDString("盈利能力分析业务处理-数据回滚", "CommonAlgoXService_1",
                        "fi-pa-business"));
        DbInput modelDbInput = new DbInput(ALGO_KEY, "fias",
                modelSqlBuilder.toSelectSQL("fid"), modelSqlBuilder.getParams(),
                new RowMeta(new Field[]{new Field("fid", DataType.LongType)}));
        DbInput modelDetailDbInput = new DbInput(ALGO_KEY, "fias",
                modelDetailSqlBuilder.toSelectSQL("fid"),
                modelDetailSqlBuilder.getParams(), new RowMeta(new Field[]{new Field("fid", DataType.LongType)}));

        DataSetX modelDataSetX = jobSession.fromInput(modelDbInput);
        DataSetX modelDetailDataSetX = jobSession.fromInput(modelDetailDbInput);

        // The delete output is fed the fid rows selected with the same builder's where clause.
        Output modelDbOutput = new XDbOutput("fias", modelSqlBuilder.getCommonDeleteSQL(),
                modelDataSetX.getRowMeta());
        Output modelDetailDbOutput = new XDbOutput("fias",
                modelDetailSqlBuilder.getCommonDeleteSQL(),
                modelDetailDataSetX.getRowMeta());

        modelDataSetX.output(modelDbOutput);
        modelDetailDataSetX.output(modelDetailDbOutput);

        // Committed with a one-day limit, longer than the two hours given to clean.
        jobSession.commit(1, TimeUnit.DAYS);
    }

}
