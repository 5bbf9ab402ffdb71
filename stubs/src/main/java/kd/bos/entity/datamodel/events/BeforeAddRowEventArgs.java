/*
 * Stand-in for the host platform: a row is about to be added to an entry.
 */
package kd.bos.entity.datamodel.events;

public class BeforeAddRowEventArgs {
}
