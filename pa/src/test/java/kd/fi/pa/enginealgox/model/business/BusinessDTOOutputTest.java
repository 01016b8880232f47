/*
 * Checks that the output sinks of the calculate and summary business DTOs write exactly the
 * columns they are given into the profit model tables. Before each test the host is started, the
 * sample data script is run and a config manager for model 100801 with log id 0 is built. Each
 * test pushes one row through an output with the write helper, then reads the stored row back over
 * JDBC with the query helper. The row is compared as one space-joined string, so both the values
 * kept and the values left untouched are checked.
 */
package kd.fi.pa.enginealgox.model.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.host.Host;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

class BusinessDTOOutputTest {

    /**
     * Rebuilt before every test and passed to each business DTO's constructor.
     */
    private ConfigDTOManager config;

    @BeforeEach
    void start() {
        // The host must be started before the script runs, because the script goes through the
        // host's connection.
        Host.start();
        Host.runScript("sample-data.sql");
        // putConfig returns the manager, so the model and log configs are chained onto one
        // instance.
        config = new ConfigDTOManager().putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(100801L))
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(0L));
    }

    /**
     * Writes one row through the output, its values placed by field name in the output's row meta.
     */
    private static void write(Output output, RowMeta meta, Map<String, Object> values) {
        // The row is as wide as the whole meta, and any field missing from the map stays null; a
        // name the meta lacks makes getFieldIndex throw.
        Object[] row = new Object[meta.getFieldCount()];
        values.forEach((name, value) -> row[meta.getFieldIndex(name)] = value);
        // Open, write, close is the order the Output contract expects, so each call opens and
        // closes the sink around its single row.
        output.open(meta);
        output.write(row);
        output.close();
    }

    /**
     * Returns the columns of the first result row joined by spaces, for one-line assertions.
     */
    private static String query(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Statement st = Host.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                Object value = rs.getObject(i);
                // Decimals are stripped to plain text so scale does not matter, e.g. 1200.00 gives
                // "1200" and 0.0000 gives "0"; a null becomes "null".
                values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
            }
        }
        return String.join(" ", values);
    }

    @Test
    void calculateUpdateOutputWritesOnlyTheCalculatedMeasures() throws Exception {
        CalculateBusinessDTO dto = new CalculateBusinessDTO(config);

        // Only id and amount_ytd are set, so amount and quantity go to the output as null.
        write(dto.getUpdateModelDbOutput(), dto.getUpdateModelRowMeta(),
                Map.of("id", 110003L, "amount_ytd", new BigDecimal("9999")));

        // The sink must write only the calculated measure: amount and quantity keep 1200 and 0,
        // and only the ytd changes to 9999.
        assertEquals("1200 0 9999", query("SELECT famount, fquantity, famount_ytd FROM t_pa_profitmodel WHERE fid = 110003"));
    }

    @Test
    void summaryOutputsInsertSummariesAndUpdateMeasuresAndDetails() throws Exception {
        SummaryBusinessDTO dto = new SummaryBusinessDTO(config);

        // Inserts a new summary, id 900001, with a 16-character dimension hash; the detail written
        // below points at it.
        write(dto.getInsertModelDbOutput(), dto.getInsertModelRowMeta(), Map.of("id", 900001L, "org", 100002L,
                "period", 202603L, "account", 100301L, "customer", 100401L, "amount", BigDecimal.TEN,
                "amount_ytd", BigDecimal.TEN, "collectstatus", 1L, "createtime", new Date(), "dimhash", "0123456789abcdef"));
        // Updates only amount and quantity of row 110005, so its ytd of 5000 must stay as loaded.
        write(dto.getUpdateModelDbOutput(), dto.getUpdateModelRowMeta(),
                Map.of("id", 110005L, "amount", new BigDecimal("7"), "quantity", new BigDecimal("3")));
        // Links detail 111006 to the new summary and resets its operation status; famount is not
        // in the row and must stay 5000.
        write(dto.getUpdateModelDetailDbOutput(), dto.getUpdateModelDetailRowMeta(), Map.of("id", 111006L,
                "operationstatus", 0L, "summaryid", 900001L, "sourceformid", "pa_dataadjust", "sourcebillid", 180001L));

        assertEquals("100002 202603 100301 100401 10 10 1 0123456789abcdef", query("SELECT forg, fperiod, faccount,"
                + " fcustomer, famount, famount_ytd, fcollectstatus, fdimhash FROM t_pa_profitmodel WHERE fid = 900001"));
        assertEquals("7 3 5000", query("SELECT famount, fquantity, famount_ytd FROM t_pa_profitmodel WHERE fid = 110005"));
        assertEquals("0 900001 pa_dataadjust 180001 5000", query("SELECT foperationstatus, fsummaryid, fsourceformid,"
                + " fsourcebillid, famount FROM t_pa_profitmodel_detail WHERE fid = 111006"));
    }
}
