package kd.fi.pa.enginealgox.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.task.IDataWorkTaskManager;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.helper.PAExecutorHelper;

class RuleRunAlgoXTest {

    @BeforeEach
    void start() {
        Host.start();
        Host.runScript("sample-data.sql");
    }

    /**
     * Builds the logs as the form does, submits them to the task engine and waits for the end.
     */
    private static void run(long modelId, long periodId, long planId) throws Exception {
        Map<String, Object> param = new HashMap<>(8);
        param.put("systemId", 100501L);
        param.put("modelId", modelId);
        param.put("orgIds", Set.of(100001L));
        param.put("startPeriodId", periodId);
        param.put("businessPlanId", planId);
        String key = EngineServiceFactory.getTaskExecuteEngineService().work(PAExecutorHelper.processRuleExecute(param), new TaskInst(false, 1L));
        IDataSimpleWorkTaskStatisticStatus status = null;
        for (int i = 0; i < 400 && (status == null || !status.isTaskEnd()); i++) {
            Thread.sleep(25);
            status = IDataWorkTaskManager.getInstance().getTaskStatus(key);
        }
        assertTrue(status.isTaskEnd());
        assertFalse(status.isWithError(), status.getStatusMessage());
    }

    private static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement st = Host.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    row.append(i > 1 ? " " : "").append(value instanceof BigDecimal
                            ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void planRunDerivesAllocatesAndSummarisesMarch() throws Exception {
        // AR01 shares quantity too, which HQ's March expense row leaves empty: it moves as zero beside the amount.
        try (Statement st = Host.connection().createStatement()) {
            st.executeUpdate("INSERT INTO t_pa_allocationrule_sharemeasure (fpkid, fid, fbasedataid) VALUES (140015, 140001, 100702)");
            st.executeUpdate("UPDATE t_pa_profitmodel SET fquantity = NULL WHERE fid = 110003");
        }
        run(100801L, 202603L, 170001L);

        // Summary rows: derivation (table, relationship, custom), half of C001 revenue sent, expense allocated; ytd.
        assertEquals(List.of(
                "EAST 6001 C001 1250 12.5 1250", "EAST 6601 C001 400 0 400", "EAST 6601 C002 300 0 300",
                "HQ 6001 C000 0 0 0", "HQ 6001 C001 2500 25 6500", "HQ 6051 C000 0 0 0", "HQ 6051 C001 480 0 480",
                "HQ 6051 C002 320 0 320", "HQ 6401 C000 0 0 0", "HQ 6401 C002 2000 0 2000", "HQ 6601 C000 0 0 2100",
                "WEST 6001 C001 1250 12.5 1250", "WEST 6601 C001 300 0 300", "WEST 6601 C002 300 0 300"),
                query("SELECT o.fnumber, a.fnumber, c.fnumber, s.famount, s.fquantity, s.famount_ytd FROM t_pa_profitmodel s"
                        + " JOIN t_bos_org o ON o.fid = s.forg JOIN t_bd_account a ON a.fid = s.faccount"
                        + " JOIN t_bd_customer c ON c.fid = s.fcustomer WHERE s.fperiod = 202603"
                        + " ORDER BY o.fnumber, a.fnumber, c.fnumber"));
        // Every summary row gets a 16-character hash of its dimensions but the period: one hash per org, account and customer.
        assertEquals(List.of("17 14 14"), query("SELECT COUNT(*), COUNT(DISTINCT fdimhash), COUNT(DISTINCT CONCAT(forg, '/', faccount, '/', fcustomer))"
                + " FROM t_pa_profitmodel WHERE REGEXP_LIKE(fdimhash, '^[0-9a-f]{16}$')"));
        // New detail rows by data status: allocated, allocation offset, derived, derivation offset.
        assertEquals(List.of("1 6 3700", "2 2 -3700", "3 4 7800", "4 3 -7800"),
                query("SELECT fdatastatus, COUNT(*), SUM(famount) FROM t_pa_profitmodel_detail WHERE fdel = -1"
                        + " GROUP BY fdatastatus ORDER BY fdatastatus"));
        // Every detail (offsets too) is used by a summary row of the same dimensions (and hash, for the new ones) ...
        assertEquals(List.of("0"), query("SELECT COUNT(*) FROM t_pa_profitmodel_detail d LEFT JOIN t_pa_profitmodel s"
                + " ON s.fid = d.fsummaryid WHERE d.foperationstatus <> 1 OR s.fid IS NULL OR s.forg <> d.forg"
                + " OR s.fperiod <> d.fperiod OR s.faccount <> d.faccount OR s.fcustomer <> d.fcustomer"
                + " OR d.fdel = -1 AND s.fdimhash <> d.fdimhash"));
        // ... and every summary row holds the sum of its details.
        assertEquals(List.of("0"), query("SELECT COUNT(*) FROM t_pa_profitmodel s WHERE s.famount <> (SELECT"
                + " COALESCE(SUM(d.famount), 0) FROM t_pa_profitmodel_detail d WHERE d.fsummaryid = s.fid) OR s.fquantity <>"
                + " (SELECT COALESCE(SUM(d.fquantity), 0) FROM t_pa_profitmodel_detail d WHERE d.fsummaryid = s.fid)"));
    }
}
