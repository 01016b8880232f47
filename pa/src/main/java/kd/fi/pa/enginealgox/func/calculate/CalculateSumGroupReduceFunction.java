/*
 * Group reduce that fills calculated measures on a group's current rows from their source measures
 * and emits only those rows, dropping rows flagged as previous. Each calculated measure adds the
 * current row's own source value to the source values of non-current rows from earlier periods.
 * For a quarter measure those earlier rows must also share the quarter. Other current rows in the
 * group are never summed in.
 */
package kd.fi.pa.enginealgox.func.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;

/**
 * 计算指标：组内（同维度、同年）本期行的计算指标取源指标的年累计或季累计
 */
public class CalculateSumGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final PARowMetaBuilder rowMetaBuilder;

    private final List<String> calMeaNumberList;

    /** calculated measure -> its source measure */
    private final Map<String, String> calMeaMappingMap;

    /** calculated measure -> periodyear or periodquarter */
    private final Map<String, String> calAttrMappingMap;

    public CalculateSumGroupReduceFunction(RowMeta rowMeta, List<String> calMeaNumberList, Map<String, String> calMeaMappingMap,
                                           Map<String, String> calAttrMappingMap) {
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        this.calMeaNumberList = calMeaNumberList;
        this.calMeaMappingMap = calMeaMappingMap;
        this.calAttrMappingMap = calAttrMappingMap;
    }

    /** Emits the group's rows of the run (dbstatus 1 or 2) with their calculated measures filled. */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<PARowXProcessor> all = new ArrayList<>();
        // Rows are buffered because each current row rescans the whole group.
        rows.forEach(rowX -> all.add(rowMetaBuilder.create(rowX)));
        for (PARowXProcessor current : all) {
            if (!isCurrent(current)) {
                continue;
            }
            for (String calMeasure : calMeaNumberList) {
                String sourceMeasure = calMeaMappingMap.get(calMeasure);
                String attr = calAttrMappingMap.get(calMeasure);
                // A calculated measure lacking either mapping is left unchanged on the row.
                if (sourceMeasure == null || attr == null) {
                    continue;
                }
                BigDecimal sum = BigDecimal.ZERO;
                for (PARowXProcessor row : all) {
                    // Example: a current row in period 5, quarter 2, with source 100, plus
                    // previous rows in period 4 (quarter 2) with 30 and period 3 (quarter 1) with
                    // 20, gives 150 for a year measure and 130 for a quarter measure.
                    if (row == current || !isCurrent(row) && inRange(row, current, attr)) {
                        Object amount = row.getValue(sourceMeasure);
                        // Source values must be BigDecimal; a null adds nothing.
                        sum = amount == null ? sum : sum.add((BigDecimal) amount);
                    }
                }
                current.updateValue(calMeasure, sum);
            }
            collector.collect(current.getRowX());
        }
    }

    private static boolean isCurrent(PARowXProcessor row) {
        Object dbStatus = row.getValue(BusinessAlgoXConstant.FIELD_DB_STATUS);
        // A row with no dbstatus counts as not current, so it is not emitted but can still be
        // summed into other rows.
        return dbStatus != null && ((Number) dbStatus).longValue() != BusinessAlgoXConstant.PREVIOUS_FLAG;
    }

    /** An earlier period of the current row's year (and quarter, for a quarter measure). */
    private static boolean inRange(PARowXProcessor row, PARowXProcessor current, String attr) {
        if (Objects.equals(text(row.getValue("periodid")), text(current.getValue("periodid")))
                || compare(row.getValue("periodnumber"), current.getValue("periodnumber")) > 0) {
            return false;
        }
        // Any attr other than the quarter constant sums the whole year up to the current period.
        return !BusinessAlgoXConstant.QUARTER_AGG_PERIOD.equals(attr)
                || Objects.equals(text(row.getValue("periodquarter")), text(current.getValue("periodquarter")));
    }

    private static int compare(Object a, Object b) {
        // Compares numerically, so period 10 sorts after 9; a null on either side counts as equal
        // and keeps the row in range.
        return a == null || b == null ? 0 : new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
    }

    private static String text(Object value) {
        // Comparing by text lets the same id held as different numeric types still match.
        return value == null ? null : value.toString();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMetaBuilder.getRowMeta();
    }
}
