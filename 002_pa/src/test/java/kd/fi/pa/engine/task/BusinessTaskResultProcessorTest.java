package kd.fi.pa.engine.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class BusinessTaskResultProcessorTest {

    /**
     * The manage group goes on after a failed org log: the run keeps the first failure.
     */
    @Test
    void theFirstFailureOutlastsLaterResultsAndNullResultsChangeNothing() {
        BusinessTaskResultProcessor processor = new BusinessTaskResultProcessor();
        processor.processWorkTaskResult(0, null, null);
        assertEquals("2", processor.getBasicResult().getLogStatus());

        BusinessTaskResult failed = BusinessTaskResult.failed(new IllegalStateException("HQ failed"));
        processor.processWorkTaskResult(1, null, failed);
        processor.processWorkTaskResult(2, null, BusinessTaskResult.failed(new IllegalStateException("EAST failed")));
        processor.processWorkTaskResult(3, null, BusinessTaskResult.succeed());
        assertSame(failed, processor.getBasicResult());
        assertEquals("3", processor.getBasicResult().getLogStatus());
    }
}
