/*
 * Tests what FormatLoader makes of XML configuration. It checks that objects are registered by
 * name and linked as the XML nests, and that broken files and a missing folder are logged without
 * exceptions. It also checks that debug logging is set per formatter. The logged helper captures
 * events by attaching a temporary log4j appender to the FormatLogger logger.
 */
package com.obmerex.format.loader;

import static com.obmerex.format.Configured.LOADER;
import static com.obmerex.format.Configured.format;
import static com.obmerex.format.Configured.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obmerex.format.FormatLogger;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.define.FormatMap;
import com.obmerex.format.string.StringFormatter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class FormatLoaderTest {

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action and returns what FormatLogger logged meanwhile. */
    private static List<LoggingEvent> logged(Action action) throws Exception {
        List<LoggingEvent> events = new ArrayList<LoggingEvent>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        // The finally removes the appender even when the action throws, so no listener outlives
        // the call.
        Logger logger = Logger.getLogger(FormatLogger.class);
        logger.addAppender(appender);
        try {
            action.run();
        } finally {
            logger.removeAppender(appender);
        }
        return events;
    }

    @Test
    public void loadsConfiguredObjectsByNameWiredAsTheXmlNests() {
        assertTrue(LOADER.getFormatter("fixed") instanceof StringFormatter);
        assertNotNull(LOADER.getFormatter("fixed").getDictionary().getFields().get("code"));
        // Formatters and defines are kept apart: "customer" names a define, so no formatter has
        // that name.
        assertNull(LOADER.getFormatter("customer"));

        FormatMap customer = (FormatMap) LOADER.getFormatDefine("customer").getFormatField();
        FormatField id = customer.getFields().get(0);
        // The parent link follows the XML nesting, and XML attributes reach the attribute map as
        // text, hence "6" rather than 6.
        assertSame(customer, id.getParent());
        assertEquals("6", id.getAttributes().get("length"));
    }

    @Test
    public void invalidFilesAreLoggedAndSkippedWhileTheOthersLoad() throws Exception {
        FormatLoader loader = new FormatLoader();
        List<LoggingEvent> events = logged(() -> loader.loadFormatters("src/test/resources/broken"));
        assertNotNull(loader.getFormatter("good"));
        assertNull(loader.getFormatter("cut"));
        assertNull(loader.getFormatter("wrongChild"));
        assertNull(loader.getFormatter("unknown"));

        int invalid = 0;
        boolean wrongChildNamed = false;
        // Every event must be an error. Three files are reported invalid, and one cause names both
        // StringFormatter and FormatField, as GeneralComponentParser's message for a refused child
        // does.
        for (LoggingEvent event : events) {
            assertEquals(Level.ERROR, event.getLevel());
            invalid += event.getRenderedMessage().contains("不是合法的报文配置文件") ? 1 : 0;
            String cause = event.getThrowableInformation() == null ? ""
                    : String.valueOf(event.getThrowableInformation().getThrowable().getMessage());
            wrongChildNamed |= cause.contains(StringFormatter.class.getName()) && cause.contains(FormatField.class.getName());
        }
        assertEquals(3, invalid);
        assertTrue(wrongChildNamed);
    }

    @Test
    public void missingFolderIsLoggedAndNothingIsThrown() throws Exception {
        FormatLoader loader = new FormatLoader();
        List<LoggingEvent> events = logged(() -> loader.loadFormatDefines("src/test/resources/missing"));
        // A missing folder yields exactly one error event and leaves the loader without defines.
        assertEquals(1, events.size());
        assertEquals(Level.ERROR, events.get(0).getLevel());
        assertNull(loader.getFormatDefine("customer"));
    }

    @Test
    public void formattersLogOnlyWhenDebugIsOn() throws Exception {
        // The fixed formatter logs a DEBUG event naming itself first, while keyValue logs nothing
        // for the same data.
        List<LoggingEvent> debugOn = logged(() -> format("fixed", map("id", "A01"), "customer"));
        assertTrue(debugOn.get(0).getRenderedMessage().contains("fixed"));
        assertEquals(Level.DEBUG, debugOn.get(0).getLevel());
        assertEquals(0, logged(() -> format("keyValue", map("id", "A01"), "customer")).size());
    }
}
