/*
 * Shared row logic for the derivation functions. For one source row it emits a derived detail row
 * per target, then an offset detail that negates the source's ordinary measures. Last comes the
 * source summary row, with its ordinary measures zeroed and their calculated measures lowered by
 * the moved amount. Detail rows get fresh ids, status codes, execution log ids and a recomputed
 * dimension hash, while the summary row keeps its own id.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * 衍生的行处理（同分配拉平算子）：每个目标一条衍生明细，一条抵消明细，以及减去移出金额的汇总行
 */
class DerivationRowBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final PARowMetaBuilder rowMetaBuilder;

    private final PARowMetaBuilder resultRowMetaBuilder;

    private final PAIdCreator idCreator = new PAIdCreator();

    private final Long executionLogId;

    private final Long ruleExecutionLogId;

    private final List<String> modelHashDimensionNumberList;

    private final List<String> modelMeasureNumberList;

    private final List<String> ordinaryMeasureNumberList;

    private final Map<String, Set<String>> ordCalMeaMappingMap;

    DerivationRowBuilder(RowMeta rowMeta, Long executionLogId, Long ruleExecutionLogId, List<String> modelHashDimensionNumberList,
                         List<String> modelMeasureNumberList, List<String> ordinaryMeasureNumberList,
                         Map<String, Set<String>> ordCalMeaMappingMap) {
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        // The result layout is the input layout plus seven bookkeeping fields, and every emitted
        // row, summary included, uses it.
        this.resultRowMetaBuilder = rowMetaBuilder.addFields(new Field("summaryid", DataType.LongType),
                new Field("sourcebillid", DataType.LongType), new Field("sourceformid", DataType.StringType),
                new Field("execlogid", DataType.LongType), new Field("subexeclogid", DataType.LongType),
                new Field("execparentbillid", DataType.LongType), new Field("createstamp", DataType.LongType));
        this.executionLogId = executionLogId;
        this.ruleExecutionLogId = ruleExecutionLogId;
        this.modelHashDimensionNumberList = modelHashDimensionNumberList;
        this.modelMeasureNumberList = modelMeasureNumberList;
        this.ordinaryMeasureNumberList = ordinaryMeasureNumberList;
        this.ordCalMeaMappingMap = ordCalMeaMappingMap;
    }

    RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }

    PARowXProcessor create(RowX rowX) {
        return rowMetaBuilder.create(rowX);
    }

    /**
     * One derived detail row per target (its dimension values; the ordinary measures by the target's rate, the last
     * target taking the remainder; no rates: the whole amount), then the offset row, then the lowered summary row.
     */
    void collect(PARowXProcessor source, List<Map<String, Object>> targets, List<BigDecimal> rates, Collector collector) {
        // Taken once so that all rows built from one source share createtime and createstamp.
        Date now = new Date();
        RowMeta resultMeta = getResultRowMeta();
        // Running total, per ordinary measure and in the order of ordinaryMeasureNumberList, of
        // what earlier targets have already received.
        BigDecimal[] given = new BigDecimal[ordinaryMeasureNumberList.size()];
        for (int t = 0; t < targets.size(); t++) {
            PARowXProcessor detail = resultRowMetaBuilder.createConversion(source);
            for (Map.Entry<String, Object> entry : targets.get(t).entrySet()) {
                int index = resultMeta.getFieldIndex(entry.getKey(), false);
                // Target keys absent from the result layout are ignored; the others are converted
                // to their field's data type.
                if (index >= 0) {
                    detail.updateValue(entry.getKey(), ModelUtil.convertValue(entry.getValue(), resultMeta.getField(index).getDataType()));
                }
            }
            for (String measure : modelMeasureNumberList) {
                int i = ordinaryMeasureNumberList.indexOf(measure);
                if (i < 0) {
                    // Model measures that are not ordinary are zero on every derived detail.
                    detail.updateValue(measure, BigDecimal.ZERO);
                    continue;
                }
                BigDecimal amount = amount(source, measure);
                BigDecimal before = given[i] == null ? BigDecimal.ZERO : given[i];
                // Targets before the last get amount × rate / 100, rounded half up to 8 places,
                // and only these read a rate. The last target gets what is left, so the details
                // sum exactly to the source. Example: 100 with rates 33.333 and 33.333 gives
                // 33.33300000, 33.33300000, then 33.334.
                BigDecimal share = t == targets.size() - 1 ? amount.subtract(before)
                        : amount.multiply(rates.get(t)).divide(HUNDRED, 8, RoundingMode.HALF_UP);
                given[i] = before.add(share);
                detail.updateValue(measure, share);
            }
            collector.collect(detailRow(detail, source, now, DataStatusEnum.DERIVATION, OperationStatusEnum.UNUSED, null));
        }

        // With no targets the loop above is skipped, but the offset and summary rows are still
        // emitted.
        PARowXProcessor offset = resultRowMetaBuilder.createConversion(source);
        for (String measure : modelMeasureNumberList) {
            offset.updateValue(measure, ordinaryMeasureNumberList.contains(measure) ? amount(source, measure).negate() : BigDecimal.ZERO);
        }
        // The offset row links back to the source id through summaryid, while derived details
        // carry a null summaryid; both record the source id as execparentbillid.
        collector.collect(detailRow(offset, source, now, DataStatusEnum.OFF_DERIVATION, OperationStatusEnum.USED, source.getValue("id")));

        PARowXProcessor summary = resultRowMetaBuilder.createConversion(source);
        for (String measure : ordinaryMeasureNumberList) {
            // the whole ordinary amount moved
            BigDecimal amount = amount(source, measure);
            summary.updateValue(measure, BigDecimal.ZERO);
            // Example: an ordinary amount of 100 and a mapped calculated measure at 250 leave the
            // summary at 0 and 150; a null calculated measure stays null.
            for (String calMeasure : ordCalMeaMappingMap.getOrDefault(measure, Set.of())) {
                BigDecimal calAmount = (BigDecimal) summary.getValue(calMeasure);
                if (calAmount != null) {
                    summary.updateValue(calMeasure, calAmount.subtract(amount));
                }
            }
        }
        // The summary row does not pass through detailRow, so it gets no new id and no recomputed
        // hash.
        collector.collect(summary.getRowX());
    }

    private static BigDecimal amount(PARowXProcessor row, String measure) {
        Object value = row.getValue(measure);
        // A null measure counts as zero; non-null values must be BigDecimal.
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    private RowX detailRow(PARowXProcessor row, PARowXProcessor source, Date now, DataStatusEnum dataStatus,
                           OperationStatusEnum operationStatus, Object summaryId) {
        RowX rowX = row.updateValue("id", idCreator.getId())
                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                .updateValue("datastatus", dataStatus.getLongCode())
                .updateValue("operationstatus", operationStatus.getLongCode())
                .updateValue("del", -1L)
                .updateValue("createtime", now)
                .updateValue("summaryid", summaryId)
                .updateValue("sourceformid", " ")
                .updateValue("sourcebillid", 0L)
                .updateValue("execlogid", executionLogId)
                .updateValue("subexeclogid", ruleExecutionLogId)
                .updateValue("execparentbillid", source.getValue("id"))
                .updateValue("createstamp", now.getTime())
                .getRowX();
        int index = row.getRowMeta().getFieldIndex("dimhash", false);
        if (index >= 0) {
            // The hash is computed after all values are stamped, so it reflects the target's
            // dimension values; it is skipped when the layout has no dimhash field.
            rowX.set(index, AnalysisModelHashUtil.calculateDimHash(row.getRowMeta(), rowX, modelHashDimensionNumberList));
        }
        return rowX;
    }
}
