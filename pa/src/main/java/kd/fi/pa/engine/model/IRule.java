package kd.fi.pa.engine.model;

import java.io.Serializable;

/**
 * A rule model that an IPaAction runs.
 */
public interface IRule extends Serializable {
}
