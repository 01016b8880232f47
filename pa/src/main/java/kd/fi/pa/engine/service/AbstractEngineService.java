package kd.fi.pa.engine.service;

import kd.fi.pa.dto.ExecutionLogDTO;

public abstract class AbstractEngineService {

    /**
     * Only the synchronous engine runs a single log directly.
     */
    public void work(ExecutionLogDTO executionLogDTO) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not run a log synchronously");
    }
}
