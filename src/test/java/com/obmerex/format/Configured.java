/*
 * Gives tests one shared FormatLoader, filled once from the test resource folders when the class
 * is loaded, plus shortcuts that look up formatters and defines by name and build test data.
 * format and unformat pass the same loader as the third argument.
 */
package com.obmerex.format;

import com.obmerex.format.loader.FormatLoader;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The test configuration under src/test/resources, loaded once as a caller loads it.
 */
public class Configured {

    public static final FormatLoader LOADER = new FormatLoader();

    static {
        LOADER.loadFormatters("src/test/resources/formatters");
        LOADER.loadFormatDefines("src/test/resources/defines");
    }

    public static Object format(String formatter, Object data, String define) throws FormatException {
        return LOADER.getFormatter(formatter).format(data, LOADER.getFormatDefine(define), LOADER);
    }

    public static UnformatResult unformat(String formatter, Object source, Object target, String define)
            throws FormatException {
        return LOADER.getFormatter(formatter).unformat(source, target, LOADER.getFormatDefine(define), LOADER);
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Arguments alternate key and value. An odd count fails on the missing value, and null
        // values are kept as entries.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static List<Object> list(Object... items) {
        return Arrays.asList(items);
    }

    /**
     * Decodes formatter output as GBK, and throws ClassCastException when the output is not a byte
     * array.
     */
    public static String text(Object bytes) {
        return new String((byte[]) bytes, Charset.forName("GBK"));
    }
}
