// Stand-in for the host platform: transactions on the calling thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.host.Host;

public class TX {

    static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * joins the transaction open on this thread, or begins one
     */
    public static TXHandle required(String key) {
        TXHandle outer = OPEN.get().peek();
        return push(outer != null ? new TXHandle(outer.root, outer.connection) : newHandle());
    }

    private static TXHandle newHandle() {
        TXHandle handle = new TXHandle(null, Host.newConnection());
        try {
            handle.connection.setAutoCommit(false);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return handle;
    }

    private static TXHandle push(TXHandle handle) {
        OPEN.get().push(handle);
        return handle;
    }

    public static Connection currentConnection() {
        TXHandle top = OPEN.get().peek();
        return top == null ? null : top.connection;
    }
}
