package kd.fi.pa.engine.executor;

import static kd.fi.pa.engine.service.EngineTestSupport.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.service.RuleServiceFactory;

class AllocationReceiverBuildExecutorTest {

    @BeforeEach
    void start() {
        Host.start();
        Host.runScript("sample-data.sql");
    }

    private static List<Map<String, String>> receivers(long ruleId) {
        AllocationRule rule = (AllocationRule) RuleServiceFactory.getAllocationRule().createModel(ruleId);
        return new AllocationReceiverBuildExecutor(rule, rule.getAnalysisModel()).build(Map.of());
    }

    @Test
    void receiversCombineListedValuesWithTheSourceRowsAConditionMatches() {
        // AR01: org IN (EAST, WEST) x customer NOT IN (C000) read from bd_customer.
        assertEquals(List.of(
                Map.of("org", "100002", "customer", "100401", "sharerate", "25.00000000"),
                Map.of("org", "100002", "customer", "100402", "sharerate", "25.00000000"),
                Map.of("org", "100003", "customer", "100401", "sharerate", "25.00000000"),
                Map.of("org", "100003", "customer", "100402", "sharerate", "25.00000000")), receivers(140001L));

        // org EQUAL WEST read from bos_org, customer IN (C001, C000).
        exec("update t_pa_allocationrule_receiver_entry set fcomboreceive = '3', freceivedimid = '100003' where fentryid = 140031");
        exec("update t_pa_allocationrule_receiver_entry set fcomboreceive = '1', freceivedimid = '100401,100403' where fentryid = 140032");
        assertEquals(List.of(
                Map.of("org", "100003", "customer", "100401", "sharerate", "50.00000000"),
                Map.of("org", "100003", "customer", "100403", "sharerate", "50.00000000")), receivers(140001L));
    }
}
