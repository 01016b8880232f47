/*
 * Drives the task-based engine service, whose work calls return a task key. Each test reads the
 * task statistics, log tables and model data only once the task ends. awaitEnd polls the task
 * manager by key every 20 ms for up to 30 seconds. The cases cover an adjust bill, the three
 * write-off types run in sequence, a run refused under a held model lock, and a rule whose first
 * stage fails so that the second never starts.
 */
package kd.fi.pa.engine.service;

import static kd.fi.pa.engine.service.EngineTestSupport.HQ;
import static kd.fi.pa.engine.service.EngineTestSupport.MARCH;
import static kd.fi.pa.engine.service.EngineTestSupport.MODEL;
import static kd.fi.pa.engine.service.EngineTestSupport.SYSTEM;
import static kd.fi.pa.engine.service.EngineTestSupport.adjustLog;
import static kd.fi.pa.engine.service.EngineTestSupport.exec;
import static kd.fi.pa.engine.service.EngineTestSupport.holdModelLock;
import static kd.fi.pa.engine.service.EngineTestSupport.ruleLog;
import static kd.fi.pa.engine.service.EngineTestSupport.rows;
import static kd.fi.pa.engine.service.EngineTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.engine.task.IDataWorkTaskManager;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.helper.DLockHelper;

class TaskExecuteEngineServiceTest {

    /**
     * Passed as the task instance to every work call in this class.
     */
    private static final TaskInst NO_TASK_INST = new TaskInst(false, 1L);

    private final TaskExecuteEngineService service = EngineServiceFactory.getTaskExecuteEngineService();

    @BeforeEach
    void start() {
        Host.start();
        Host.runScript("sample-data.sql");
    }

    /**
     * Polls the task's status by key, as the form's progress bar does, until it ends.
     */
    private static IDataSimpleWorkTaskStatisticStatus awaitEnd(String taskKey) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000L;
        IDataSimpleWorkTaskStatisticStatus status = IDataWorkTaskManager.getInstance().getTaskStatus(taskKey);
        while (!status.isTaskEnd()) {
            // Fails the test instead of looping forever when a task never reports its end.
            assertTrue(System.currentTimeMillis() < deadline, "task " + taskKey + " did not end");
            // The status is fetched anew on each pass rather than reused, so a change in the task
            // is seen.
            Thread.sleep(20L);
            status = IDataWorkTaskManager.getInstance().getTaskStatus(taskKey);
        }
        return status;
    }

    private static List<List<Object>> logAndResult(ExecutionLogDTO log) {
        // The left join keeps the log row even when there is no result entry, and fresultsuccess
        // is then null. fstarttime > 0 yields a boolean, so tests compare true or false instead of
        // timestamps.
        return rows("select l.fexecutionstatus, l.fstarttime > 0, r.fresultsuccess from t_pa_executionlog l"
                + " left join t_pa_executionlog_result_entry r on r.fid = l.fid where l.fid = ?", log.getId());
    }

    @Test
    void adjustModeAppliesEachBillUnderItsAdjustLog() throws Exception {
        ExecutionLogDTO log = adjustLog(List.of(180001L));
        IDataSimpleWorkTaskStatisticStatus status = awaitEnd(service.work(List.of(log), NO_TASK_INST));

        // One of one processed. The record counters read 1,1,0,0 here and 1,0,0,1 when a stage
        // fails, as in the last test.
        assertArrayEquals(new int[] {1, 1}, status.getTaskStatisticsPoints());
        assertArrayEquals(new long[] {1, 1, 0, 0}, status.getTaskProcRecStatistics());
        // Bill 180001 moves 110005's amount to 5200; the failed-stage test shows its untouched
        // value of 5000.
        assertEquals("5200", value("select famount from t_pa_profitmodel where fid = 110005"));
        // The adjust bill itself ends at status 2.
        assertEquals("2", value("select fadjuststatus from t_pa_dataadjust where fid = 180001"));
        // One per-bill row, tied to the run's log, with status 2 and both its start and end times
        // set.
        assertEquals(List.of(List.of(180001L, "2", true, true)),
                rows("select fadjustbill, fstatus, fstarttime > 0, fendtime > 0 from t_pa_adexecutionlog where fexecutionlog = ?", log.getId()));
        assertEquals(List.of(List.of("2", true, true)), logAndResult(log));
    }

    @Test
    void writeOffModeWritesOffCancelsAndWritesOffTheOrgPeriod() throws Exception {
        // Type 1 marks the listed summaries as written off. Type 2 then clears the mark on the ids
        // it lists, leaving only 110005.
        writeOff('1', List.of(110003L, 110005L));
        assertEquals(List.of(List.of(110003L), List.of(110005L)), writtenOff());
        writeOff('2', List.of(110003L));
        assertEquals(List.of(List.of(110005L)), writtenOff());
        // Type 0: every HQ March summary row; other orgs and periods stay.
        writeOff('0', List.of());
        // Type 0 needs no ids. It marks 110003 again along with 110006 and 110007, and rows of
        // other orgs and periods stay unmarked.
        assertEquals(List.of(List.of(110003L), List.of(110005L), List.of(110006L), List.of(110007L)), writtenOff());
    }

    private void writeOff(char type, List<Long> summaryIds) throws Exception {
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisSystem(SYSTEM);
        log.setAnalysisModel(MODEL);
        log.setOrgField(HQ);
        log.setStartPeriod(MARCH);
        log.setExecutionMode(ExecutionModeEnum.writeOff);
        log.setExecutionType("1");
        log.setExecutionStatus(PASyncLogStatusEnum.NEW);
        log.setExecutionTime(new Date());
        // The key is DLockHelper's model-org-period lock key, built from the same ids the log
        // carries.
        log.setKey(DLockHelper.getMOPLockKey(MODEL, HQ, MARCH));
        log.setBusinessIdList(summaryIds);
        log.setWriteOffType(type);
        // Uses the single-log overload of work, where the other tests pass a list.
        awaitEnd(service.work(log, NO_TASK_INST));
        // Each write-off run must end with status 2, a start time and a successful result entry
        // before the next type runs.
        assertEquals(List.of(List.of("2", true, true)), logAndResult(log));
    }

    private static List<List<Object>> writtenOff() {
        return rows("select fid from t_pa_profitmodel where foffstatus = 1 order by fid");
    }

    @Test
    void runIsRefusedWhileTheModelLockIsHeld() throws Exception {
        holdModelLock();
        ExecutionLogDTO log = ruleLog(160001L);
        // Unlike the synchronous service, the task still ends normally; the refusal is recorded on
        // the log instead of thrown.
        awaitEnd(service.work(List.of(log), NO_TASK_INST));

        // Status 3 and a start time are set, but the result entry does not report success.
        assertEquals(List.of(List.of("3", true, false)), logAndResult(log));
        // The log message is BusinessTaskResult's error text.
        assertEquals(BusinessTaskResult.getErrorMsg(), value("select fmessage from t_pa_executionlog where fid = ?", log.getId()));
        // The rule's log row exists but stays at status 0, because the rule never started.
        assertEquals(List.of(List.of("0")), rows("select fstatus from t_pa_ruleexecutionlog where fexecutionlog = ?", log.getId()));
        // The sender keeps 1200, so nothing was allocated.
        assertEquals("1200", value("select famount from t_pa_profitmodel where fid = 110003"));
    }

    @Test
    void failedStepStopsTheRunAndEachLogTakesTheStatusOfItsLastStage() throws Exception {
        // BR02 derives (now failing: no mapping entity) then allocates.
        exec("update t_pa_derivationrule set fmappingentity = 'bd_nomap' where fid = 150001");
        ExecutionLogDTO log = ruleLog(160002L);
        IDataSimpleWorkTaskStatisticStatus status = awaitEnd(service.work(List.of(log), NO_TASK_INST));

        // The record counters read 1,0,0,1, against 1,1,0,0 for the successful adjust run.
        assertArrayEquals(new long[] {1, 0, 0, 1}, status.getTaskProcRecStatistics());
        // Stage A ran and ended at status 3 with both times set. Stage B kept status 0 with
        // neither time, so the failure stopped the run before it.
        assertEquals(List.of(List.of("A", "3", true, true), List.of("B", "0", false, false)),
                rows("select fruletype, fstatus, fstarttime > 0, fendtime > 0 from t_pa_ruleexecutionlog where fexecutionlog = ? order by fid", log.getId()));
        assertEquals(List.of(List.of("3", true, false)), logAndResult(log));
        // 110005 keeps its sample amount of 5000.
        assertEquals("5000", value("select famount from t_pa_profitmodel where fid = 110005"));
    }
}
