/*
 * Runs the synchronous execute engine on the sample data and checks the rows it writes. One test
 * runs an allocation rule and checks the offset and share details and the summaries afterwards.
 * Another runs a derivation rule and then a write-off in the caller's thread. The last shows that
 * a held model lock stops the run before any data changes, leaving status 3 on the log.
 */
package kd.fi.pa.engine.service;

import static kd.fi.pa.engine.service.EngineTestSupport.adjustLog;
import static kd.fi.pa.engine.service.EngineTestSupport.exec;
import static kd.fi.pa.engine.service.EngineTestSupport.holdModelLock;
import static kd.fi.pa.engine.service.EngineTestSupport.ruleLog;
import static kd.fi.pa.engine.service.EngineTestSupport.rows;
import static kd.fi.pa.engine.service.EngineTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.enums.ExecutionModeEnum;

class ExecuteEngineServiceTest {

    @BeforeEach
    void start() {
        Host.start();
        Host.runScript("sample-data.sql");
    }

    @Test
    void allocationSavesOffsetAndShareRowsAndMovesTheSummaries() {
        // Four 25% shares of this amount round at 8 places, so the last receiver's share differs.
        exec("update t_pa_profitmodel set famount = 1000.00000001 where fid = 110003");
        // East's C002 row of February: its new March row's year-to-date starts from it.
        exec("insert into t_pa_profitmodel (fid, forg, fperiod, faccount, fcustomer, famount, fquantity, famount_ytd, fcollectstatus)"
                + " values (110009, 100002, 202602, 100304, 100402, 8, 0, 8, 1)");
        // AR01 shares quantity too, which the sender row leaves empty: it moves as zero beside the amount.
        exec("insert into t_pa_allocationrule_sharemeasure (fpkid, fid, fbasedataid) values (140015, 140001, 100702)");
        // Clearing the sender's quantity means the expected detail quantity of 0 must come from
        // the engine, not from the data.
        exec("update t_pa_profitmodel set fquantity = null where fid = 110003");
        ExecutionLogDTO log = ruleLog(160001L);
        EngineServiceFactory.getExecuteEngineService().work(log);

        // Details for sender 110003 are one offset row (datastatus 2) holding the negated amount
        // at the sender's org and customer, then four share rows (datastatus 1). 1000.00000001 / 4
        // = 250.0000000025, which rounds to 250 for the first three shares. The last share takes
        // 1000.00000001 − 750 = 250.00000001.
        assertEquals(List.of(
                List.of(2L, 100001L, 100403L, "-1000.00000001"),
                List.of(1L, 100002L, 100401L, "250"), List.of(1L, 100002L, 100402L, "250"),
                List.of(1L, 100003L, 100401L, "250"), List.of(1L, 100003L, 100402L, "250.00000001")),
                rows("select fdatastatus, forg, fcustomer, famount from t_pa_profitmodel_detail"
                        + " where fexeclogid = ? and fexecparentbillid = 110003 and foperationstatus = 1 order by fid", log.getId()));
        // The sender's summary amount drops to 0. East's C002 year-to-date is its earlier 8 plus
        // this run's 250, giving 258.
        assertEquals(List.of(
                List.of(100001L, 100403L, "0", "2299.99999999"),
                List.of(100002L, 100401L, "350", "350"), List.of(100002L, 100402L, "250", "258"),
                List.of(100003L, 100401L, "250", "250"), List.of(100003L, 100402L, "250.00000001", "250.00000001")),
                rows("select forg, fcustomer, famount, famount_ytd from t_pa_profitmodel"
                        + " where fperiod = 202603 and faccount = 100304 order by forg, fcustomer"));
        // One distinct value, 0, across all details of the run, because the empty sender quantity
        // is moved as zero.
        assertEquals(List.of(List.of("0")), rows("select distinct fquantity from t_pa_profitmodel_detail where fexeclogid = ?", log.getId()));
        // Status "2" is expected after an error-free run; the lock test below expects "3".
        assertEquals("2", value("select fexecutionstatus from t_pa_executionlog where fid = ?", log.getId()));
    }

    @Test
    void derivationStepAndWriteOffRunInTheCallersThread() {
        // BR04: custom derivation of HQ 6051 (800) to C001 60% / C002 40%, then summarised.
        EngineServiceFactory.getExecuteEngineService().work(ruleLog(160004L));
        // 800 × 60% = 480 and 800 × 40% = 320. The source row, first by fid, is left at 0 after
        // derivation and summary.
        assertEquals(List.of(List.of(100403L, "0"), List.of(100401L, "480"), List.of(100402L, "320")),
                rows("select fcustomer, famount from t_pa_profitmodel where fperiod = 202603 and faccount = 100303 order by fid"));

        ExecutionLogDTO log = adjustLog(List.of(110005L));
        // The adjust log is reused as a write-off log. Type '1' writes off only the summary ids
        // listed, here 110005.
        log.setExecutionMode(ExecutionModeEnum.writeOff);
        log.setWriteOffType('1');
        EngineServiceFactory.getExecuteEngineService().work(log);
        // Only 110005 ends up with foffstatus 1, so the rows BR04 just summarised stay unmarked.
        assertEquals(List.of(List.of(110005L)), rows("select fid from t_pa_profitmodel where foffstatus = 1"));
    }

    @Test
    void runIsRefusedWhileTheModelLockIsHeld() {
        // Held for the whole test, so the engine run below finds the model lock taken.
        holdModelLock();
        ExecutionLogDTO log = ruleLog(160001L);
        // The synchronous service throws KDBizException instead of returning.
        assertThrows(KDBizException.class, () -> EngineServiceFactory.getExecuteEngineService().work(log));

        // The log is still stored, with status 3 and the message "model query data".
        assertEquals(List.of(List.of("3", "model query data")),
                rows("select fexecutionstatus, fmessage from t_pa_executionlog where fid = ?", log.getId()));
        // The sender keeps its sample amount of 1200, so nothing was allocated.
        assertEquals("1200", value("select famount from t_pa_profitmodel where fid = 110003"));
    }
}
