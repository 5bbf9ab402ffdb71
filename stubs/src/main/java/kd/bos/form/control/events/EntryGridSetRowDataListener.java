/*
 * Stand-in for the host platform: asked for the filters of codes typed into a grid row.
 */
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
    default void entryGridSetRowData(EntryGridSetRowDataEvent e) {
    }
}
