/*
 * Stand-in for the host platform: a row is about to be added to an entry.
 */
package kd.bos.entity.datamodel.events;

public class BeforeAddRowEventArgs {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
