/*
 * Stand-in for the host platform: listens to the binding of a grid's rows.
 */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
