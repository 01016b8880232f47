/*
 * Feeds one summary row through AllocationDetailFlatMapFunction, built from the configs of
 * allocation rule 140001 on model 100801, and checks the rows it emits. flatMap builds the sender
 * row, hashes its dimensions with the list the model config hands the function, runs the function
 * and collects its output. describe renders chosen fields as text and checks each output's dimhash
 * against a fresh hash of that row. The cases cover a partial send rate with a rounding remainder,
 * a full rate, and an empty receiver list.
 */
package kd.fi.pa.enginealgox.func.allocation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.host.Host;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.utils.AnalysisModelHashUtil;

class AllocationDetailFlatMapFunctionTest {

    // Equal shares as AllocationReceiverBuildExecutor writes them.
    private static final List<Map<String, String>> RECEIVERS = List.of(
            Map.of("org", "100002", "customer", "100401", "sharerate", "33.33333333"),
            Map.of("org", "100002", "customer", "100402", "sharerate", "33.33333333"),
            Map.of("org", "100003", "customer", "100401", "sharerate", "33.33333333"));

    private AllocationBusinessDTO dto;
    private RowMeta meta;
    /**
     * Set on each flatMap call and read by describe, so describe only works after flatMap has run.
     */
    private RowMeta resultMeta;

    @BeforeEach
    void start() {
        Host.start();
        Host.runScript("sample-data.sql");
        // The configs the rule task puts together for AR01 (amount only), as AllocationAlgoXService reads them.
        dto = new AllocationBusinessDTO(new ConfigDTOManager()
                .putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(100801L))
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(0L))
                .putConfig(ConfigDTOEnum.ALLOCATION, new AllocationRuleConfigDTO(
                        (AllocationRule) RuleServiceFactory.getAllocationRule().createModel(140001L))));
        // Layout of the model's summary rows, used to build the source row.
        meta = ModelUtil.getModelRowMeta(dto.getModelConfigDTO().getAnalysisModel());
    }

    /**
     * HQ March shared expense of C000: amount 1000, quantity 5, ytd 3000.
     */
    private List<RowX> flatMap(BigDecimal sendRate, List<Map<String, String>> receivers) {
        AnalysisModelConfigDTO model = dto.getModelConfigDTO();
        // Ids 1 and 2 come back in each share and offset row as execlogid and subexeclogid.
        AllocationDetailFlatMapFunction function = new AllocationDetailFlatMapFunction(meta, 1L, 2L, sendRate,
                dto.getAllocationRuleConfigDTO().getAllocationMeasureNumberList(), new ReceiverRelateGroupWrapper(receivers),
                model.getModelHashDimensionNumberList(), model.getModelMeasureNumberList(), dto.getOrdCalMeaMappingMap());
        RowX source = new RowX(meta.getFieldCount());
        Map.of("id", 110003L, "org", 100001L, "period", 202603L, "account", 100304L, "customer", 100403L,
                "amount", new BigDecimal("1000"), "quantity", new BigDecimal("5"), "amount_ytd", new BigDecimal("3000"),
                "collectstatus", 1L, "del", 0L).forEach((name, value) -> source.set(meta.getFieldIndex(name), value));
        // dimhash is set last because it hashes the dimension fields set just before.
        source.set(meta.getFieldIndex("dimhash"), hash(meta, source));
        // Output rows are read through the function's own layout, not through meta.
        resultMeta = function.getResultRowMeta();
        List<RowX> out = new ArrayList<>();
        function.flatMap(source, out::add);
        return out;
    }

    private String hash(RowMeta rowMeta, RowX row) {
        return AnalysisModelHashUtil.calculateDimHash(rowMeta, row, dto.getModelConfigDTO().getModelHashDimensionNumberList());
    }

    /**
     * The fields below, then whether the row's dimhash is the hash of its own dimensions.
     */
    private List<String> describe(List<RowX> rows) {
        List<String> result = new ArrayList<>();
        for (RowX row : rows) {
            StringBuilder text = new StringBuilder();
            for (String field : new String[] {"org", "customer", "amount", "quantity", "amount_ytd", "collectstatus",
                    "datastatus", "operationstatus", "del", "summaryid", "execparentbillid", "execlogid", "subexeclogid"}) {
                Object value = row.get(resultMeta.getFieldIndex(field));
                // Decimals print in plain form without trailing zeros; other values use toString,
                // and null prints as "null".
                text.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append(' ');
            }
            // The last token is true when the dimhash recomputed from the row's own dimensions
            // equals the stored one.
            result.add(text.append(hash(resultMeta, row).equals(row.get(resultMeta.getFieldIndex("dimhash")))).toString());
        }
        return result;
    }

    /**
     * Half of the amount is sent, and each share is amount × share rate × send rate. 1000 ×
     * 33.33333333% × 50% = 166.66666665 for the first two receivers, and the last takes 500 −
     * 333.3333333 = 166.6666667. The offset is −500 with summaryid 110003. The summary keeps 500,
     * quantity 5 and year-to-date 3000 − 500 = 2500.
     */
    @Test
    void sendRateSharesWithRemainderOffsetAndSummary() {
        // Half of 1000 sent: a third twice, the last takes the remainder; the offset and the summary keep the sender.
        assertEquals(List.of(
                "100002 100401 166.66666665 0 0 0 1 0 -1 null 110003 1 2 true",
                "100002 100402 166.66666665 0 0 0 1 0 -1 null 110003 1 2 true",
                "100003 100401 166.6666667 0 0 0 1 0 -1 null 110003 1 2 true",
                "100001 100403 -500 0 0 0 2 1 -1 110003 110003 1 2 true",
                "100001 100403 500 5 2500 1 null null 0 null null null null true"), describe(flatMap(new BigDecimal("50"), RECEIVERS)));
    }

    @Test
    void fullSendRateSendsAllAndNoReceiverSendsNothing() {
        // At the full rate, 1000 × 33.33333333% = 333.3333333 twice, and the last receiver takes
        // 1000 − 666.6666666 = 333.3333334. The summary drops to 0, and its year-to-date to 3000 −
        // 1000 = 2000.
        List<String> rows = describe(flatMap(new BigDecimal("100"), RECEIVERS));

        assertEquals(List.of("333.3333333", "333.3333333", "333.3333334", "-1000", "0"), rows.stream().map(r -> r.split(" ")[2]).toList());
        assertEquals("2000", rows.get(4).split(" ")[4]);
        // With no receivers there is no offset and no share, and the summary row is not emitted
        // either.
        assertEquals(List.of(), flatMap(new BigDecimal("50"), List.of()));
    }
}
