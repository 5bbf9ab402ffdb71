/*
 * Stand-in for the host platform: resource texts; the default (Chinese) text is returned.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
