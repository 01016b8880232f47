/*
 * Runs two flows on the sample data. First, CVP profit schemes are saved and printed back. Second,
 * the rule-execution form is driven as a user would drive it. The host must be started and the
 * sample script run before either flow, since both read and write its tables. The form flow fills
 * org, start period and rule, clicks execute, and answers every confirm with Yes. It then polls
 * the progress bar until the bar stops or the loop's time bound runs out. Last, it prints the
 * notifications, the progress text and the profit-model rows of the period.
 */
package kd.fi.pa.example;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Starts the host stand-in with the sample data and runs the jobs.
 */
public class Main {

    public static void main(String[] args) throws InterruptedException {
        Host.start();
        Host.runScript("sample-data.sql");

        // CVP profit schemes are saved disabled, even the one submitted enabled.
        String[][] schemes = {{"CVP-001", "Standard cost scheme", "1"}, {"CVP-002", "Variable cost scheme", "0"}};
        DynamicObject[] objs = new DynamicObject[schemes.length];
        // Each row of schemes holds number, name and enable flag, in that order.
        for (int i = 0; i < schemes.length; i++) {
            objs[i] = BusinessDataServiceHelper.newDynamicObject("pa_cvprofitschema");
            objs[i].set("number", schemes[i][0]);
            objs[i].set("name", schemes[i][1]);
            objs[i].set("enable", schemes[i][2]);
        }
        SaveServiceHelper.saveOperate("pa_cvprofitschema", objs);
        for (DynamicObject row : QueryServiceHelper.query("pa_cvprofitschema", "number,name,enable", null, "number")) {
            System.out.println("CVP scheme " + row.getString("number") + " " + row.getString("name") + " enable=" + row.getString("enable"));
        }

        // The rule-execution form opened from an opener, BR01 run on HQ, March 2026.
        FormView view = FormHost.open("pa_businessexecute", Map.of("analysis_system", 100501L, "analysis_model", 100801L));
        // A multi-select org field takes its ids as an array, even for a single org.
        view.getModel().setValue("org_field", new Object[]{100001L});
        view.getModel().setValue("startperiod", 202603L);
        view.getModel().setValue("business_rule", 160001L);
        view.click("apportionment_execute");
        // March asks about the unaudited adjust bill, then about the failed data check.
        for (int i = 0; i < view.getConfirms().size(); i++) {
            // The loop re-reads the confirm count on each turn, so the confirm raised by the
            // previous Yes is printed and answered too.
            System.out.println("Confirm " + view.getConfirms().get(i).callBackId() + ": " + view.getConfirms().get(i).message());
            view.answerConfirm(MessageBoxResult.Yes);
        }
        // At most 600 ticks 50 ms apart, about 30 seconds. Each tick asks the form for progress,
        // and the form stops the bar once the run's status records its end.
        for (int i = 0; i < 600 && view.isProgressStarted("progressbarap"); i++) {
            Thread.sleep(50);
            view.tickProgress();
        }
        view.getNotifications().forEach(n -> System.out.println("Notification: " + n));
        // The tip is appended only when the form set one, so a null tip prints nothing.
        Object tips = view.getModel().getValue("tipsinfo");
        System.out.println("Progress " + view.getProgressPercent("progressbarap") + "%: " + view.getModel().getValue("executioninfo")
                + (tips == null ? "" : " " + tips));
        // Only rows of the period set above with collectstatus 1 are listed, sorted by org,
        // account and customer number so the output order is stable.
        for (DynamicObject row : QueryServiceHelper.query("pa_profitmodel", "org.number,account.number,customer.number,amount,amount_ytd",
                new QFilter("period", "=", 202603L).and("collectstatus", "=", 1L).toArray(), "org.number,account.number,customer.number")) {
            System.out.println("M01 2026-03 " + row.getString("org.number") + " " + row.getString("account.number") + " "
                    + row.getString("customer.number") + " amount=" + row.getBigDecimal("amount").stripTrailingZeros().toPlainString()
                    + " ytd=" + row.getBigDecimal("amount_ytd").stripTrailingZeros().toPlainString());
        }
    }
}
