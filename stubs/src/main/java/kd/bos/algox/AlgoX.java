// Stand-in for the host platform: entry point of the in-memory AlgoX job engine.
package kd.bos.algox;

public final class AlgoX {

    public static JobSession createSession(String name, String description) {
        return new JobSession();
    }
}
