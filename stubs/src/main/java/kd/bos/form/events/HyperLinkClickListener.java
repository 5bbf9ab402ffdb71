/*
 * Stand-in for the host platform: listens to clicks on hyperlink cells.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
