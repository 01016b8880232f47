package kd.fi.pa.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class AnalysisModelHashUtilTest {

    @Test
    void hashOverEveryDimensionButThePeriodIsTheSameFromQueryRowsAndAlgoXRows() {
        Host.start();
        Host.runScript("sample-data.sql");
        List<String> dims = AnalysisModelHashUtil.queryModelHashDimension(
                BusinessDataServiceHelper.loadSingleFromCache(100801L, "pa_analysismodel"));
        assertEquals(List.of("org", "account", "customer"), dims);

        // HQ 6601 C000 in January and March, HQ 6001 C000 in March.
        List<String> hashes = new ArrayList<>();
        RowMeta meta = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("hash", "pa_profitmodel", "id,org,period,account,customer",
                new QFilter[] {new QFilter("id", "in", List.of(110001L, 110003L, 110005L))}, "id")) {
            for (Row row : ds) {
                hashes.add(AnalysisModelHashUtil.calculateDimHash(row, dims));
                meta = row.getRowMeta();
            }
        }
        assertEquals(hashes.get(0), hashes.get(1));
        assertNotEquals(hashes.get(0), hashes.get(2));
        assertTrue(hashes.get(0).matches("[0-9a-f]{16}") && AnalysisModelHashUtil.isValidDimhash(hashes.get(0)));
        RowX rowX = new RowX(new Object[] {110003L, 100001L, 202603L, 100304L, 100403L});
        assertEquals(hashes.get(1), AnalysisModelHashUtil.calculateDimHash(meta, rowX, dims));
    }

    @Test
    void intValueIsANonNegativeBitIndexBelowFFFFFFAndOnlySixteenCharactersAreValid() {
        for (String hash : new String[] {"ffffffffffffffff", "8000000000000000", "0000000000ffffff", "f60d15bf45334f8e"}) {
            int value = AnalysisModelHashUtil.dimhashToIntValue(hash);
            assertTrue(value >= 0 && value < 0xFFFFFF, hash + " -> " + value);
        }
        assertFalse(AnalysisModelHashUtil.isValidDimhash(" "));
        assertFalse(AnalysisModelHashUtil.isValidDimhash(null));
        assertFalse(AnalysisModelHashUtil.isValidDimhash("f60d15bf45334f8"));
    }
}
