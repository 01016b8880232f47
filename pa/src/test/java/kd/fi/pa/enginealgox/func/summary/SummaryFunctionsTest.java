/*
 * Checks the two summary functions on hand-made rows of one dimension set that all carry the same
 * dimhash. coGroup feeds existing summary rows and unused detail rows to SummarySumCoCroupFunction
 * and renders each output with its dbstatus. immediateSum feeds one detail with an extra
 * immediate_sum field to ImmediateSumCalDetailFlatMapFunction, using bit sets that mark hashes
 * already held by a summary or by another detail. Each output is rendered as the FIELDS values in
 * order, followed by one extra field.
 */
package kd.fi.pa.enginealgox.func.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.host.Host;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * SummarySumCoCroupFunction and ImmediateSumCalDetailFlatMapFunction as SummaryCalculateAlgoXService builds them for M01.
 */
class SummaryFunctionsTest {

    /**
     * Written into every test row as it stands, and bit() turns it into the bit the bit sets hold.
     */
    private static final String HASH = "f60d15bf45334f8e";
    private static final String[] FIELDS = {"id", "amount", "quantity", "amount_ytd", "collectstatus", "datastatus",
            "operationstatus", "del", "summaryid"};

    private AnalysisModelConfigDTO model;
    private RowMeta summaryMeta;
    private RowMeta detailMeta;

    @BeforeEach
    void start() {
        Host.start();
        Host.runScript("sample-data.sql");
        model = new AnalysisModelConfigDTO(100801L);
        summaryMeta = ModelUtil.getModelRowMeta(model.getAnalysisModel());
        // Details are read without their source and log fields.
        List<String> detailFields = ModelUtil.getModelDetailFieldList(model.getAnalysisModel());
        // Dropping these makes the detail layout narrower than the summary layout.
        detailFields.removeAll(List.of("sourceformid", "sourcebillid", "execlogid", "subexeclogid", "execparentbillid", "createstamp"));
        detailMeta = ModelUtil.getModelDetailRowMeta(model.getAnalysisModel(), detailFields);
    }

    /**
     * An unused detail (or, with collectstatus 1, a summary) row of EAST March 6601 C001.
     */
    private static RowX row(RowMeta meta, long id, long collectStatus, String amount, String quantity) {
        RowX row = new RowX(meta.getFieldCount());
        // Year-to-date 999 serves as a marker: outputs that still show 999 are input details
        // passed back, while summaries show a computed year-to-date.
        Map.of("id", id, "org", 100002L, "period", 202603L, "account", 100304L, "customer", 100401L, "dimhash", HASH,
                "amount_ytd", new BigDecimal("999"), "collectstatus", collectStatus, "operationstatus", 0L, "del", -1L)
                .forEach((name, value) -> row.set(meta.getFieldIndex(name), value));
        // A null amount or quantity stays null rather than becoming zero.
        row.set(meta.getFieldIndex("amount"), amount == null ? null : new BigDecimal(amount));
        row.set(meta.getFieldIndex("quantity"), quantity == null ? null : new BigDecimal(quantity));
        return row;
    }

    private static Collector describeInto(List<String> out, RowMeta meta, String extraField) {
        return row -> {
            StringBuilder text = new StringBuilder();
            for (String field : FIELDS) {
                Object value = row.get(meta.getFieldIndex(field));
                text.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append(' ');
            }
            // The extra field goes last: dbstatus for coGroup, immediate_sum for immediateSum.
            out.add(text.append(row.get(meta.getFieldIndex(extraField))).toString());
        };
    }

    private List<String> coGroup(List<RowX> summaries, List<RowX> details) {
        SummarySumCoCroupFunction function = new SummarySumCoCroupFunction(summaryMeta, detailMeta,
                model.getOrdinaryMeasureNumberList(), model.getCalculateMeasureNumberList(), model.getCalMeaMappingMap());
        List<String> out = new ArrayList<>();
        function.coGroup(summaries, details, describeInto(out, function.getResultRowMeta(), "dbstatus"));
        return out;
    }

    @Test
    void coGroupAddsTheDetailsToTheExistingSummary() {
        // Summary 100 plus details of 30 and 20 gives 150, and quantity 0 + 1 + null gives 1. The
        // details come back with operationstatus 1 and summaryid 110008 and a null dbstatus. The
        // summary keeps its id and gets dbstatus 2.
        assertEquals(List.of("900001 30 1 999 0 null 1 -1 110008 null", "900002 20 null 999 0 null 1 -1 110008 null",
                "110008 150 1 150 1 null 0 -1 null 2"), coGroup(List.of(row(summaryMeta, 110008L, 1L, "100", "0")),
                List.of(row(detailMeta, 900001L, 0L, "30", "1"), row(detailMeta, 900002L, 0L, "20", null))));
    }

    @Test
    void coGroupBuildsAMissingSummaryFromTheFirstDetailAndNoDetailGivesNothing() {
        List<String> rows = coGroup(List.of(), List.of(row(detailMeta, 900001L, 0L, "30", "1"), row(detailMeta, 900002L, 0L, "20", "2")));

        // The new summary's id is generated, so it is read from the third output and reused in the
        // expected text.
        String id = rows.get(2).split(" ")[0];
        // Built from the details: amount 30 + 20 = 50, quantity 1 + 2 = 3, year-to-date 50,
        // datastatus 0 and dbstatus 1, against 2 for the existing summary above.
        assertEquals(List.of("900001 30 1 999 0 null 1 -1 " + id + " null", "900002 20 2 999 0 null 1 -1 " + id + " null",
                id + " 50 3 50 1 0 0 -1 null 1"), rows);
        // A summary with no details gives no output at all.
        assertEquals(List.of(), coGroup(List.of(row(summaryMeta, 110008L, 1L, "100", "0")), List.of()));
    }

    private List<String> immediateSum(BitSet summaryBitSet, BitSet duplicateBitSet) {
        // Appends an integer immediate_sum field after the detail fields.
        RowMeta meta = new PARowMetaBuilder(detailMeta).addFields(new Field("immediate_sum", DataType.IntegerType)).getRowMeta();
        RowX detail = new RowX(meta.getFieldCount());
        // Copies the detail values into the front of the wider row. immediate_sum is then set to 0
        // so the output shows whether the function changed it.
        System.arraycopy(row(detailMeta, 900001L, 0L, "30", "1").values(), 0, detail.values(), 0, detailMeta.getFieldCount());
        detail.set(meta.getFieldIndex("immediate_sum"), 0);
        List<String> out = new ArrayList<>();
        new ImmediateSumCalDetailFlatMapFunction(summaryBitSet, duplicateBitSet, meta, model.getCalculateMeasureNumberList(),
                model.getCalMeaMappingMap()).flatMap(detail, describeInto(out, meta, "immediate_sum"));
        return out;
    }

    private static BitSet bit(String hash) {
        BitSet bits = new BitSet();
        // dimhashToIntValue reduces the 16-hex-digit hash to an int below 0xFFFFFF, and that int
        // is the bit set for the hash.
        bits.set(AnalysisModelHashUtil.dimhashToIntValue(hash));
        return bits;
    }

    @Test
    void immediateSumGivesALoneDetailItsOwnSummaryUnlessASummaryOrAnotherDetailHasItsHash() {
        List<String> rows = immediateSum(new BitSet(), new BitSet());
        String id = rows.get(0).split(" ")[0];
        // With empty bit sets, a new summary comes out first, with its id as its own summaryid,
        // amount and year-to-date 30, and immediate_sum 1. The detail follows, pointing to it with
        // operationstatus 1 and immediate_sum 1.
        assertEquals(List.of(id + " 30 1 30 1 0 0 -1 " + id + " 1", "900001 30 1 999 0 null 1 -1 " + id + " 1"), rows);

        // When either bit set holds the hash, the detail comes back as it went in: operationstatus
        // 0, null summaryid, immediate_sum 0, and no summary.
        String untouched = "900001 30 1 999 0 null 0 -1 null 0";
        assertEquals(List.of(untouched), immediateSum(bit(HASH), new BitSet()));
        assertEquals(List.of(untouched), immediateSum(new BitSet(), bit(HASH)));
    }
}
