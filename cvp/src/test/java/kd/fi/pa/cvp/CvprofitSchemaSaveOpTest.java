/*
 * Checks that the CVP profit scheme save operation stores every scheme disabled. One scheme
 * submitted enabled and one submitted disabled are saved in a single call, then their enable flags
 * are read back from the table with plain SQL. The host is started before each test so the
 * connection and save service exist.
 */
package kd.fi.pa.cvp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CvprofitSchemaSaveOpTest {

    @BeforeEach
    void start() {
        Host.start();
    }

    /**
     * Builds an unsaved scheme whose name is derived from its number, so S1 is named "Scheme S1".
     */
    private static DynamicObject scheme(String number, String enable) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("pa_cvprofitschema");
        scheme.set("number", number);
        scheme.set("name", "Scheme " + number);
        scheme.set("enable", enable);
        return scheme;
    }

    @Test
    void savedSchemesAreStoredDisabled() throws Exception {
        SaveServiceHelper.saveOperate("pa_cvprofitschema", new DynamicObject[] {scheme("S1", "1"), scheme("S2", "0")});

        List<String> stored = new ArrayList<>();
        // Reads the table rather than the entity to see what was written; ordering by number keeps
        // the expected list stable.
        try (Statement st = Host.connection().createStatement();
                ResultSet rs = st.executeQuery("SELECT fnumber, fenable FROM t_pa_cvprofitschema ORDER BY fnumber")) {
            while (rs.next()) {
                stored.add(rs.getString(1) + "=" + rs.getString(2));
            }
        }
        assertEquals(List.of("S1=0", "S2=0"), stored);
    }
}
