/*
 * Contract for one action that applies a rule under an executor log.
 */
package kd.fi.pa.engine.action;

import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;

public interface IPaAction {

    void execute(IRule rule, ExecutorLog log);
}
