// Stand-in for the host platform: a DataSet over rows held in memory.
package kd.bos.algo.impl;

import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Walks an in-memory list with one cursor; closing or reading to the end makes it empty, and copy
 * shares the unread tail.
 */
public class ListDataSet implements DataSet {

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    private int cursor;

    public ListDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(rowMeta, rows.subList(cursor, rows.size()));
    }

    @Override
    public boolean isEmpty() {
        return cursor >= rows.size();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (cursor >= rows.size()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
