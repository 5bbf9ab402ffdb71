/*
 * Stand-in for the host platform: asked before a base data lookup (F7) opens.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
