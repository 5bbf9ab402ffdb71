/*
 * Stand-in for the host platform: loggers that write to standard error.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                // Args are ignored here; the platform logger fills them into the message.
                write("INFO", message);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message);
            }

            private void write(String level, String message) {
                System.err.println("[" + level + "] " + type.getSimpleName() + ": " + message);
            }
        };
    }
}
