/*
 * Tests the XML formatter on a customer record with an attribute, a CDATA-wrapped name and a
 * repeated item list. The record must format to the expected markup and in each of four output
 * forms selected by format type. Unformatting must rebuild the same map. A namespaced source must
 * yield a different result per not-found mode, and malformed input must be rejected with its own
 * error code.
 */
package com.obmerex.format.xml;

import static com.obmerex.format.Configured.format;
import static com.obmerex.format.Configured.list;
import static com.obmerex.format.Configured.map;
import static com.obmerex.format.Configured.unformat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obmerex.format.FormatException;
import com.obmerex.format.loader.FormatLoader;

import java.util.Map;

import org.junit.Test;

public class XMLFormatterTest {

    private static final Map<String, Object> CUSTOMER = map("id", "A01", "name", "Li & Co",
            "items", list(map("sku", "S1"), map("sku", "S2")));

    /**
     * The name is emitted as CDATA because it contains an ampersand, and each list entry becomes
     * its own item element inside items.
     */
    private static final String CUSTOMER_XML = "<customer id=\"A01\"><name><![CDATA[Li & Co]]></name>"
            + "<items><item><sku>S1</sku></item><item><sku>S2</sku></item></items></customer>";

    private static final String PAY = "<p:pay xmlns:p=\"urn:pay\"><p:amount>10</p:amount></p:pay>";

    @Test
    public void formatsTagsAttributesAndTextInEveryOutputForm() throws Exception {
        // endsWith allows any leading text before the root element in the string output.
        assertTrue(((String) format("xml", CUSTOMER, "xmlCustomer")).endsWith(CUSTOMER_XML));

        // A separately loaded formatter is used because the loop below changes its format type.
        FormatLoader loader = new FormatLoader();
        loader.loadFormatters("src/test/resources/formatters");
        loader.loadFormatDefines("src/test/resources/defines");
        XMLFormatter formatter = (XMLFormatter) loader.getFormatter("xml");
        Class<?>[] forms = {org.w3c.dom.Document.class, org.w3c.dom.Element.class,
                org.dom4j.Document.class, org.dom4j.Element.class};
        // Format types 1 to 4 map to forms[type - 1]. For example, type 3 must produce a dom4j
        // Document.
        for (int type = 1; type <= 4; type++) {
            formatter.setFormatType(type);
            Object out = formatter.format(CUSTOMER, loader.getFormatDefine("xmlCustomer"), loader);
            assertTrue(out.getClass().getName(), forms[type - 1].isInstance(out));
        }
    }

    @Test
    public void unformatsByPathXPathAndMultiIntoLists() throws Exception {
        // Unformatting the markup must give back exactly CUSTOMER, including the two-entry items
        // list.
        assertEquals(CUSTOMER, unformat("xml", CUSTOMER_XML, null, "xmlCustomer").dataObject);
    }

    @Test
    public void namespacedXPathAndEachNotFoundMode() throws Exception {
        // The define resolves the p prefix to urn:pay so that namespaced paths can match.
        Map<?, ?> pay = (Map<?, ?>) unformat("xmlNs", PAY, null, "xmlPay").dataObject;
        assertEquals("10", pay.get("amount"));
        // None of memo, fee or tips appears in the source. memo is stored as null, fee is left
        // out, and tips becomes an empty list.
        assertTrue(pay.containsKey("memo"));
        assertNull(pay.get("memo"));
        assertFalse(pay.containsKey("fee"));
        assertEquals(list(), pay.get("tips"));

        // The strict define reads the same source, but a missing node must raise the not-found
        // error instead.
        FormatException e = assertThrows(FormatException.class, () -> unformat("xmlNs", PAY, null, "xmlPayStrict"));
        assertEquals(FormatException.ERRORCODE_UNFORMAT_CONTENT_NOT_FOUND, e.getErrorCode());
    }

    @Test
    public void sourceThatIsNotXmlIsInvalid() {
        // The root tag is never closed, so parsing fails before any field is read.
        FormatException e = assertThrows(FormatException.class, () -> unformat("xml", "<customer>", null, "xmlCustomer"));
        assertEquals(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, e.getErrorCode());
    }
}
