// Stand-in for the host platform: an open transaction; closing the outermost handle commits or rolls back.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    final TXHandle root;

    final Connection connection;

    private boolean rollback;

    TXHandle(TXHandle root, Connection connection) {
        this.root = root == null ? this : root;
        this.connection = connection;
    }

    public void markRollback() {
        root.rollback = true;
    }

    @Override
    public void close() {
        TX.OPEN.get().remove(this);
        if (root != this) {
            return;
        }
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
