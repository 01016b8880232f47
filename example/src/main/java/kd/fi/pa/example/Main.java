package kd.fi.pa.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Starts the host stand-in with the sample data and runs the jobs.
 */
public class Main {

    public static void main(String[] args) {
        Host.start();
        Host.runScript("sample-data.sql");

        // Job 1: CVP profit schemes are saved disabled, even the one submitted enabled.
        String[][] schemes = {{"CVP-001", "Standard cost scheme", "1"}, {"CVP-002", "Variable cost scheme", "0"}};
        DynamicObject[] objs = new DynamicObject[schemes.length];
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
    }
}
