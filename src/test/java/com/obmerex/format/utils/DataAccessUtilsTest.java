/*
 * Tests data access through the fixed formatter using the shared configured helpers: a record
 * built by reference must format and unformat back to an equal map. A missing reference target and
 * a class name that cannot be created must fail with distinct error codes. An EMP account
 * collection must nest its owner collection under the owner field name.
 */
package com.obmerex.format.utils;

import static com.obmerex.format.Configured.LOADER;
import static com.obmerex.format.Configured.format;
import static com.obmerex.format.Configured.map;
import static com.obmerex.format.Configured.text;
import static com.obmerex.format.Configured.unformat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.define.FormatField;

import java.util.Map;

import org.junit.Test;

public class DataAccessUtilsTest {

    @Test
    public void fieldByReferenceIsFormattedAndReadBackIntoTheSameObject() throws Exception {
        Map<String, Object> data = map("code", "X1", "id", "A01", "name", "Li");
        Object out = format("fixed", data, "withRef");
        // Each value is left-aligned and space-padded to its field width: "X1" to 4, "A01" to 6
        // and "Li" to 10, giving 20 characters.
        assertEquals("X1  A01   Li        ", text(out));
        assertEquals(data, unformat("fixed", out, null, "withRef").dataObject);
    }

    @Test
    public void referenceWithoutResourceCollectionIsAConfigurationError() {
        // Unlike the helpers, this calls the formatter's two-argument format directly, with no
        // loader, and expects a configuration error.
        FormatException e = assertThrows(FormatException.class, () -> LOADER.getFormatter("fixed")
                .format(map("code", "X1"), LOADER.getFormatDefine("withRef")));
        assertEquals(FormatException.ERRORCODE_INVALID_CONFIGURATION, e.getErrorCode());
    }

    @Test
    public void objectClassThatCannotBeCreatedFails() {
        FormatField field = new FormatField();
        field.setObjectClass("com.obmerex.NoSuchClass");
        FormatException e = assertThrows(FormatException.class,
                () -> DataAccessUtils.getOrCreateData(null, field, new FormatContext()));
        assertEquals(FormatException.ERRORCODE_COMMON, e.getErrorCode());
    }

    @Test
    public void empCollectionsNestUnderTheirFieldNames() throws Exception {
        // The 16-character source holds "A01" in a 6-wide field and "Li" in a 10-wide one,
        // matching the widths used when formatting.
        KeyedCollection account = (KeyedCollection) unformat("fixed", "A01   Li        ", null, "account").dataObject;
        assertEquals("A01", account.get("id"));
        KeyedCollection owner = (KeyedCollection) account.get("owner");
        assertEquals("owner", owner.getId());
        assertEquals("Li", owner.get("name"));
    }
}
