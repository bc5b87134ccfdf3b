/*
 * Covers the string formatters on configured defines: fixed-length, key=value and delimited output
 * from a Map or a bean, and unformatting into a new Map, a new bean or a given object. It also
 * covers list sizing, fillers, EBCDIC and packed numbers, and the error codes for short or bad
 * input.
 */
package com.obmerex.format.string;

import static com.obmerex.format.Configured.format;
import static com.obmerex.format.Configured.list;
import static com.obmerex.format.Configured.map;
import static com.obmerex.format.Configured.text;
import static com.obmerex.format.Configured.unformat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.obmerex.format.Customer;
import com.obmerex.format.FormatException;
import com.obmerex.format.UnformatResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StringFormatterTest {

    /**
     * The customer define pads the id to 6 and the name to 10, so one record is 16 characters.
     */
    private static final String CUSTOMER = "A01   Li        ";

    private static List<Object> rows(String... ids) {
        List<Object> rows = new ArrayList<Object>();
        for (String id : ids) {
            rows.add(map("id", id));
        }
        return rows;
    }

    private static int errorCode(String formatter, Object source, String define) {
        return assertThrows(FormatException.class, () -> unformat(formatter, source, null, define)).getErrorCode();
    }

    @Test
    public void formatsMapOrBeanIntoFixedLengthFields() throws Exception {
        assertEquals(CUSTOMER, text(format("fixed", map("id", "A01", "name", "Li"), "customer")));
        Customer customer = new Customer();
        customer.setId("A01");
        customer.setName("Li");
        assertEquals(CUSTOMER, text(format("fixed", customer, "customerBean")));
    }

    @Test
    public void constantsDictionaryLengthsAndNumbersRoundTrip() throws Exception {
        Object out = format("fixed", map("type", "XX", "code", "AB", "amount", "12.5", "count", "1250"), "order");
        // The type comes from a constant, so "XX" is replaced by "OR", and the code is padded to
        // 4. The amount and count take 10 digits each, the amount with two implied decimals (12.5
        // as 1250), which unformat turns back into "12.50"; 1.005 comes out as 101.
        assertEquals("ORAB  00000012500000001250", text(out));
        assertEquals(map("type", "OR", "code", "AB", "amount", "12.50", "count", "1250"),
                unformat("fixed", out, null, "order").dataObject);
        // 1.005 lies just below its half cent as a double
        assertEquals("ORAB  00000001010000000001",
                text(format("fixed", map("code", "AB", "amount", "1.005", "count", "1"), "order")));
    }

    @Test
    public void formatTypeStringGivesTextWithAttributesAndValues() throws Exception {
        assertEquals("id=A01;name=Li;", format("keyValue", map("id", "A01", "name", "Li"), "customer"));
        // A "$" in a name is written literally.
        assertEquals("US$=5;", format("keyValue", map("US$", "5"), "price"));
    }

    @Test
    public void unformatsIntoNewMapNewBeanOrGivenObject() throws Exception {
        UnformatResult result = unformat("fixed", CUSTOMER + "tail", null, "customer");
        assertEquals(map("id", "A01", "name", "Li"), result.dataObject);
        // Reading stops after the 16 defined characters and leaves "tail" unread.
        assertEquals(16, result.parsedLength);

        Customer customer = (Customer) unformat("fixed", CUSTOMER, null, "customerBean").dataObject;
        assertEquals("A01", customer.getId());
        assertEquals("Li", customer.getName());

        Map<String, Object> given = map("kept", "yes");
        // A given target is filled in place and returned, and its existing entries are kept.
        assertSame(given, unformat("fixed", CUSTOMER, given, "customer").dataObject);
        assertEquals(map("kept", "yes", "id", "A01", "name", "Li"), given);
    }

    @Test
    public void shortInputIsNothingToUnformat() {
        // Eight characters cannot fill the 16-character record, which is reported as nothing to
        // unformat.
        assertEquals(FormatException.ERRORCODE_NOTHING_TO_UNFORMAT, errorCode("fixed", "A01   Li", "customer"));
    }

    @Test
    public void formatRejectsANonNumericAmount() {
        FormatException e = assertThrows(FormatException.class,
                () -> format("fixed", map("code", "AB", "amount", "12,5", "count", "1"), "order"));
        assertEquals(FormatException.ERRORCODE_INVALID_FORMAT_VALUE, e.getErrorCode());
    }

    @Test
    public void delimitedRecordsRoundTripWithoutTrailingDelimiters() throws Exception {
        Map<String, Object> batch = map("count", "2",
                "rows", list(map("id", "A01", "name", "Li"), map("id", "B02", "name", "Wang")));
        Object out = format("csv", batch, "batch");
        // Fields are separated by "," and records by ";", with no delimiter after the last one; 17
        // is the whole text.
        assertEquals("2,A01,Li;B02,Wang", text(out));
        UnformatResult result = unformat("csv", out, null, "batch");
        assertEquals(batch, result.dataObject);
        assertEquals(17, result.parsedLength);
    }

    @Test
    public void fillersWithoutChildrenAreSkippedOnUnformat() throws Exception {
        Map<String, Object> padded = map("id", "A01", "gap", null, "name", "Li");
        for (String formatter : new String[] {"fixed", "csv"}) {
            Object out = format(formatter, padded, "padded");
            // For the maps to be equal, the result must still hold "gap" with a null value in both
            // formats.
            assertEquals(formatter, padded, unformat(formatter, out, null, "padded").dataObject);
        }
    }

    @Test
    public void delimitedSourceEndingBeforeItsCountIsNothingToUnformat() {
        assertEquals(FormatException.ERRORCODE_NOTHING_TO_UNFORMAT, errorCode("csv", "2,A01,Li", "batch"));
    }

    @Test
    public void listsAreReadBySizeFromFieldFixedSizeProviderOrToTheEnd() throws Exception {
        Map<String, Object> lists = map("count", "2", "byField", rows("A01", "B02"), "fixed", rows("C03"),
                "provided", rows("D04"), "rest", rows("E05", "F06"));
        Object out = format("fixed", lists, "lists");
        // The count "02" sets byField's size and fixed takes one record. provided takes the size
        // its provider returns, and rest reads to the end of the input.
        assertEquals("02A01B02C03D04E05F06", text(out));
        assertEquals(lists, unformat("fixed", out, null, "lists").dataObject);
    }

    @Test
    public void listMarkersNumberEachRecord() throws Exception {
        // Each record is prefixed with its zero-based index, its one-based number and the list
        // size, e.g. "0/1/2:" before A01.
        assertEquals("0/1/2:A011/2/2:B02", text(format("fixed", map("rows", rows("A01", "B02")), "numbered")));
    }

    @Test
    public void listSizeFaults() {
        // a size field that is not a number
        assertEquals(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, errorCode("fixed", "x2A01B02", "lists"));
        // a known count with fewer records than it names
        assertEquals(FormatException.ERRORCODE_NOTHING_TO_UNFORMAT, errorCode("fixed", "05A01B02", "lists"));
    }

    @Test
    public void ebcdicAndPackedNumbersInFixedLengthFields() throws Exception {
        // The name is written in EBCDIC and padded with EBCDIC spaces (0x40) to 6 bytes. 123 is
        // packed as BCD into 0x01 0x23 and left-padded with a zero byte to 3 bytes.
        byte[] out = (byte[]) format("fixed", map("name", "AB12", "amount", "123"), "host");
        assertArrayEquals(new byte[] {(byte) 0xC1, (byte) 0xC2, (byte) 0xF1, (byte) 0xF2, 0x40, 0x40, 0x00, 0x01, 0x23},
                out);
        assertEquals(map("name", "AB12", "amount", "123"), unformat("fixed", out, null, "host").dataObject);
    }
}
