/*
 * Stand-in for the host platform: the rows of a query, read once and closed.
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    void close();
}
