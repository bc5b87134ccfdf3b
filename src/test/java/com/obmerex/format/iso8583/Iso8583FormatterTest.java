/*
 * Exercises ISO 8583 handling through configured formatters (binary, hex, EBCDIC and 192-field
 * bitmaps, and a form without a bitmap) and directly through Iso8583Message and Iso8583Field. It
 * checks round trips, byte layout, bitmap sizing, reserved field numbers, binary fields, the text
 * dump and the error code each fault yields.
 */
package com.obmerex.format.iso8583;

import static com.obmerex.format.Configured.format;
import static com.obmerex.format.Configured.map;
import static com.obmerex.format.Configured.text;
import static com.obmerex.format.Configured.unformat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obmerex.format.FormatException;
import com.obmerex.format.UnformatResult;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class Iso8583FormatterTest {

    /**
     * All values are strings, so round-trip equality needs unformat to give back the same text,
     * such as "12.50" for the amount.
     */
    private static final Map<String, Object> PAYMENT = map("pan", "6225880012345678", "amount", "12.50",
            "terminal", "T1", "extra", "hello");

    private static byte[] payment(String formatter) throws FormatException {
        return (byte[]) format(formatter, PAYMENT, "payment");
    }

    /**
     * Builds a 192-field message whose bitmaps are not forced to full size. Each index gets a
     * fixed 3-character field holding the index as text.
     */
    private static Iso8583Message unforced(int... indexes) throws FormatException {
        Iso8583Message message = new Iso8583Message();
        message.setUse192Fields(true);
        message.setForceUse128Bitmap(false);
        message.setForceUse192Bitmap(false);
        for (int index : indexes) {
            message.setField(index, new Iso8583Field(String.valueOf(index), Iso8583Field.TYPE_FIXED, null, 3));
        }
        return message;
    }

    @Test
    public void bitmapMessagesRoundTripInEachMode() throws Exception {
        for (String formatter : new String[] {"iso", "isoHex", "isoEbcdic", "iso192"}) {
            byte[] out = payment(formatter);
            UnformatResult result = unformat(formatter, out, null, "payment");
            assertEquals(formatter, PAYMENT, result.dataObject);
            assertEquals(formatter, out.length, result.parsedLength);
        }
    }

    @Test
    public void layoutFollowsTheFormatterSettings() throws Exception {
        byte[] binary = payment("iso");
        assertEquals("0200", new String(binary, 0, 4));
        assertEquals((byte) 0xD0, binary[4]);

        byte[] hex = payment("isoHex");
        // In hex mode the message type is packed two digits per byte, so 0200 becomes 0x02 0x00,
        // and the bitmap follows as 16 hex characters.
        assertArrayEquals(new byte[] {0x02, 0x00}, Arrays.copyOf(hex, 2));
        assertEquals("5000000000800010", new String(hex, 2, 16));

        byte[] ebcdic = payment("isoEbcdic");
        assertArrayEquals(new byte[] {(byte) 0xF0, (byte) 0xF2, (byte) 0xF0, (byte) 0xF0}, Arrays.copyOf(ebcdic, 4));

        byte[] fields192 = payment("iso192");
        assertEquals((byte) 0xD0, fields192[4]);
        assertEquals((byte) 0x84, fields192[12]);
    }

    @Test
    public void messageTypeWithoutItsOwnDictionaryUsesTheDefaultOne() throws Exception {
        // The iso formatter has no dictionary tied to 0800, so its untyped default dictionary
        // serves both directions.
        Object out = format("iso", map("code", "7"), "echo");
        assertEquals("0800", text(out).substring(0, 4));
        assertEquals(map("code", "7"), unformat("iso", out, null, "echo").dataObject);
    }

    @Test
    public void noBitmapMessageRoundTrip() throws Exception {
        byte[] out = payment("isoPlain");
        // After 0200 come the PAN with the 2-digit length 16, the amount as 12 digits with two
        // implied decimals (12.50 as 1250), the terminal padded to 8, and extra with the 3-digit
        // length 005. When fields are absent, their lengths read 00 and 000 and the terminal is 8
        // spaces, and 1.005 is written as 101.
        assertEquals("0200166225880012345678000000001250T1      005hello", text(out));
        assertEquals(PAYMENT, unformat("isoPlain", out, null, "payment").dataObject);
        // 1.005 lies just below its half cent as a double
        assertEquals("020000000000000101        000", text(format("isoPlain", map("amount", "1.005"), "payment")));
    }

    @Test
    public void unforcedBitmapIsAsLongAsTheHighestFieldNeeds() throws Exception {
        // Before the bitmap come 4 bytes, and each field adds 3. Field 2 needs one 8-byte bitmap,
        // field 70 needs two and field 150 needs three, giving bitmaps of 8, 16 and 24 bytes.
        assertEquals(4 + 8 + 3, unforced(2).getBytes().length);
        assertEquals(4 + 16 + 6, unforced(2, 70).getBytes().length);
        byte[] bytes = unforced(2, 70, 150).getBytes();
        assertEquals(4 + 24 + 9, bytes.length);

        Iso8583Message parsed = unforced(2, 70, 150);
        // parseBytes returns the count of bytes consumed, which must equal the whole message.
        assertEquals(bytes.length, parsed.parseBytes(bytes, false));
        assertEquals("150", parsed.getField(150).getValue());
    }

    @Test
    public void bitmapFieldsAreReservedOnlyInTheirModes() throws Exception {
        Iso8583Field field = new Iso8583Field("X", Iso8583Field.TYPE_FIXED, null, 1);
        Iso8583Message fields64 = new Iso8583Message();
        fields64.setUse128Fields(false);
        fields64.setField(1, field);
        Iso8583Message fields192 = unforced();
        // In 192-field mode fields 1 and 65 are refused, and so is 193, past the last field. In
        // 64-field mode 65 lies past the end, while field 1 is accepted as data.
        for (int index : new int[] {1, 65, 193}) {
            assertEquals(FormatException.ERRORCODE_INVALID_CONFIGURATION,
                    assertThrows(FormatException.class, () -> fields192.setField(index, field)).getErrorCode());
        }
        assertEquals(FormatException.ERRORCODE_INVALID_CONFIGURATION,
                assertThrows(FormatException.class, () -> fields64.setField(65, field)).getErrorCode());
    }

    @Test
    public void binaryFieldsAreNotConvertedToEbcdicWhateverTheCaseOfTheirType() throws Exception {
        byte[] mac = {0x41, (byte) 0xC1};
        // With EBCDIC on, the binary fixed field keeps its bytes and is padded with zero bytes to
        // length 4.
        byte[] fixed = new Iso8583Field(mac, Iso8583Field.TYPE_FIXED, "B", 4).getBytes(true);
        assertArrayEquals(new byte[] {0x41, (byte) 0xC1, 0, 0}, fixed);
        byte[] variable = new Iso8583Field(mac, Iso8583Field.TYPE_LLVAR, "B", 4).getBytes(true);
        // Only the length prefix is converted, 2 becoming the EBCDIC digits 0xF0 0xF2, while the
        // data bytes are unchanged.
        assertArrayEquals(new byte[] {(byte) 0xF0, (byte) 0xF2, 0x41, (byte) 0xC1}, variable);
        Iso8583Field parsed = new Iso8583Field(null, Iso8583Field.TYPE_FIXED, "B", 4);
        parsed.parseBytes(fixed, 0, true);
        assertArrayEquals(mac, (byte[]) parsed.getValue());
    }

    @Test
    public void toStringShowsTheBitmapAndFields() throws Exception {
        Iso8583Message message = new Iso8583Message();
        message.setUse128Fields(false);
        message.setField(1, new Iso8583Field("AB", Iso8583Field.TYPE_FIXED, null, 2));
        String shown = message.toString();
        // With only field 1 set in a 64-field message, the dump's first bitmap byte shows the top
        // bit alone.
        assertTrue(shown, shown.contains("BIN:10000000 00000000"));
        assertTrue(shown, shown.contains("HEX:80 00 00 00 00 00 00 00"));
        assertTrue(shown, shown.contains("第1域：AB"));
    }

    @Test
    public void isoFaults() throws Exception {
        // a message cut short
        byte[] cut = Arrays.copyOf(payment("iso"), 30);
        // Cutting the message at 30 bytes is reported as an invalid source.
        assertEquals(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE,
                assertThrows(FormatException.class, () -> unformat("iso", cut, null, "payment")).getErrorCode());
        // a bitmap naming a field the dictionary does not define (65 is data with 128 fields)
        byte[] fields192 = payment("iso192");
        assertEquals(FormatException.ERRORCODE_INVALID_CONFIGURATION,
                assertThrows(FormatException.class, () -> unformat("iso", fields192, null, "payment")).getErrorCode());
        // a message type with no dictionary of its own, and no default one
        Object echo = format("iso", map("code", "7"), "echo");
        assertEquals(FormatException.ERRORCODE_INVALID_CONFIGURATION,
                assertThrows(FormatException.class, () -> unformat("iso192", echo, null, "echo")).getErrorCode());
        // a variable field longer than its maximum
        FormatException tooLong = assertThrows(FormatException.class,
                () -> format("iso", map("pan", "62258800123456789012"), "payment"));
        // The over-long PAN is rejected as an invalid value, and format reports that rejection
        // wrapped as an output error, so both codes are checked.
        assertEquals(FormatException.ERRORCODE_OUTPUT_ERROR, tooLong.getErrorCode());
        assertEquals(FormatException.ERRORCODE_INVALID_FORMAT_VALUE, ((FormatException) tooLong.getCause()).getErrorCode());
    }
}
