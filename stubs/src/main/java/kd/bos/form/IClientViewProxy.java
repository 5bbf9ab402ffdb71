/*
 * Stand-in for the host platform: calls a method of a control in the client.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String controlKey, String methodName, Object... args);
}
