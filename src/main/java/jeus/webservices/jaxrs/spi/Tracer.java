/*
 * Tracer wraps a java.util.logging Logger, detaches it from its parent handlers and attaches one
 * shared static handler that writes to System.out through TraceFormatter. Each public method turns
 * the message into a String, passes it to log, which reads the caller's stack frame and records
 * its class and method, then flushes the shared handler so the line appears at once. Whether
 * anything is written depends only on the logger's own level, since the handler accepts everything
 * down to FINEST. The dump method attaches a new exception so the current call stack is printed.
 */
package jeus.webservices.jaxrs.spi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Writes log messages with caller information to standard output
 */
public class Tracer {

    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized format method
     * of the single TraceFormatter held by traceHandler.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    private static final StreamHandler traceHandler = new StreamHandler(System.out, new TraceFormatter());

    static {
        traceHandler.setLevel(Level.FINEST);
    }

    private final Logger logger;

    public Tracer(Class<?> clazz) {
        this(Logger.getLogger(clazz.getName()));
    }

    public Tracer(Logger logger) {
        this.logger = logger;
        // Without this, records would also reach the root logger's handlers and be printed twice.
        logger.setUseParentHandlers(false);
        logger.addHandler(traceHandler);
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void dump(Object message) {
        log(Level.FINEST, String.valueOf(message), new Exception("Stack trace"));
        traceHandler.flush();
    }

    public void trace(Object message) {
        log(Level.FINEST, String.valueOf(message), null);
        traceHandler.flush();
    }

    public void trace(Object message, Throwable exception) {
        log(Level.FINEST, String.valueOf(message), exception);
        traceHandler.flush();
    }

    public void info(Object message) {
        log(Level.INFO, String.valueOf(message), null);
        traceHandler.flush();
    }

    private void log(Level level, String msg, Throwable ex) {
        if (logger.isLoggable(level)) {
            // stack[0] is log, stack[1] is the public method (trace, dump or info) and stack[2] is
            // its caller, e.g. RealServiceLoader.findRealService.
            StackTraceElement[] stack = new Throwable().getStackTrace();
            String className = "unknown class";
            String methodName = "unknown method";
            int lineNumber = -1;
            if (stack != null && stack.length > 2) {
                StackTraceElement caller = stack[2];
                className = caller.getClassName();
                methodName = caller.getMethodName();
                lineNumber = caller.getLineNumber();
            }

            // The line number is folded into the method name only when there is no throwable,
            // giving e.g. "findRealService:120"; otherwise the plain method name is used and the
            // throwable is attached.
            if (ex == null && (lineNumber > -1)) {
                logger.logp(level, className, methodName + ":" + lineNumber, msg);
            } else {
                logger.logp(level, className, methodName, msg, ex);
            }
        }
    }

    private static class TraceFormatter extends SimpleFormatter {

        /**
         * Reused for every record; the synchronized format keeps concurrent calls from overwriting
         * it mid-format.
         */
        private final Date date = new Date();

        @Override
        public synchronized String format(LogRecord record) {
            StringBuffer logMessage = new StringBuffer();
            logMessage.append("----[");
            date.setTime(record.getMillis());
            dateFormat.format(date, logMessage, new FieldPosition(0));
            logMessage.append("]");
            logMessage.append("[").append(record.getThreadID()).append("]");
            logMessage.append("[");

            if (record.getSourceClassName() != null) {
                String className = record.getSourceClassName();
                // lastIndexOf returns -1 for a name with no dot, so the +1 keeps the whole name.
                className = className.substring(className.lastIndexOf(".") + 1);
                logMessage.append(className);
            }
            if (record.getSourceMethodName() != null) {
                logMessage.append("#").append(record.getSourceMethodName());
            }

            logMessage.append("] ");
            // A finished line looks like
            // "----[12:03:04.567][1][RealServiceLoader#findRealService:120] message".
            logMessage.append(record.getMessage());
            logMessage.append("\n");

            if (record.getThrown() != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    record.getThrown().printStackTrace(pw);
                    logMessage.append(sw.toString() + "\n");
                    sw.close();
                    pw.close();
                } catch (Exception ignored) {
                }
            }
            return logMessage.toString();
        }
    }
}
