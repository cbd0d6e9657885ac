// Stand-in for the host's log factory: loggers write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loggers write to java.util.logging, and "{}" placeholders take the arguments left to right, so
 * ("a {} b {}", 1) gives "a 1 b {}".
 */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private String fmt(String format, Object... args) {
                String s = format;
                for (Object a : args) {
                    int i = s.indexOf("{}");
                    if (i < 0) {
                        break;
                    }
                    s = s.substring(0, i) + a + s.substring(i + 2);
                }
                return s;
            }

            public void info(String msg) {
                logger.info(msg);
            }

            public void info(String format, Object... args) {
                logger.info(fmt(format, args));
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Throwable t) {
                logger.log(Level.WARNING, msg, t);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, t.getMessage(), t);
            }

            public void debug(String msg) {
                logger.fine(msg);
            }

            public void debug(String format, Object... args) {
                logger.fine(fmt(format, args));
            }
        };
    }
}
