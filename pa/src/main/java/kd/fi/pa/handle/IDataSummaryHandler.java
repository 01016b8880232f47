/*
 * Groups detail rows by the values of the model's dimensions. For each group it finds the stored
 * summary row with those values, or builds a new one, adds the group's measure totals into it, and
 * links the details to it. New rows also get their calculated measures recomputed from the other
 * summary rows of their year through CalculateSumGroupReduceFunction. The model configuration
 * built in summary drives every step: its dimension, measure and mapping lists decide the grouping
 * key, the lookup filter and the fields that are added. All summaries are saved first, then all
 * details.
 */
package kd.fi.pa.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enginealgox.func.calculate.CalculateSumGroupReduceFunction;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * Adds saved detail rows into the summary rows with the same dimensions (creating the missing ones) and marks
 * the details used with their summary id.
 */
public class IDataSummaryHandler {

    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way in; the
     * class has no fields, so no state carries over between calls.
     */
    private static final IDataSummaryHandler INSTANCE = new IDataSummaryHandler();

    private IDataSummaryHandler() {
    }

    public static IDataSummaryHandler getInstance() {
        return INSTANCE;
    }

    public void summary(List<DynamicObject> detailList, Long analysisModelId) {
        AnalysisModelConfigDTO modelConfig = new AnalysisModelConfigDTO(analysisModelId);
        List<String> dimensions = modelConfig.getModelDimensionNumberList();
        // List keys compare element by element, so details that are equal in every model dimension
        // share a group. For example, with dimensions org and period, details (1,5), (1,6) and
        // (1,5) give two groups, and the first holds two details. LinkedHashMap keeps the groups
        // in the order of their first detail.
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject detail : detailList) {
            List<Object> key = new ArrayList<>(dimensions.size());
            for (String dimension : dimensions) {
                key.add(detail.get(dimension));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(detail);
        }
        List<DynamicObject> summaries = new ArrayList<>(groups.size());
        for (List<DynamicObject> group : groups.values()) {
            // Every detail in a group has the same dimension values, so the first one is enough to
            // find or build the summary.
            DynamicObject summary = findSummary(modelConfig, group.get(0));
            boolean created = summary == null;
            if (created) {
                summary = createSummary(modelConfig, group.get(0));
            }
            // Each ordinary measure and the calculated measures built on it take the details' total; a new row's
            // calculated measures are then calculated over its year.
            for (String measure : modelConfig.getOrdinaryMeasureNumberList()) {
                // The group total is added to the summary's current value. For example, a stored
                // amount of 100 plus details of 30 and 20 gives 150. A new row starts from the
                // zero that createSummary sets.
                BigDecimal total = BigDecimal.ZERO;
                for (DynamicObject detail : group) {
                    total = total.add(detail.getBigDecimal(measure));
                }
                summary.set(measure, summary.getBigDecimal(measure).add(total));
                // The map's keys are calculated measures and its values are the ordinary measures
                // they follow, so each calculated measure mapped to this ordinary measure also
                // takes the total.
                for (Map.Entry<String, String> entry : modelConfig.getCalMeaMappingMap().entrySet()) {
                    if (measure.equals(entry.getValue())) {
                        summary.set(entry.getKey(), summary.getBigDecimal(entry.getKey()).add(total));
                    }
                }
            }
            // Only new rows are recalculated; existing rows only receive the added totals.
            if (created) {
                calculate(modelConfig, summary);
            }
            // A new summary already has its generated id from createSummary, so the details can
            // carry summaryid before anything is saved.
            for (DynamicObject detail : group) {
                detail.set("operationstatus", OperationStatusEnum.USED.getIntCode());
                detail.set("summaryid", summary.getPkValue());
            }
            summaries.add(summary);
        }
        SaveServiceHelper.save(summaries.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
    }

    /** The summary row with the detail's dimensions, or null. */
    private DynamicObject findSummary(AnalysisModelConfigDTO modelConfig, DynamicObject detail) {
        // The filter limits the search to summary rows (COLLECT) and requires equality on every
        // model dimension. Only the id is queried, and the full object is then loaded so that it
        // can be changed and saved.
        String summaryEntity = modelConfig.getModelEntityNumber();
        QFilter filter = new QFilter("collectstatus", "=", PACollectStatusEnum.COLLECT.getIntCode());
        for (String dimension : modelConfig.getModelDimensionNumberList()) {
            filter = filter.and(new QFilter(dimension, "=", detail.get(dimension)));
        }
        DynamicObject found = QueryServiceHelper.queryOne(summaryEntity, "id", new QFilter[] {filter});
        return found == null ? null : BusinessDataServiceHelper.loadSingle(found.getLong("id"), summaryEntity);
    }

    /** A new summary row takes the detail's fields it has, with summary statuses and empty measures. */
    private DynamicObject createSummary(AnalysisModelConfigDTO modelConfig, DynamicObject detail) {
        String summaryEntity = modelConfig.getModelEntityNumber();
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(summaryEntity);
        // Copies every summary property except id from the detail, including its dimension values
        // and measures.
        for (String field : EntityMetadataCache.getDataEntityType(summaryEntity).getProperties().keySet()) {
            if (!"id".equals(field)) {
                summary.set(field, detail.get(field));
            }
        }
        // Measures are reset after the copy because summary() adds the whole group's total
        // afterwards. Otherwise the first detail's amounts would be counted twice.
        for (String measure : modelConfig.getModelMeasureNumberList()) {
            summary.set(measure, BigDecimal.ZERO);
        }
        // The id is generated before saving so that details can point at the row in the same run.
        summary.set("id", DB.genLongId(summaryEntity));
        summary.set("collectstatus", PACollectStatusEnum.COLLECT.getIntCode());
        summary.set("datastatus", DataStatusEnum.SOURCE.getIntCode());
        summary.set("operationstatus", OperationStatusEnum.UNUSED.getIntCode());
        summary.set("del", -1L);
        summary.set("offstatus", 0L);
        summary.set("situationtype", 0L);
        summary.set("createtime", new Date());
        // A blank hash is filled in by the next summary calculation.
        if (EntityMetadataCache.getDataEntityType(summaryEntity).getProperties().containsKey("dimhash")) {
            summary.set("dimhash", " ");
        }
        return summary;
    }

    /**
     * A new summary row's calculated measures as the summary calculation gives them: CalculateSumGroupReduceFunction
     * over the row and the summary rows of the same other dimensions in the periods of its year. Only models whose
     * period dimension is a bd_period have them.
     */
    private void calculate(AnalysisModelConfigDTO modelConfig, DynamicObject summary) {
        String periodDim = modelConfig.getPeriodDimNumber();
        List<String> calMeasures = modelConfig.getCalculateMeasureNumberList();
        boolean byPeriod = modelConfig.getAnalysisModel().getDynamicObjectCollection("dimension_entry").stream()
                .anyMatch(entry -> DimensionNecessityEnum.PERIOD.getCode().equals(entry.getString("necessity_dim"))
                        && "bd_period".equals(entry.getString("dimension.dimensionsource.number")));
        // Returns without changes when the model has no calculated measures or its period
        // dimension does not come from bd_period.
        if (calMeasures.isEmpty() || !byPeriod) {
            return;
        }
        // Finds the year of the row's period and then every bd_period of that year, keyed by id so
        // that each row can look up its period number and quarter.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter[] {new QFilter("id", "=", summary.get(periodDim))});
        Map<Long, DynamicObject> periods = new HashMap<>();
        for (DynamicObject each : QueryServiceHelper.query("bd_period", "id,periodnumber,periodquarter",
                new QFilter[] {new QFilter("periodyear", "=", period.get("periodyear"))})) {
            periods.put(each.getLong("id"), each);
        }
        // Selects the saved summary rows of that year that match the new row in every other
        // dimension. The new row is not saved yet, so it is added separately with ADD_FLAG, while
        // the saved rows are marked with PREVIOUS_FLAG.
        QFilter filter = new QFilter("collectstatus", "=", PACollectStatusEnum.COLLECT.getIntCode()).and(new QFilter(periodDim, "in", periods.keySet()));
        for (String dimension : modelConfig.getModelDimensionNumberList()) {
            if (!dimension.equals(periodDim)) {
                filter = filter.and(new QFilter(dimension, "=", summary.get(dimension)));
            }
        }
        List<String> measures = modelConfig.getModelMeasureNumberList();
        List<String> fields = new ArrayList<>(measures);
        // This field order has to match the order of the values that rowX builds, because the
        // callback reads each calculated measure by its index in fields.
        fields.addAll(Arrays.asList("periodid", "periodnumber", "periodquarter", BusinessAlgoXConstant.FIELD_DB_STATUS));
        List<RowX> rows = new ArrayList<>();
        rows.add(rowX(measures, summary, periods.get(summary.getLong(periodDim)), BusinessAlgoXConstant.ADD_FLAG));
        for (DynamicObject row : QueryServiceHelper.query(modelConfig.getModelEntityNumber(), String.join(",", measures) + "," + periodDim,
                new QFilter[] {filter})) {
            rows.add(rowX(measures, row, periods.get(row.getLong(periodDim)), BusinessAlgoXConstant.PREVIOUS_FLAG));
        }
        // Every column, including the period and status columns, is declared as BigDecimalType.
        Field[] rowFields = fields.stream().map(name -> new Field(name, DataType.BigDecimalType)).toArray(Field[]::new);
        // The reduce callback copies each calculated measure from the output row into the new
        // summary, which summary() saves afterwards.
        new CalculateSumGroupReduceFunction(new RowMeta(rowFields), calMeasures, modelConfig.getCalMeaMappingMap(), modelConfig.getCalAttrMappingMap())
                .reduce(rows, rowX -> calMeasures.forEach(measure -> summary.set(measure, rowX.get(fields.indexOf(measure)))));
    }

    /** The row's measures, then its period's id, number and quarter, then the dbstatus. */
    private static RowX rowX(List<String> measures, DynamicObject row, DynamicObject period, long dbStatus) {
        List<Object> values = new ArrayList<>();
        measures.forEach(measure -> values.add(row.get(measure)));
        values.addAll(Arrays.asList(period.get("id"), period.get("periodnumber"), period.get("periodquarter"), dbStatus));
        return new RowX(values.toArray());
    }
}
