/*
 * Each call builds a new engine service; no instance is shared.
 */
package kd.fi.pa.engine.service;

public class EngineServiceFactory {

    public static ExecuteEngineService getExecuteEngineService() {
        return new ExecuteEngineService();
    }

    public static TaskExecuteEngineService getTaskExecuteEngineService() {
        return new TaskExecuteEngineService();
    }
}
