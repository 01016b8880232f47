/*
 * Checks that the service's clean and rollback act only on rows added under one execution log's
 * org and either its period or its date range. Setup loads the sample data and then adds increment
 * rows (fdel -1, ids from 900000 up) to the two period tables and the daily table. The config
 * helper builds execution logs the same way a rule run builds them, stores them, and points the
 * log config at the first one. The rows helper reduces a table to the count of sample rows with
 * del 0 plus one id=del entry per added row. That lets each assertion show both that the sample
 * data is untouched and which increment rows were reset or deleted.
 */
package kd.fi.pa.enginealgox.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.enginealgox.model.business.CommonBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PALogHelper;

class CommonAlgoXServiceTest {

    /**
     * Runs before each test, so every expectation below starts from the script's rows plus the
     * increment rows added here.
     */
    @BeforeEach
    void start() throws Exception {
        Host.start();
        Host.runScript("sample-data.sql");
        // Increment rows (del -1): HQ March, HQ February, EAST March in both M01 tables; M02 HQ 03-31 and 04-01 00:00 (the end of a range to 04-01 is exclusive).
        for (String table : new String[] {"t_pa_profitmodel", "t_pa_profitmodel_detail"}) {
            // The same ids go into both period tables, so one list of expected ids serves both.
            exec("INSERT INTO " + table + " (fid, forg, fperiod, faccount, famount, fdel) VALUES"
                    + " (900001, 100001, 202603, 100304, 1, -1), (900002, 100001, 202602, 100304, 1, -1),"
                    + " (900003, 100002, 202603, 100304, 1, -1)");
        }
        exec("INSERT INTO t_pa_dailymodel (fid, forg, fbizdate, faccount, famount, fdel) VALUES"
                + " (900011, 100001, '2026-03-31 00:00:00', 100304, 1, -1), (900012, 100001, '2026-04-01 00:00:00', 100304, 1, -1)");
    }

    private static void exec(String sql) throws Exception {
        try (Statement st = Host.connection().createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * The number of sample rows (all del 0), then id=del of the added rows.
     */
    private static List<String> rows(String table) throws Exception {
        List<String> rows = new ArrayList<>();
        // The tag in column 1 sorts the sample count first, then the added rows by id, e.g.
        // "sample 8", "900001=0", "900002=-1".
        try (Statement st = Host.connection().createStatement();
                ResultSet rs = st.executeQuery("SELECT 0, COUNT(*), 0 FROM " + table + " WHERE fid < 900000 AND fdel = 0"
                        + " UNION ALL SELECT 1, fid, fdel FROM " + table + " WHERE fid >= 900000 ORDER BY 1, 2")) {
            while (rs.next()) {
                // A tag of 0 marks the count row; any other tag marks an added row, printed as
                // id=del.
                rows.add(rs.getInt(1) == 0 ? "sample " + rs.getLong(2) : rs.getLong(2) + "=" + rs.getLong(3));
            }
        }
        return rows;
    }

    /**
     * The configs the sequence group builds for a logged run of HQ (a period, or a date range ending the day after).
     */
    private static ConfigDTOManager config(long modelId, Long periodId, long ruleId, Timestamp from, Timestamp to) {
        // Capacity 8 holds the seven keys without a resize.
        Map<String, Object> param = new HashMap<>(8);
        param.put("systemId", 100501L);
        param.put("modelId", modelId);
        // Only HQ (100001) is run, which is why rows of other orgs must stay untouched.
        param.put("orgIds", Set.of(100001L));
        // A run has either a date range or a start period; the unused one is passed as null.
        param.put("rangeStartDate", from);
        param.put("rangeEndDate", to);
        param.put("startPeriodId", periodId);
        param.put("businessRuleId", ruleId);
        // Ids are assigned before the logs are stored and before getId is read below.
        List<ExecutionLogDTO> logs = PAExecutorHelper.processRuleExecute(param);
        PALogHelper.genExecutionLogId(logs);
        PALogHelper.createExecutionLog(logs);
        // The first log's id becomes the log config, so an empty log list would make get(0) throw.
        return new ConfigDTOManager().putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(modelId))
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logs.get(0).getId()));
    }

    private static ConfigDTOManager hqMarch() {
        // Model 100801, March and rule 160001, with no date range.
        return config(100801L, 202603L, 160001L, null, null);
    }

    private static void assertOnlyHqMarchReset() throws Exception {
        // The sample count stays 8, only 900001 (HQ in March) goes from -1 to 0, and the February
        // and EAST rows keep -1.
        assertEquals(List.of("sample 8", "900001=0", "900002=-1", "900003=-1"), rows("t_pa_profitmodel"));
        assertEquals(List.of("sample 9", "900001=0", "900002=-1", "900003=-1"), rows("t_pa_profitmodel_detail"));
    }

    @Test
    void cleanResetsDelOfTheLogsOrgAndPeriodOnly() throws Exception {
        new CommonAlgoXService().clean(hqMarch());
        assertOnlyHqMarchReset();
    }

    @Test
    void cleanJobResetsDelOfTheLogsOrgAndPeriodOnly() throws Exception {
        // The same clean, reached through a business DTO built on the same configs, must give the
        // same result.
        new CommonAlgoXService().clean(new CommonBusinessDTO(hqMarch()));
        assertOnlyHqMarchReset();
    }

    @Test
    void rollbackDeletesTheLogsIncrementRowsOnly() throws Exception {
        new CommonAlgoXService().rollback(hqMarch());

        // 900001 no longer appears, so rollback deletes it instead of resetting it, while the
        // other two increment rows remain.
        assertEquals(List.of("sample 8", "900002=-1", "900003=-1"), rows("t_pa_profitmodel"));
        assertEquals(List.of("sample 9", "900002=-1", "900003=-1"), rows("t_pa_profitmodel_detail"));
    }

    @Test
    void resetByDateRangeTakesTheRangeOfTheLog() throws Exception {
        // Model 100802 has no period, so the log carries a range from the first of March up to the
        // first of April.
        new CommonAlgoXService().clean(config(100802L, null, 160005L, Timestamp.valueOf("2026-03-01 00:00:00"),
                Timestamp.valueOf("2026-04-01 00:00:00")));

        // 900011 falls inside the range and is reset, while 900012 lies exactly on the exclusive
        // end and keeps -1.
        assertEquals(List.of("sample 4", "900011=0", "900012=-1"), rows("t_pa_dailymodel"));
    }
}
