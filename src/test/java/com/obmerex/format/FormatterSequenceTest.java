/*
 * Checks the sequence formatter on the envelope define. It covers a full round trip and how the
 * sequence's filter decision changes what is read and how many characters are consumed.
 */
package com.obmerex.format;

import static com.obmerex.format.Configured.format;
import static com.obmerex.format.Configured.map;
import static com.obmerex.format.Configured.text;
import static com.obmerex.format.Configured.unformat;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class FormatterSequenceTest {

    @Test
    public void eachPartGoesThroughTheFormatterAndDefineItNames() throws Exception {
        Map<String, Object> data = map("kind", "customer", "id", "A01", "name", "Li", "end", "END");
        Object out = format("sequence", data, "envelope");
        // The 27 characters are the kind "customer" (8), the id padded to 6, the name padded to 10
        // and "END" (3).
        assertEquals("customerA01   Li        END", text(out));
        UnformatResult result = unformat("sequence", out, null, "envelope");
        assertEquals(data, result.dataObject);
        assertEquals(27, result.parsedLength);
    }

    @Test
    public void filterSkipsAPartOrStops() throws Exception {
        // With kind "none" the body is skipped, so 8 + 3 = 11 characters are read. With kind
        // "end", reading stops after the 8-character kind.
        UnformatResult skipped = unformat("sequence", "none    TRL", null, "envelope");
        assertEquals(map("kind", "none", "end", "TRL"), skipped.dataObject);
        assertEquals(11, skipped.parsedLength);

        UnformatResult stopped = unformat("sequence", "end     TRL", null, "envelope");
        assertEquals(map("kind", "end"), stopped.dataObject);
        assertEquals(8, stopped.parsedLength);
    }
}
