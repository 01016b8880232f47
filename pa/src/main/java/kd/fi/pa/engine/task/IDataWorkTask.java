/*
 * Contract for a task that yields a result of type T when called.
 */
package kd.fi.pa.engine.task;

public interface IDataWorkTask<T> {

    T call();

    boolean getUpdateReference();
}
