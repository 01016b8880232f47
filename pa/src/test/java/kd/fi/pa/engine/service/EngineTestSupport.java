/*
 * Helpers the engine tests share. They build execution logs for one fixed system, model,
 * organisation and period, take the model's distributed lock, and run plain SQL on the host's
 * connection. ruleLog goes through PAExecutorHelper and keeps the first log that helper returns,
 * while adjustLog fills a DTO field by field. Checked SQL failures become IllegalStateException,
 * so a test fails with the cause attached.
 */
package kd.fi.pa.engine.service;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.host.Host;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.helper.DLockHelper;
import kd.fi.pa.helper.PAExecutorHelper;

/**
 * Sample-data runs for the engine tests: logs built as the form builds them, SQL reads and writes.
 */
public final class EngineTestSupport {

    /**
     * Fixed ids from the sample data; every log built here targets these.
     */
    public static final long SYSTEM = 100501L, MODEL = 100801L, HQ = 100001L, MARCH = 202603L;

    private EngineTestSupport() {
    }

    /**
     * The execute-mode log of one business rule for HQ, March (PAExecutorHelper, as the form's run).
     */
    public static ExecutionLogDTO ruleLog(long businessRuleId) {
        Map<String, Object> param = new HashMap<>();
        param.put("systemId", SYSTEM);
        param.put("modelId", MODEL);
        param.put("orgIds", List.of(HQ));
        param.put("startPeriodId", MARCH);
        param.put("businessRuleId", businessRuleId);
        // Only the first log of the helper's result is kept.
        return PAExecutorHelper.processRuleExecute(param).get(0);
    }

    /**
     * The adjust-mode log the form builds for HQ's pending bills (PARuleExecuteFormPlugin.buildDtoByAdjustType).
     */
    public static ExecutionLogDTO adjustLog(List<Long> billIds) {
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setBusinessIdList(billIds);
        dto.setAnalysisSystem(SYSTEM);
        dto.setAnalysisModel(MODEL);
        dto.setOrgField(HQ);
        dto.setExecutionMode(ExecutionModeEnum.adjust);
        dto.setItemClassTypeField("bd_period");
        dto.setStartPeriod(MARCH);
        dto.setExecutionTime(new Date());
        dto.setDetailTime(System.currentTimeMillis());
        dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
        dto.setExecutionType("1");
        return dto;
    }

    /**
     * Takes M01's model lock (as a clean or reset of the model's data holds it).
     */
    public static void holdModelLock() {
        // tryLock(0) does not wait, so if the key is already held the helper fails at once instead
        // of blocking the test. The lock is never released here, so it stays held for the rest of
        // the test.
        if (!DLock.create(DLockHelper.getMLockKey(PACommonConstans.buildDetailEntityName("pa_profitmodel")), "clean").tryLock(0)) {
            throw new IllegalStateException("model lock taken");
        }
    }

    /**
     * Rows as value lists; decimals as plain text without trailing zeros.
     */
    public static List<List<Object>> rows(String sql, Object... params) {
        try (PreparedStatement ps = Host.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds the first placeholder.
                ps.setObject(i + 1, params[i]);
            }
            List<List<Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        // Stripping zeros lets tests compare amounts as strings whatever the
                        // column scale. For example, 250.00000000 becomes "250", and toPlainString
                        // keeps it from turning into 2.5E+2.
                        row.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object value(String sql, Object... params) {
        List<List<Object>> rows = rows(sql, params);
        // Returns the first column of the first row. It gives null both when the query returns no
        // rows and when that cell holds SQL NULL.
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    public static void exec(String sql) {
        try (PreparedStatement ps = Host.connection().prepareStatement(sql)) {
            // Runs with no bound parameters, and the update count is ignored.
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
