/*
 * Tests Tracer by recording every LogRecord it publishes to an anonymous logger and checking the
 * messages, levels and formatted text. Field initializers and the instance initializer run in the
 * order they are written, so Tracer is built before the recording handler is added. As a result,
 * getHandlers()[0] is Tracer's own handler, and printed uses that handler's formatter.
 */
package jeus.webservices.jaxrs.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class TracerTest {

    /**
     * An anonymous logger keeps each test's handlers and level separate from the named logger
     * tree.
     */
    private final Logger logger = Logger.getAnonymousLogger();

    private final Tracer tracer = new Tracer(logger);

    private final List<LogRecord> records = new ArrayList<>();

    {
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** What the Tracer's own standard output handler prints for a record. */
    private String printed(LogRecord record) {
        return logger.getHandlers()[0].getFormatter().format(record);
    }

    @Test
    public void traceNamesTheCallerAndItsLine() {
        logger.setLevel(Level.FINEST);
        // The number taken here is one less than the line of the trace call below, so adding 1
        // gives the line Tracer should report.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        tracer.trace("hello");
        String caller = "TracerTest#traceNamesTheCallerAndItsLine:" + line;
        String printed = printed(records.get(0));
        // The expected format is four dashes, a bracketed HH:mm:ss.SSS time, a bracketed number,
        // the bracketed Class#method:line and then the message, ending with a newline.
        assertTrue(printed, printed.matches("----\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]\\[\\d+\\]\\[" + caller + "\\] hello\n"));
    }

    @Test
    public void dumpAttachesAStackTrace() {
        logger.setLevel(Level.FINEST);
        tracer.dump("where");
        LogRecord record = records.get(0);
        // The record's source method must be the caller's method, not Tracer's dump.
        assertEquals("dumpAttachesAStackTrace", record.getSourceMethodName());
        assertTrue(printed(record).contains("java.lang.Exception: Stack trace\n\tat " + Tracer.class.getName() + ".dump"));
    }

    @Test
    public void levelDecidesWhatIsLogged() {
        logger.setLevel(Level.INFO);
        tracer.trace("hidden");
        tracer.info("shown");
        assertFalse(tracer.isTraceEnabled());
        logger.setLevel(Level.OFF);
        tracer.info("off");
        assertFalse(tracer.isInfoEnabled());
        // Only one record is published: trace falls below INFO, and info is dropped once the level
        // is OFF.
        assertEquals(1, records.size());
        assertEquals("shown", records.get(0).getMessage());
    }
}
