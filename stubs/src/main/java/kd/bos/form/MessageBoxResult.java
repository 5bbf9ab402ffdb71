/*
 * Stand-in for the host platform: the answer to a confirm dialog; OK is reported as Yes.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
