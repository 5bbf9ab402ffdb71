/*
 * Stand-in for the host platform: the status a bill view locks its fields by.
 */
package kd.bos.bill;

public enum BillOperationStatus {
    SUBMIT, AUDIT
}
