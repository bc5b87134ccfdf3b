/*
 * Builds and parses ISO 8583 messages made of a message type, one to three 64-bit bitmaps and the
 * numbered fields they mark. Callers fill fields with setField, which checks the index against the
 * 64, 128 or 192 field mode; getBytes writes the type, uses getBitmap to derive the bitmaps from
 * the fields present, and writes each field in index order. parseBytes does the reverse, using
 * fields already registered as templates for each index found. The field-mode and encoding flags
 * must match between writer and reader, because the reader relies on them to find bitmap sizes and
 * reserved indexes.
 */
package com.obmerex.format.iso8583;

import com.obmerex.format.FormatException;
import com.obmerex.format.utils.EBCDIC2GBKConverter;
import com.obmerex.format.utils.FormatUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Iso8583Message {

    /**
     * Four-character message type; parseMessageType overwrites it with the decoded, zero-padded
     * value.
     */
    private String messageType = "0020";
    private boolean compressedMessageType = false;
    /**
     * True writes each bitmap as 8 raw bytes; false writes it as 16 uppercase hex characters.
     */
    private boolean binaryBitmap = true;

    private boolean use128Fields = true;
    /**
     * With 128 fields enabled, emits the second bitmap even when no field above 64 is set.
     */
    private boolean forceUse128Bitmap = true;
    private boolean use192Fields = false;
    /**
     * With 192 fields enabled, emits the third bitmap even when no field above 128 is set.
     */
    private boolean forceUse192Bitmap = true;

    private boolean useEBCDIC = false;

    private Map<Integer, Iso8583Field> fields = new HashMap<Integer, Iso8583Field>();

    /**
     * Mask for bit j of a bitmap byte, highest bit first, so TESTER[0] selects the lowest-numbered
     * field in that byte.
     */
    public static final byte[] TESTER = {(byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x8, (byte) 0x4,
            (byte) 0x2, (byte) 0x1};

    /**
     * 设置域的值
     *
     * @param index 域序号，允许的范围见checkIndex
     * @param field 域值，详见Iso8583Field类的说明
     */
    public void setField(int index, Iso8583Field field) throws FormatException {
        checkIndex(index);
        fields.put(index, field);
    }

    /**
     * Reserved indexes depend on the mode at call time: in 192 mode, field 1 and field 65 hold
     * bitmaps; in 128 mode, only field 1 does; in 64 mode, 1 to 64 are all data fields.
     */
    protected void checkIndex(int index) throws FormatException {
        String errorMessage = null;
        if (use192Fields) {
            if (index == 1) {
                errorMessage = "第1个域用于65~128域的扩展位图，不能存放用户数据！";
            } else if (index == 65) {
                errorMessage = "第65个域用于129~192域的扩展位图，不能存放用户数据！";
            } else if (index < 2 || index > 192) {
                errorMessage = "域序号[" + index + "]超出范围，必须为2~192之间的正整数！";
            }
        } else if (use128Fields) {
            if (index == 1) {
                errorMessage = "第1个域用于65~128域的扩展位图，不能存放用户数据！";
            } else if (index < 2 || index > 128) {
                errorMessage = "域序号[" + index + "]超出范围，必须为2~128之间的正整数！";
            }
        } else {
            if (index < 1 || index > 64) {
                errorMessage = "域序号[" + index + "]超出范围，必须为1~64之间的正整数！";
            }
        }
        if (errorMessage != null) {
            throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, errorMessage);
        }
    }

    /**
     * 格式化ISO8583报文
     *
     * @return 格式化后的报文字节数组
     */
    public byte[] getBytes() throws FormatException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Validates the type before any byte is written, so a bad type leaves no partial
            // output.
            int msgType = Integer.parseInt(messageType);
            if (msgType < 0 || msgType > 9999) {
                throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "非法的messageType[" +
                        messageType + "]！必须为4位整数！");
            }
        } catch (NumberFormatException e) {
            throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "非法的messageType[" +
                    messageType + "]！必须为4位整数！");
        }
        try {

            //输出messageType
            if (compressedMessageType) { //输出压缩的messageType
                baos.write(FormatUtils.compressNumeric(new BigDecimal(messageType)));
            } else { //输出非压缩的messageType
                byte[] msgTypeBytes = FormatUtils.toFixedLen(messageType, 4, '0', "right").getBytes();
                if (useEBCDIC) {
                    msgTypeBytes = EBCDIC2GBKConverter.GBK2EBCDIC(msgTypeBytes);
                }
                baos.write(msgTypeBytes);
            }

            //输出bitmap
            byte[] bitMap = getBitmap();
            byte[] bitMap64 = FormatUtils.subArray(bitMap, 0, 8);
            // The primary bitmap always comes first, even when getBitmap returned 16 or 24 bytes.
            writeBitmap(baos, bitMap64);

            //输出各非空域
            //bitMap的第1位决定是否存在第二个bitmap
            //bitMap的第65位决定是否存在第三个bitmap
            int length = bitMap.length;
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < 8; j++) {
                    int index = i * 8 + j + 1;
                    // The second bitmap goes where field 1 would be, directly after the primary
                    // bitmap and before field 2; parseBytes reads it in the same place.
                    if (index == 1 && length > 8) { //第1个域是bitmap2
                        byte[] bitMap128 = FormatUtils.subArray(bitMap, 8, 16);
                        writeBitmap(baos, bitMap128);
                    } else if (index == 65 && length > 16) { //第65个域是bitmap3
                        byte[] bitMap192 = FormatUtils.subArray(bitMap, 16, 24);
                        writeBitmap(baos, bitMap192);
                    } else if ((bitMap[i] & TESTER[j]) != 0) {
                        Iso8583Field field = fields.get(index);
                        byte[] fieldBytes = field.getBytes(useEBCDIC);
                        baos.write(fieldBytes);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure is rethrown as an output error, including a FormatException raised by
            // a field.
            throw new FormatException(FormatException.ERRORCODE_OUTPUT_ERROR, "格式化ISO8583报文时发生错误！", e);
        }
        return baos.toByteArray();
    }

    /**
     * 获取位图
     *
     * @return 位图字节数组，长度为8、16或24字节
     */
    protected byte[] getBitmap() {
        // Fills each byte by shifting left once per index and adding 1 when that field exists, so
        // field 1 ends in the top bit. With only fields 2 and 3 set, byte 0 goes 0, 1, 3, then is
        // shifted five more times to 0x60.
        byte[] bitMap;
        int total = 64;
        if (use192Fields) {
            bitMap = new byte[24];
            total = 192;
        } else if (use128Fields) {
            bitMap = new byte[16];
            total = 128;
        } else {
            bitMap = new byte[8];
        }
        for (int i = 0; i < bitMap.length; i++) {
            bitMap[i] = 0;
        }
        // Highest index that has a field; it decides how many bitmap bytes are returned.
        int maxIndex = -1;
        for (int i = 1; i <= total; i++) {
            int byteCount = (i - 1) / 8;
            bitMap[byteCount] <<= 1;
            Iso8583Field field = fields.get(i);
            if (field != null) {
                bitMap[byteCount]++;
                maxIndex = i;
            }
        }
        byte[] ret;
        if (use192Fields) {
            // The top bits of byte 0 and byte 8 mark field 1 as the second bitmap and field 65 as
            // the third. Any field above 128 requires the full 24 bytes.
            if (maxIndex > 128 || forceUse192Bitmap) {
                bitMap[0] |= 0x80;
                bitMap[8] |= 0x80;
                ret = bitMap;
            } else if (maxIndex > 64 || forceUse128Bitmap) {
                bitMap[0] |= 0x80;
                ret = FormatUtils.subArray(bitMap, 0, 16);
            } else {
                ret = FormatUtils.subArray(bitMap, 0, 8);
            }
        } else if (use128Fields) {
            if (maxIndex > 64 || forceUse128Bitmap) {
                bitMap[0] |= 0x80;
                ret = bitMap;
            } else {
                ret = FormatUtils.subArray(bitMap, 0, 8);
            }
        } else {
            ret = bitMap;
        }
        return ret;
    }

    /**
     * Hex bitmaps are written through the platform default charset with no EBCDIC conversion,
     * unlike the message type.
     */
    protected void writeBitmap(ByteArrayOutputStream baos, byte[] bitMap) throws IOException {
        if (binaryBitmap) {
            baos.write(bitMap);
        } else {
            baos.write(getBitmapHex(bitMap).getBytes());
        }
    }

    protected String getBitmapHex(byte[] bitMap) {
        StringBuffer hexStr = new StringBuffer();
        for (int i = 0; i < bitMap.length; i++) {
            byte aByte = bitMap[i];
            String hex = Integer.toHexString(aByte);
            hex = FormatUtils.toFixedLen(hex, 2, '0', "right");
            hexStr.append(hex.toUpperCase());
        }
        return hexStr.toString();
    }

    /**
     * 解析源报文的messageType
     * @throws FormatException 解析报文时发生错误
     */
    public void parseMessageType(byte [] source) throws FormatException {
        // The compressed type occupies 2 bytes and the plain type occupies 4. Only a
        // NumberFormatException is reported as an invalid type.
        byte[] msgType = null;
        int msgInt;
        try {
            if (compressedMessageType) {
                msgType = FormatUtils.subArray(source, 0, 2);
                msgInt = FormatUtils.decompressNumeric(msgType).intValue();
            } else {
                msgType = FormatUtils.subArray(source, 0, 4);
                if (useEBCDIC) {
                    msgType = EBCDIC2GBKConverter.EBCDIC2GBK(msgType);
                }
                msgInt = Integer.parseInt(new String(msgType));
            }
        } catch (NumberFormatException e) {
            throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "非法的messageType[" +
                    new String(msgType) + "]！必须为4位整数！");
        }
        // Normalises the number back to a four-character string padded with '0'. A parsed 200 is
        // stored as a four-character value, which can then be used as a dictionary key.
        messageType = FormatUtils.toFixedLen(String.valueOf(msgInt), 4, '0',
                "right");
    }

    /**
     * 解析ISO8583格式源报文
     *
     * @param source         源报文
     * @param msgTypeRemoved 源报文是否已去除messageType
     * @return 解析的报文长度
     * @throws FormatException 解析报文时发生错误
     */
    public int parseBytes(byte[] source, boolean msgTypeRemoved) throws FormatException {
        int pos = 0;
        // When msgTypeRemoved is false, the type is skipped, not read or validated; call
        // parseMessageType separately to obtain it.
        if (msgTypeRemoved) {
            pos += 0;
        } else {
            if (compressedMessageType) {
                pos += 2;
            } else {
                pos += 4;
            }
        }
        try {

            //解析映射域
            byte[] bitMap = getNextBitmap(source, pos);
            pos += bitMap.length;
            // indexList grows while it is walked, because size() is re-read on every pass. Indexes
            // from the second and third bitmaps are therefore handled after the primary fields, in
            // the order getBytes wrote them.
            List<Integer> indexList = parseBitmap(bitMap, 1);
            for (int i = 0; i < indexList.size(); i++) {
                int index = indexList.get(i);
                // Field 1 is read as a bitmap with 128 or 192 fields, and field 65 only with 192, as
                // getBitmap writes them; otherwise they are parsed as data fields.
                if ((use128Fields || use192Fields) && index == 1) {  //第1个域是bitmap2
                    bitMap = getNextBitmap(source, pos);
                    pos += bitMap.length;
                    indexList.addAll(parseBitmap(bitMap, 65));
                } else if (use192Fields && index == 65) {  //第65个域是bitmap3
                    bitMap = getNextBitmap(source, pos);
                    pos += bitMap.length;
                    indexList.addAll(parseBitmap(bitMap, 129));
                } else {
                    Iso8583Field field = fields.get(index);
                    if (field == null) {
                        throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "第[" + index + "]域的格式未设置！无法解析源报文！");
                    }
                    // Each field template reports how many bytes it consumed, and that count
                    // advances pos to the next field.
                    int length = field.parseBytes(source, pos, useEBCDIC);
                    pos += length;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "待解析的报文长度不够！", e);
        }
        // The length includes the skipped message type bytes and every bitmap.
        return pos;
    }

    /**
     * 获取一段bitmap
     *
     * @param source 源数据
     * @param pos    起始位置
     * @return bitmap字节数组
     */
    protected byte[] getNextBitmap(byte[] source, int pos) {
        // The hex form needs 16 characters for the same 64 bits.
        if (binaryBitmap) {
            return FormatUtils.subArray(source, pos, pos + 8);
        } else {
            return FormatUtils.subArray(source, pos, pos + 16);
        }
    }

    /**
     * 从十六进制bitmap中解析bitmap字节数组
     *
     * @param source 十六进制bitmap值
     * @return bitmap字节数组
     */
    protected byte[] parseBitmapHex(String source) {
        // Two hex characters make one byte; for example "F2" becomes 0xF2. The caller supplies an
        // even-length string.
        byte[] ret = new byte[source.length() / 2];
        int count = 0;
        for (int i = 0; i < source.length(); i = i + 2) {
            String byteStr = source.substring(i, i + 2);
            int byteInt = Integer.parseInt(byteStr, 16);
            ret[count++] = (byte) byteInt;
        }
        return ret;
    }

    /**
     * 解析bitmap
     *
     * @param bitMap     bitmap字节数组
     * @param startIndex bitmap中第1位映射的域序号
     * @return bitmap映射的域序号列表
     * @throws FormatException 解析bitmap错误
     */
    protected List<Integer> parseBitmap(byte[] bitMap, int startIndex) throws FormatException {
        // The length must match the bitmap encoding: 8 bytes for binary or 16 characters for hex.
        // Anything else is rejected before decoding.
        if (bitMap == null || (binaryBitmap && bitMap.length != 8)
                || (!binaryBitmap && bitMap.length != 16)) {
            throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "待解析的位图为空或非法！");
        }
        if (!binaryBitmap) {
            bitMap = parseBitmapHex(new String(bitMap));
        }
        List<Integer> ret = new ArrayList<Integer>();
        for (int i = 0; i < bitMap.length; i++) {
            for (int j = 0; j < 8; j++) {
                if ((bitMap[i] & TESTER[j]) != 0) {
                    // Bit j of byte i maps to startIndex + i*8 + j. With startIndex 65, the top
                    // bit of byte 0 is index 65, the marker for the third bitmap.
                    int index = i * 8 + j;
                    ret.add(Integer.valueOf(index + startIndex));
                }
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("消息类型：" + messageType);
        // The bitmap shown is rebuilt from the fields currently held, not taken from a parsed
        // source.
        byte[] bitMap = getBitmap();
        if (bitMap.length == 24) {
            sb.append("\n位图长度：24字节，域范围：1~192");
        } else if (bitMap.length == 16) {
            sb.append("\n位图长度：16字节，域范围：1~128");
        } else if (bitMap.length == 8) {
            sb.append("\n位图长度：8字节，域范围：1~64");
        } else {
            sb.append("\n位图长度：" + bitMap.length + "，长度非法！");
            return sb.toString();
        }
        StringBuffer binaryStr = new StringBuffer();
        StringBuffer hexStr = new StringBuffer();
        for (int i = 0; i < bitMap.length; i++) {
            byte aByte = bitMap[i];
            String binary = Integer.toBinaryString(aByte);
            binary = FormatUtils.toFixedLen(binary, 8, '0', "right");
            String hex = Integer.toHexString(aByte);
            hex = FormatUtils.toFixedLen(hex, 2, '0', "right");
            if (i > 0) {
                binaryStr.append(" ");
                hexStr.append(" ");
            }
            binaryStr.append(binary);
            hexStr.append(hex.toUpperCase());
        }
        sb.append("\nBIN:" + binaryStr);
        sb.append("\nHEX:" + hexStr);
        for (int i = 0; i < bitMap.length; i++) {
            for (int j = 0; j < 8; j++) {
                // Marker bits for fields 1 and 65 have no stored field, so the null check keeps
                // them out of the listing.
                if ((bitMap[i] & TESTER[j]) != 0) {
                    int index = i * 8 + j + 1;
                    Iso8583Field field = fields.get(index);
                    if (field != null) {
                        sb.append("\n第" + index + "域：" + field.getValue());
                    }
                }
            }
        }
        return sb.toString();
    }

    public Iso8583Field getField(int index) {
        return fields.get(index);
    }

    public boolean isBinaryBitmap() {
        return binaryBitmap;
    }

    public void setBinaryBitmap(boolean binaryBitmap) {
        this.binaryBitmap = binaryBitmap;
    }

    public boolean isUse128Fields() {
        return use128Fields;
    }

    public void setUse128Fields(boolean use128Fields) {
        this.use128Fields = use128Fields;
    }

    public boolean isForceUse128Bitmap() {
        return forceUse128Bitmap;
    }

    public void setForceUse128Bitmap(boolean forceUse128Bitmap) {
        this.forceUse128Bitmap = forceUse128Bitmap;
    }

    public boolean isUse192Fields() {
        return use192Fields;
    }

    public void setUse192Fields(boolean use192Fields) {
        this.use192Fields = use192Fields;
    }

    public boolean isForceUse192Bitmap() {
        return forceUse192Bitmap;
    }

    public void setForceUse192Bitmap(boolean forceUse192Bitmap) {
        this.forceUse192Bitmap = forceUse192Bitmap;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public boolean isCompressedMessageType() {
        return compressedMessageType;
    }

    public void setCompressedMessageType(boolean compressedMessageType) {
        this.compressedMessageType = compressedMessageType;
    }

    public boolean isUseEBCDIC() {
        return useEBCDIC;
    }

    public void setUseEBCDIC(boolean useEBCDIC) {
        this.useEBCDIC = useEBCDIC;
    }
}
