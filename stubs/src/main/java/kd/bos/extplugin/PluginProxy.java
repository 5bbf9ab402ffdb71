/*
 * Stand-in for the host platform: hands in the implementations registered for an extension point
 * (none unless registered).
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A proxy copies, when it is created, the plug-ins registered under its id in one static map
 * shared by all proxies; the type argument is ignored.
 */
public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new HashMap<>();
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(Class<T> type, String extPointId) {
        return new PluginProxy<>((List<T>) new ArrayList<>(REGISTERED.getOrDefault(extPointId, new ArrayList<>())));
    }

    public static void register(String extPointId, Object plugin) {
        REGISTERED.computeIfAbsent(extPointId, k -> new ArrayList<>()).add(plugin);
    }

    public static void clear() {
        REGISTERED.clear();
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
