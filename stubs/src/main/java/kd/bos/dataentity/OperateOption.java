/*
 * Stand-in for the host platform: named options of an operation; the stand-in's operations
 * carry none.
 */
package kd.bos.dataentity;

public class OperateOption {
    public boolean containsVariable(String name) {
        return false;
    }

    public String getVariableValue(String name) {
        return null;
    }
}
