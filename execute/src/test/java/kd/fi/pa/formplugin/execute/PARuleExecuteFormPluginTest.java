/*
 * Drives the rule-execution form through its host as a user would, and checks both what the form
 * shows and what a run writes to the tables. Each test starts the host and reloads the sample
 * data. Forms are opened through open, which passes the opener's parameters. A click on
 * apportionment_execute runs the form's checks, then either raises confirms or tips, or submits a
 * run whose task key is kept in the page cache under syncTaskId. tickUntilStopped then polls the
 * progress bar until the run ends. A null syncTaskId after a refused click shows that nothing was
 * submitted.
 */
package kd.fi.pa.formplugin.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.mservice.TaskInstMService;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.task.IDataWorkTaskManager;
import kd.fi.pa.helper.DLockHelper;
import kd.fi.pa.helper.PAExecutorHelper;

class PARuleExecuteFormPluginTest {

    /**
     * Ids of rows loaded by the sample script: one analysis system, two models and three orgs.
     */
    private static final long SYSTEM = 100501L, M01 = 100801L, M02 = 100802L, HQ = 100001L, EAST = 100002L, NORTH = 100004L;
    /**
     * Period ids, plus BR01 as a business rule and PL01 as a business plan.
     */
    private static final long JAN = 202601L, FEB = 202602L, MAR = 202603L, BR01 = 160001L, PL01 = 170001L;
    private static final String BAR = "progressbarap", INFO = "executioninfo";

    @BeforeEach
    void start() {
        Host.start();
        Host.runScript("sample-data.sql");
    }

    /**
     * A HashMap is used because it keeps null values, which Map.of would reject. This lets a test
     * open the form without a model, org, plan or rule.
     */
    private static FormView open(Long model, Object org, Long plan, Long rule) {
        Map<String, Object> params = new HashMap<>();
        params.put("analysis_system", SYSTEM);
        params.put("analysis_model", model);
        params.put("org_field", org);
        params.put("business_plan", plan);
        params.put("business_rule", rule);
        return FormHost.open("pa_businessexecute", params);
    }

    /**
     * The form opened for HQ and BR01 on M01 with the given period.
     */
    private static FormView hqRule(long period) {
        FormView view = open(M01, HQ, null, BR01);
        view.getModel().setValue("startperiod", period);
        return view;
    }

    private static Object value(String sql, Object... params) {
        // Returns the first column of the first row; the query must return a row, or get(0)
        // throws.
        return Host.rows(sql, params).get(0)[0];
    }

    private static String last(List<String> texts) {
        // Null for an empty list, so an assertion against an expected text fails cleanly instead
        // of throwing.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    private static void tickUntilStopped(FormView view) throws InterruptedException {
        // Up to 400 ticks 25 ms apart, about 10 seconds. The assertion after the loop fails the
        // test if the run has not ended by then.
        for (int i = 0; i < 400 && view.isProgressStarted(BAR); i++) {
            Thread.sleep(25);
            view.tickProgress();
        }
        assertFalse(view.isProgressStarted(BAR));
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        // Multi-select base-data values are entry rows holding the selected object under
        // fbasedataid; only its id is kept, in entry order.
        rows.forEach(row -> ids.add(row.getDynamicObject("fbasedataid").getLong("id")));
        return ids;
    }

    private static BigDecimal amount(long org, long period, long account, long customer) {
        // The stored amount of one profit-model row, keyed by org, period, account and customer;
        // it fails if no row matches.
        return (BigDecimal) value("SELECT famount FROM t_pa_profitmodel WHERE forg = ? AND fperiod = ? AND faccount = ? AND fcustomer = ?",
                org, period, account, customer);
    }

    @Test
    void openFillsTheFormFromTheOpener() {
        FormView view = open(M01, HQ, PL01, null);
        assertEquals(SYSTEM, view.getModel().getValue("analysis_system_id"));
        assertEquals(M01, view.getModel().getValue("analysis_model_id"));
        assertEquals(List.of(HQ), ids((DynamicObjectCollection) view.getModel().getValue("org_field")));
        assertEquals(PL01, view.getModel().getValue("business_plan_id"));
        // The progress panel stays hidden until a run starts, as the March run test shows.
        assertFalse(view.getVisible("detailfp"));
        // M01's period dimension takes its values from bd_period, and the period type id is cached
        // as text.
        assertEquals("bd_period", view.getPageCache().get("baseEntityIdCache"));
        assertEquals("100101", view.getPageCache().get("periodTypeIdCache"));
        assertEquals("bd_period", view.getModel().getValue("itemclasstypefield"));
        // M01's period dimension is not a date dimension, so processDateDim hides the date range
        // and makes the start period required.
        assertFalse(view.getVisible("daterange"));
        assertEquals(true, view.getControlMetadata("startperiod").get("mustInput"));

        // A passed rule wins over a passed plan.
        view = open(M01, HQ, PL01, BR01);
        assertEquals(BR01, view.getModel().getValue("business_rule_id"));
        assertNull(view.getModel().getValue("business_plan"));
    }

    @Test
    void dateRangePanelFollowsThePeriodDimension() {
        // M02's period dimension is a date dimension: the range shows, the start period is
        // optional, and no period type is cached.
        FormView daily = open(M02, HQ, null, 160005L);
        assertTrue(daily.getVisible("daterange"));
        assertEquals(false, daily.getControlMetadata("startperiod").get("mustInput"));
        assertNull(daily.getPageCache().get("periodTypeIdCache"));

        // Without a model there is no dimension type, and a null type compares unequal to DATE, so
        // the form behaves as for a non-date model.
        FormView noModel = open(null, HQ, null, null);
        assertFalse(noModel.getVisible("daterange"));
        assertEquals(true, noModel.getControlMetadata("startperiod").get("mustInput"));
    }

    @Test
    void modelChangeClearsPlanAndRuleAndPresetsTheCurrentMonth() {
        // The begin date the preset period is expected to have: the first day of the month the
        // test runs in, at midnight.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // Adds a period row spanning the current month, so the preset can be checked whatever
        // month the test runs in.
        Host.update("INSERT INTO t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fperiodquarter, fbegindate, fenddate, fperiodtype)"
                + " VALUES (900001, 'NOW', 'Current month', ?, ?, 1, ?, ?, 100101)", first.getYear(), first.getMonthValue(),
                Timestamp.valueOf(first.atStartOfDay()), Timestamp.valueOf(first.plusMonths(1).minusDays(1).atStartOfDay()));
        FormView view = open(null, HQ, null, BR01);
        // Setting the model clears the rule chosen at opening and presets the start period to the
        // row added above.
        view.getModel().setValue("analysis_model", M01);
        assertNull(view.getModel().getValue("business_rule"));
        DynamicObject period = (DynamicObject) view.getModel().getValue("startperiod");
        assertEquals(Timestamp.valueOf(first.atStartOfDay()).getTime(), period.getDate("begindate").getTime());
        assertEquals("100101", view.getPageCache().get("periodTypeIdCache"));

        // A model published without a detail table only gives a tip.
        Host.update("INSERT INTO t_pa_analysismodel (fid, fnumber, fname, fenable, fanalysissystem, ftablenumber) VALUES (100809, 'M09', 'Old', '1', ?, 'pa_oldmodel')", SYSTEM);
        // M09's table number gives a detail entity that is not in the metadata cache.
        // isModelNewVersion therefore returns the tip, which is shown as a notification.
        view.getModel().setValue("analysis_model", 100809L);
        assertEquals("分析模型【M09】不是新版本，没有明细数据表，请重新发布分析模型。", last(view.getNotifications()));

        // The form still reacts after the tip and after the model is cleared.
        view.getModel().setValue("business_plan", PL01);
        view.getModel().setValue("business_rule", BR01);
        assertNull(view.getModel().getValue("business_plan"));
        // The model and period are cleared first, so setting M01 again must preset the period anew
        // rather than keep the earlier value.
        view.getModel().setValue("analysis_model", null);
        view.getModel().setValue("startperiod", null);
        view.getModel().setValue("analysis_model", M01);
        period = (DynamicObject) view.getModel().getValue("startperiod");
        assertEquals(Timestamp.valueOf(first.atStartOfDay()).getTime(), period.getDate("begindate").getTime());
    }

    @Test
    void fieldChangesClearTheirDependants() {
        FormView view = open(M01, HQ, null, BR01);
        // Plan and rule exclude each other: setting either one clears the other.
        view.getModel().setValue("business_plan", PL01);
        assertNull(view.getModel().getValue("business_rule"));
        view.getModel().setValue("business_rule", BR01);
        assertNull(view.getModel().getValue("business_plan"));

        // Changing the selected orgs clears the chosen rule.
        view.getModel().setValue("org_field", new Object[]{HQ, EAST});
        assertNull(view.getModel().getValue("business_rule"));

        view.getModel().setValue("business_plan", PL01);
        view.getModel().setValue("range_startdate", new Date());
        // Clearing the system clears both the plan and the range start date.
        view.getModel().setValue("analysis_system", null);
        assertNull(view.getModel().getValue("business_plan"));
        assertNull(view.getModel().getValue("range_startdate"));
    }

    @Test
    void lookupsAreCancelledWithoutOrgAndFilteredToWhatEveryOrgMayUse() {
        // With no org, the plan lookup is cancelled and a tip asks for an org.
        FormView view = open(M01, null, null, null);
        BeforeF7SelectEvent evt = view.f7Select("business_plan");
        assertTrue(evt.isCancel());
        assertEquals("请填写组织。", last(view.getNotifications()));

        // Rule 160004 is set to status B here, and with that it is not among the three numbers
        // expected below.
        Host.update("UPDATE t_pa_businessrule SET fstatus = 'B' WHERE fid = 160004");
        view.getModel().setValue("org_field", new Object[]{HQ});
        assertEquals(List.of("BR01", "BR02", "BR03"), lookup(view, "business_rule", "pa_businessrule"));
        assertEquals(List.of("PL01"), lookup(view, "business_plan", "pa_businessplan"));

        // East is under HQ's control unit; North may use nothing of HQ's, whichever org comes first.
        view.getModel().setValue("org_field", new Object[]{HQ, EAST});
        assertEquals(List.of("BR01", "BR02", "BR03"), lookup(view, "business_rule", "pa_businessrule"));
        // With North first the list is empty, so the filter must hold for every selected org, not
        // only the first one.
        view.getModel().setValue("org_field", new Object[]{NORTH, HQ});
        assertEquals(List.of(), lookup(view, "business_rule", "pa_businessrule"));
    }

    /**
     * The numbers the lookup of the field would list.
     */
    private static List<String> lookup(FormView view, String field, String entity) {
        // Opens the lookup as a click on the field would.
        BeforeF7SelectEvent evt = view.f7Select(field);
        // A cancelled lookup would carry no filter to read, so the helper requires it open.
        assertFalse(evt.isCancel());
        // The filter the plugin put on the list is run against the entity, ordered by number, to
        // get what the list would show.
        QFilter filter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getFilter();
        List<String> numbers = new ArrayList<>();
        QueryServiceHelper.query(entity, "number", filter.toArray(), "number").forEach(row -> numbers.add(row.getString("number")));
        return numbers;
    }

    @Test
    void marchRunOfTwoOrgsAppliesThePendingBillAsksBothConfirmsThenRuns() throws InterruptedException {
        FormView view = hqRule(MAR);
        view.getModel().setValue("org_field", new Object[]{HQ, EAST});
        view.getModel().setValue("business_rule", BR01);
        view.click("apportionment_execute");
        // The pending bill is applied before anything is asked.
        assertEquals("2", value("SELECT fadjuststatus FROM t_pa_dataadjust WHERE fid = 180001"));
        assertEquals(0, new BigDecimal(5200).compareTo(amount(HQ, MAR, 100301L, 100403L)));
        // The applied bill leaves a detail row with status 5, linked to summary row 110005 and
        // naming pa_dataadjust as its source form.
        assertEquals(List.of(5L, 110005L, "pa_dataadjust"), List.of(Host.rows("SELECT fdatastatus, fsummaryid, fsourceformid"
                + " FROM t_pa_profitmodel_detail WHERE fsourcebillid = 180001").get(0)));
        // One confirm is raised per click or answer: the adjust-bill confirm comes first, and the
        // data-check confirm follows the Yes.
        assertEquals("adjust", view.getConfirms().get(0).callBackId());
        assertEquals("存在未审核的调整单，是否继续执行？", view.getConfirms().get(0).message());

        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("dataCheck", view.getConfirms().get(1).callBackId());
        assertTrue(view.getConfirms().get(1).message().startsWith("所选组织在2026-03中存在校验不通过的数据校验报告"));
        // There is no task key yet, because the run is submitted only after the last confirm is
        // answered.
        assertNull(view.getPageCache().get("syncTaskId"));

        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("执行开始。", last(view.getNotifications()));
        // Starting a run swaps the right panel for the progress panel.
        assertTrue(view.getVisible("detailfp"));
        assertFalse(view.getVisible("rightfp"));
        tickUntilStopped(view);
        assertEquals(100, view.getProgressPercent(BAR));
        assertEquals("执行完成：总共2个组织, 执行成功：2个, 失败：0个。", view.getModel().getValue(INFO));
        // BR01's results: HQ's row on account 100304 for customer 100403 ends at zero, and East's
        // row for customer 100401 ends at 400.
        assertEquals(0, BigDecimal.ZERO.compareTo(amount(HQ, MAR, 100304L, 100403L)));
        assertEquals(0, new BigDecimal(400).compareTo(amount(EAST, MAR, 100304L, 100401L)));
        // Applied once only, although the check ran again after each answer.
        assertEquals(0, new BigDecimal(5200).compareTo(amount(HQ, MAR, 100301L, 100403L)));
    }

    @Test
    void answeringNoStopsTheRun() {
        FormView view = hqRule(MAR);
        view.click("apportionment_execute");
        // No on the adjust-bill confirm ends the click without asking anything more, so only one
        // confirm exists.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(1, view.getConfirms().size());

        // A second click asks the adjust-bill confirm again. Yes to it, then No to the data-check
        // confirm, makes three confirms in all, and no run is submitted.
        view.click("apportionment_execute");
        view.answerConfirm(MessageBoxResult.Yes);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(3, view.getConfirms().size());
        assertNull(view.getPageCache().get("syncTaskId"));
    }

    @Test
    void latestDataCheckReportDecides() throws InterruptedException {
        // January's failed report is followed by a passed one; a newer failed one of run mode 2 does not count.
        Host.update("INSERT INTO t_faf_datacheckreport (fid, fbillno, fmodel, fcheckorg, fcheckperiod, fcreatetime, fcheckresult, frunmode)"
                + " VALUES (195009, 'DC-X', ?, ?, ?, '2026-02-01 20:00:00', '3', '2')", M01, HQ, JAN);
        FormView view = hqRule(JAN);
        view.click("apportionment_execute");
        // No confirm is raised: the report that counts for HQ and JAN passed, so the run starts at
        // once.
        assertTrue(view.getConfirms().isEmpty());
        assertEquals("执行开始。", last(view.getNotifications()));
        tickUntilStopped(view);
    }

    @Test
    void dateModelRunsOnItsDateRangeWithoutAPeriod() throws InterruptedException {
        FormView view = open(M02, HQ, null, 160005L);
        // Only the range is set, since M02 needs no start period.
        view.getModel().setValue("range_startdate", Timestamp.valueOf("2026-03-01 00:00:00"));
        view.getModel().setValue("range_enddate", Timestamp.valueOf("2026-03-24 00:00:00"));
        view.click("apportionment_execute");
        assertTrue(view.getConfirms().isEmpty());
        assertEquals("执行开始。", last(view.getNotifications()));
        tickUntilStopped(view);
        // The end date is the last day of the range: the row of 03-10 is allocated, the row of 03-25 is not,
        // until a range ends on 03-25.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("SELECT famount FROM t_pa_dailymodel WHERE fid = 120001")));
        assertEquals(0, new BigDecimal(400).compareTo((BigDecimal) value("SELECT famount FROM t_pa_dailymodel WHERE fid = 120002")));
        // A one-day range on the later date allocates the row left over from the first run.
        view.getModel().setValue("range_startdate", Timestamp.valueOf("2026-03-25 00:00:00"));
        view.getModel().setValue("range_enddate", Timestamp.valueOf("2026-03-25 00:00:00"));
        view.click("apportionment_execute");
        tickUntilStopped(view);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value("SELECT famount FROM t_pa_dailymodel WHERE fid = 120002")));
        // East and West got half of each row, and every summary row holds the sum of its details.
        assertEquals(List.of("400", "200", "300", "200"), Host.rows("SELECT famount FROM t_pa_dailymodel WHERE forg <> ? ORDER BY forg, fbizdate", HQ)
                .stream().map(row -> ((BigDecimal) row[0]).stripTrailingZeros().toPlainString()).toList());
        // Counts summary rows whose amount differs from the sum of their detail rows. COALESCE
        // makes a summary without details compare against zero.
        assertEquals(0L, value("SELECT COUNT(*) FROM t_pa_dailymodel s WHERE s.famount <> (SELECT COALESCE(SUM(d.famount), 0)"
                + " FROM t_pa_dailymodel_detail d WHERE d.fsummaryid = s.fid)"));
    }

    @Test
    void executeGivesATipForEachMissingInput() {
        FormView view = FormHost.open("pa_businessexecute", Map.of());
        // Each pair names the input missing at that step and the tip expected for it. The input is
        // filled after each click, so the next click stops at the next missing input.
        String[][] steps = {{"analysis_system", "请填写分析体系。"}, {"analysis_model", "请填写分析模型。"}, {"org_field", "请填写组织。"},
            {"business_rule", "规则组和业务规则至少需要填写一个。"}, {"startperiod", "请填写期间。"}};
        Object[] values = {SYSTEM, M01, new Object[]{HQ}, BR01};
        for (int i = 0; i < steps.length; i++) {
            // The period is cleared before every click, so the last step finds it empty whatever
            // earlier changes set.
            view.getModel().setValue("startperiod", null);
            view.click("apportionment_execute");
            assertEquals(steps[i][1], last(view.getNotifications()), steps[i][0]);
            // values holds one entry fewer than steps: the last step only checks the period tip
            // and fills nothing.
            if (i < values.length) {
                view.getModel().setValue(steps[i][0], values[i]);
            }
        }
        assertNull(view.getPageCache().get("syncTaskId"));
    }

    @Test
    void executeRefusesWhatAnOrgMayNotUse() {
        FormView view = open(M01, null, null, null);
        view.getModel().setValue("org_field", new Object[]{HQ, NORTH});
        view.getModel().setValue("startperiod", JAN);
        view.getModel().setValue("business_rule", BR01);
        view.click("apportionment_execute");
        // The refusal is shown as a message, not a notification, and names the org and the rule it
        // may not use.
        assertEquals("以下业务规则在{组织：North branch}下不可用，请重新选择：{Allocate shared expense}", last(view.getMessages()));

        // A plan is refused with the names of its rules the org may not run.
        Host.update("UPDATE t_pa_businessrule SET fstatus = 'B' WHERE fid = 160003");
        view.getModel().setValue("org_field", new Object[]{HQ});
        view.getModel().setValue("business_plan", PL01);
        view.click("apportionment_execute");
        // Only the plan's rule with status B is named, because that is the one HQ may not run
        // here.
        assertEquals("以下业务规则在{组织：Head office}下不可用，请重新选择：{Derive cost customer}", last(view.getMessages()));
        assertNull(view.getPageCache().get("syncTaskId"));
    }

    @Test
    void closedPeriodGivesATip() {
        FormView view = hqRule(FEB);
        // With one org, the tip speaks of the current period being closed.
        view.click("apportionment_execute");
        assertEquals("当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。", last(view.getNotifications()));
        view.getModel().setValue("org_field", new Object[]{HQ, EAST});
        view.getModel().setValue("business_rule", BR01);
        // With two orgs, the tip speaks of the selected periods including a closed one.
        view.click("apportionment_execute");
        assertEquals("当前所选期间中有包含处于关闭状态的期间，请到【基础设置】-【期间管理】打开相应的期间。", last(view.getNotifications()));
        assertNull(view.getPageCache().get("syncTaskId"));
    }

    @Test
    void runningTaskAsksToForceThenOtherRunsOnTheSamePeriodRefuse() throws InterruptedException {
        // A task's org and period are given as text ids, one map per org/period pair.
        List<Map<String, String>> hqJan = List.of(Map.of("orgId", "100001", "periodId", "202601"));
        // Registers a running task on HQ and JAN whose key is R_ followed by BR01's id. That key
        // raises the taskInst confirm below, and answering Yes lets the run go ahead.
        TaskInstMService.registerTask(M01, 1L, hqJan, 1L, false, "R_" + BR01, "Other run", "1");
        FormView view = hqRule(JAN);
        view.click("apportionment_execute");
        assertEquals("taskInst", view.getConfirms().get(0).callBackId());
        assertNull(view.getPageCache().get("syncTaskId"));

        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("执行开始。", last(view.getNotifications()));
        tickUntilStopped(view);

        // Another key on the same org and period only informs.
        TaskInstMService.registerTask(M01, 2L, hqJan, 1L, false, "R_160003", "Busy run", "1");
        view.click("apportionment_execute");
        // A task under a different key raises an OK-only box with no callback. Nothing can be
        // answered, and only the first run ever started.
        assertEquals(MessageBoxOptions.OK, view.getConfirms().get(1).options());
        assertNull(view.getConfirms().get(1).callBackId());
        assertEquals(1, view.getNotifications().stream().filter("执行开始。"::equals).count());
    }

    @Test
    void aFailedRunEndsItsTaskSoAnotherRuleRunsOnTheSamePeriod() throws InterruptedException {
        // BR03 fails: its mapping table is gone.
        Host.update("DROP TABLE t_bd_customerrel");
        FormView view = hqRule(JAN);
        view.getModel().setValue("business_rule", 160003L);
        view.click("apportionment_execute");
        tickUntilStopped(view);
        // The failed org is counted and the task still ends, so the next run on the same org and
        // period raises no running-task confirm.
        assertEquals("执行完成：总共1个组织, 执行成功：0个, 失败：1个。", view.getModel().getValue(INFO));

        view.getModel().setValue("business_rule", BR01);
        view.click("apportionment_execute");
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(2, view.getNotifications().stream().filter("执行开始。"::equals).count());
        tickUntilStopped(view);
    }

    @Test
    void progressShowsInitialisingPartDoneAndDone() throws InterruptedException {
        // A two-org run of the plan, each org held by its org/period lock until released; BR03 fails
        // (its mapping table is gone) and stops the plan in each org after the two steps of BR02.
        Host.update("DROP TABLE t_bd_customerrel");
        Map<String, Object> param = new HashMap<>();
        param.put("systemId", SYSTEM);
        param.put("modelId", M01);
        param.put("orgIds", List.of(HQ, EAST));
        param.put("startPeriodId", JAN);
        param.put("businessPlanId", PL01);
        FormView view = open(M01, HQ, null, PL01);
        view.getModel().setValue("tipsinfo", "left from an earlier run");
        // Holding both org/period locks keeps each org's work waiting. This lets the test look at
        // the form before either org finishes and again between the two.
        DLock hq = DLock.create(DLockHelper.getMOPLockKey(M01, HQ, JAN), "test");
        DLock east = DLock.create(DLockHelper.getMOPLockKey(M01, EAST, JAN), "test");
        assertTrue(hq.tryLock(0) && east.tryLock(0));
        // The run is submitted straight to the engine. Its key goes where the base plugin's
        // progress handler reads it, and the bar is started by hand.
        String taskKey = EngineServiceFactory.getTaskExecuteEngineService().work(PAExecutorHelper.processRuleExecute(param), new TaskInst(false, 1L));
        view.getPageCache().put("syncTaskId", taskKey);
        ((ProgressBar) view.getControl(BAR)).start();

        // On the first tick both orgs are still waiting, so the initialising text shows and the
        // leftover tip is cleared.
        view.tickProgress();
        assertEquals("正在初始化。", view.getModel().getValue(INFO));
        assertNull(view.getModel().getValue("tipsinfo"));

        hq.unlock();
        // Waits up to about 10 seconds for the first statistics point to become non-zero, that is,
        // for HQ's part to be counted.
        for (int i = 0; i < 1000 && IDataWorkTaskManager.getInstance().getTaskStatus(taskKey).getTaskStatisticsPoints()[0] == 0; i++) {
            Thread.sleep(10);
        }
        view.tickProgress();
        assertEquals("执行完成：1个组织, 总共：2个组织。", view.getModel().getValue(INFO));
        // One of two orgs done gives 50 percent.
        assertEquals(50, view.getProgressPercent(BAR));

        east.unlock();
        tickUntilStopped(view);
        // The success and failure counts here are of steps. Each org ran BR02's two steps and
        // failed at BR03, giving 4 succeeded and 2 failed over 2 orgs.
        assertEquals("执行完成：总共2个组织, 执行成功：4个, 失败：2个。", view.getModel().getValue(INFO));
        assertEquals(100, view.getProgressPercent(BAR));
    }

    @Test
    void progressShowsTheErrorOfAFailedRun() throws InterruptedException {
        // The result entry of the log cannot be written: the run fails after its rules.
        Host.update("DROP TABLE t_pa_executionlog_result_entry");
        FormView view = hqRule(JAN);
        view.click("apportionment_execute");
        tickUntilStopped(view);
        // A run that fails after its rules shows the error text pointing to the execution log, not
        // counts.
        assertEquals("执行异常，请查看执行日志。", view.getModel().getValue(INFO));
    }

    @Test
    void logListOpensWithTheFormsFilters() {
        FormView view = hqRule(JAN);
        view.click("executelog_list");
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bos_list", list.getFormId());
        assertEquals("pa_executionlog", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        // With a single org, the org is passed to the log list along with system, model and
        // period.
        assertEquals(Map.of("org_field", HQ, "analysis_system", SYSTEM, "analysis_model", M01, "startperiod", JAN), list.getCustomParams());

        // With several orgs the list is not filtered by org.
        view.getModel().setValue("org_field", new Object[]{HQ, EAST});
        view.click("viewlog");
        FormShowParameter second = view.getShownForms().get(1);
        assertEquals(Map.of("analysis_system", SYSTEM, "analysis_model", M01, "startperiod", JAN), second.getCustomParams());
    }

    @Test
    void closeResetsTheProgressPanel() throws InterruptedException {
        FormView view = hqRule(JAN);
        view.click("apportionment_execute");
        tickUntilStopped(view);
        // Close hides the progress panel, shows the right panel again, and resets the text to
        // empty and the bar to zero.
        view.click("close");
        assertFalse(view.getVisible("detailfp"));
        assertTrue(view.getVisible("rightfp"));
        assertEquals("", view.getModel().getValue(INFO));
        assertEquals(0, view.getProgressPercent(BAR));
    }
}
