package kd.fi.pa.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * Adds saved detail rows into the summary rows with the same dimensions (creating the missing ones) and marks
 * the details used with their summary id.
 */
public class IDataSummaryHandler {

    private static final IDataSummaryHandler INSTANCE = new IDataSummaryHandler();

    private IDataSummaryHandler() {
    }

    public static IDataSummaryHandler getInstance() {
        return INSTANCE;
    }

    public void summary(List<DynamicObject> detailList, Long analysisModelId) {
        AnalysisModelConfigDTO modelConfig = new AnalysisModelConfigDTO(analysisModelId);
        List<String> dimensions = modelConfig.getModelDimensionNumberList();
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
            DynamicObject summary = findOrCreateSummary(modelConfig, group.get(0));
            // Each ordinary measure and the calculated measures built on it take the details' total.
            for (String measure : modelConfig.getOrdinaryMeasureNumberList()) {
                BigDecimal total = BigDecimal.ZERO;
                for (DynamicObject detail : group) {
                    total = total.add(detail.getBigDecimal(measure));
                }
                summary.set(measure, summary.getBigDecimal(measure).add(total));
                for (Map.Entry<String, String> entry : modelConfig.getCalMeaMappingMap().entrySet()) {
                    if (measure.equals(entry.getValue())) {
                        summary.set(entry.getKey(), summary.getBigDecimal(entry.getKey()).add(total));
                    }
                }
            }
            for (DynamicObject detail : group) {
                detail.set("operationstatus", OperationStatusEnum.USED.getIntCode());
                detail.set("summaryid", summary.getPkValue());
            }
            summaries.add(summary);
        }
        SaveServiceHelper.save(summaries.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
    }

    private DynamicObject findOrCreateSummary(AnalysisModelConfigDTO modelConfig, DynamicObject detail) {
        String summaryEntity = modelConfig.getModelEntityNumber();
        QFilter filter = new QFilter("collectstatus", "=", PACollectStatusEnum.COLLECT.getIntCode());
        for (String dimension : modelConfig.getModelDimensionNumberList()) {
            filter = filter.and(new QFilter(dimension, "=", detail.get(dimension)));
        }
        DynamicObject found = QueryServiceHelper.queryOne(summaryEntity, "id", new QFilter[] {filter});
        if (found != null) {
            return BusinessDataServiceHelper.loadSingle(found.getLong("id"), summaryEntity);
        }
        // A new summary row takes the detail's fields it has, with summary statuses and empty measures.
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(summaryEntity);
        for (String field : EntityMetadataCache.getDataEntityType(summaryEntity).getProperties().keySet()) {
            if (!"id".equals(field)) {
                summary.set(field, detail.get(field));
            }
        }
        for (String measure : modelConfig.getModelMeasureNumberList()) {
            summary.set(measure, BigDecimal.ZERO);
        }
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
}
