/*
 * Writes and reads pa execution logs with plain SQL on the fias route. The gen*Id methods must run
 * first, because the create* methods insert each DTO's existing id and return those ids. The
 * update methods then set a status together with a start or end time, and getExecutionLogCondition
 * reads a log's org, period and range back. Every statement goes through insert or update, which
 * build the column list from field names with an f prefix.
 */
package kd.fi.pa.helper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.RuleExecutionLogDTO;

/**
 * Writes the execution log (with its result entry), the rule execution logs and the adjust execution logs
 * by parameterised SQL on their tables (t_ + entity, f + field).
 */
public class PALogHelper {

    private static final DBRoute ROUTE = DBRoute.of("fias");
    /**
     * Table names are t_ plus the entity number, and the result entries have their own table.
     */
    private static final String LOG_TABLE = "t_" + PACommonConstans.EXECUTION_LOG;
    private static final String RESULT_TABLE = LOG_TABLE + "_result_entry";
    private static final String RULE_LOG_TABLE = "t_" + PACommonConstans.RULE_EXECUTION_LOG;
    private static final String AD_LOG_TABLE = "t_" + PACommonConstans.AD_EXECUTION_LOG;

    /**
     * Ids come from DB.genLongId for the log table; no create method generates them.
     */
    public static void genExecutionLogId(Collection<ExecutionLogDTO> logs) {
        logs.forEach(log -> log.setId(DB.genLongId(LOG_TABLE)));
    }

    public static void genExecutionRuleLogId(Collection<RuleExecutionLogDTO> logs) {
        logs.forEach(log -> log.setId(DB.genLongId(RULE_LOG_TABLE)));
    }

    public static void genExecutionAdjustLogId(Collection<AdExecutionLogDTO> logs) {
        logs.forEach(log -> log.setId(DB.genLongId(AD_LOG_TABLE)));
    }

    /**
     * Answers the ids written, null when nothing was written.
     */
    public static Object[] createExecutionLog(Collection<ExecutionLogDTO> logs) {
        List<Object[]> params = new ArrayList<>(logs.size());
        for (ExecutionLogDTO log : logs) {
            // This value order must match the field array passed to insert. A missing mode is
            // stored as null, a missing status as NEW's code, and dates as Timestamps.
            params.add(new Object[] {log.getId(), log.getAnalysisSystem(), log.getAnalysisModel(), log.getOrgField(),
                log.getStartPeriod(), log.getItemClassTypeField(), ts(log.getRangeStartDate()), ts(log.getRangeEndDate()),
                log.getExecutionMode() == null ? null : log.getExecutionMode().getCode(), log.getExecutionType(),
                statusCode(log.getExecutionStatus()), ts(log.getExecutionTime()), log.getDetailTime()});
        }
        return insert(LOG_TABLE, new String[] {"id", "analysissystem", "analysismodel", "org", "startperiod",
            "itemclasstype", "range_startdate", "range_enddate", "executionmode", "executiontype", "executionstatus",
            "executiontime", "detailtime"}, params);
    }

    public static Object[] createRuleExecutionLog(Collection<RuleExecutionLogDTO> logs) {
        List<Object[]> params = new ArrayList<>(logs.size());
        for (RuleExecutionLogDTO log : logs) {
            params.add(new Object[] {log.getId(), log.getExecuteLogId(), log.getStepName(), log.getRuleType(),
                log.getRuleId(), log.getBusinessRuleId(), log.isSummary(), log.getSendRate(), statusCode(log.getStatus()),
                ts(log.getExecuteTime()), log.getDetailTime()});
        }
        return insert(RULE_LOG_TABLE, new String[] {"id", "executionlog", "stepname", "ruletype", "ruleid",
            "businessrule", "issummary", "sendrate", "status", "executetime", "detailtime"}, params);
    }

    public static Object[] createAdjustExecutionLog(Collection<AdExecutionLogDTO> logs) {
        List<Object[]> params = new ArrayList<>(logs.size());
        for (AdExecutionLogDTO log : logs) {
            // endtime is stored as epoch milliseconds, while executetime is stored as a Timestamp.
            params.add(new Object[] {log.getId(), log.getExecuteLogId(), log.getAdjustPk(), statusCode(log.getStatus()),
                ts(log.getExecuteTime()), log.getDetailTime(), log.getEndTime() == null ? null : log.getEndTime().getTime(),
                log.getMessage()});
        }
        return insert(AD_LOG_TABLE, new String[] {"id", "executionlog", "adjustbill", "status", "executetime",
            "detailtime", "endtime", "message"}, params);
    }

    /**
     * One result row per call: the log's org and period and whether the run succeeded.
     */
    public static void createResultEntry(ExecutionLogDTO log, boolean success) {
        List<Object[]> params = new ArrayList<>(1);
        // Each call adds a new row with seq 1, so repeated calls for one log add more rows rather
        // than replacing the first.
        params.add(new Object[] {DB.genLongId(RESULT_TABLE), log.getId(), 1, log.getOrgField(), log.getStartPeriod(),
            success, new Timestamp(System.currentTimeMillis())});
        insert(RESULT_TABLE, new String[] {"entryid", "id", "seq", "resultorg", "resultperiod", "resultsuccess",
            "resulttime"}, params);
    }

    /**
     * PROCESSING records the start time, any other status the end time.
     */
    public static void updateExecuteLogStatus(Long logId, String status) {
        // PROCESSING passes the current time to the three-argument overload as the start time.
        if (PASyncLogStatusEnum.PROCESSING.getCodeString().equals(status)) {
            updateExecuteLogStatus(logId, status, System.currentTimeMillis());
        } else {
            update(LOG_TABLE, logId, new String[] {"executionstatus", "endtime"}, status, System.currentTimeMillis());
        }
    }

    public static void updateExecuteLogStatus(Long logId, String status, long startTime) {
        update(LOG_TABLE, logId, new String[] {"executionstatus", "starttime"}, status, startTime);
    }

    /**
     * Used when a run ends with a message, so it also records the end time.
     */
    public static void updateExecuteLogStatus(Long logId, String status, String message, String detail) {
        update(LOG_TABLE, logId, new String[] {"executionstatus", "message", "detail", "endtime"}, status, message,
            detail, System.currentTimeMillis());
    }

    public static void updateExecuteRuleLogStatus(Long ruleLogId, String status) {
        update(RULE_LOG_TABLE, ruleLogId, new String[] {"status", "endtime"}, status, System.currentTimeMillis());
    }

    public static void updateExecuteRuleLogStatus(Long ruleLogId, String status, long startTime) {
        update(RULE_LOG_TABLE, ruleLogId, new String[] {"status", "starttime"}, status, startTime);
    }

    /**
     * PROCESSING records the start time, any other status the end time.
     */
    public static void updateAdjustExecuteLogStatus(Long adjustLogId, String status) {
        // For example, PROCESSING sets fstarttime, while any other status sets fendtime to the
        // current time.
        boolean start = PASyncLogStatusEnum.PROCESSING.getCodeString().equals(status);
        update(AD_LOG_TABLE, adjustLogId, new String[] {"status", start ? "starttime" : "endtime"}, status,
            System.currentTimeMillis());
    }

    /**
     * The condition of a log: org (0 when none), start period (null when none) and the date range.
     */
    public static BusinessExecutionParamDTO getExecutionLogCondition(Long logId) {
        DynamicObject log = QueryServiceHelper.queryOne(PACommonConstans.EXECUTION_LOG,
            "org,startperiod,range_startdate,range_enddate", new QFilter[] {new QFilter("id", "=", logId)});
        // A missing log gives org 0 and nulls rather than an error.
        if (log == null) {
            return new BusinessExecutionParamDTO(0L, null, null, null);
        }
        Object org = log.get("org");
        Object period = log.get("startperiod");
        // A stored period of 0 is returned as null, the same as no period.
        return new BusinessExecutionParamDTO(org == null ? 0L : ((Number) org).longValue(),
            period == null || ((Number) period).longValue() == 0L ? null : ((Number) period).longValue(),
            log.getDate("range_startdate"), log.getDate("range_enddate"));
    }

    /**
     * With no rows it runs no SQL and returns null. Otherwise it runs one batch statement, such as
     * insert into t (fid, fx) values (?, ?), and returns each row's first value, the id, in input
     * order.
     */
    private static Object[] insert(String table, String[] fields, List<Object[]> params) {
        if (params.isEmpty()) {
            return null;
        }
        StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (");
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            sql.append(i > 0 ? ", f" : "f").append(fields[i]);
            values.append(i > 0 ? ", ?" : "?");
        }
        sql.append(") values (").append(values).append(')');
        DB.executeBatch(ROUTE, sql.toString(), params);
        return params.stream().map(p -> p[0]).toArray();
    }

    /**
     * One value per field, in the same order, is expected; the id is bound last for where fid = ?.
     */
    private static void update(String table, Long id, String[] fields, Object... values) {
        StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
        Object[] params = new Object[values.length + 1];
        for (int i = 0; i < fields.length; i++) {
            sql.append(i > 0 ? ", f" : "f").append(fields[i]).append(" = ?");
            params[i] = values[i];
        }
        params[values.length] = id;
        DB.execute(ROUTE, sql.append(" where fid = ?").toString(), params);
    }

    /**
     * A null status is written as NEW's code string.
     */
    private static String statusCode(PASyncLogStatusEnum status) {
        return (status == null ? PASyncLogStatusEnum.NEW : status).getCodeString();
    }

    /**
     * Null dates stay null; other dates keep their millisecond time.
     */
    private static Timestamp ts(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }
}
