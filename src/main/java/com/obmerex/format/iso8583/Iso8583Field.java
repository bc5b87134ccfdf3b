package com.obmerex.format.iso8583;

import com.obmerex.format.FormatException;
import com.obmerex.format.utils.EBCDIC2GBKConverter;
import com.obmerex.format.utils.FormatUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class Iso8583Field {

    private String dataType;

    private int fractionalDigits = 0;

    /** 域类型 */
    private int type = TYPE_FIXED;

    /** 域类型：定长域 */
    public static final int TYPE_FIXED = 0;

    /** 域类型：变长域，长度是1位数字 */
    public static final int TYPE_LVAR = 1;

    /** 域类型：变长域，长度是2位数字 */
    public static final int TYPE_LLVAR = 2;

    /** 域类型：变长域，长度是3位数字 */
    public static final int TYPE_LLLVAR = 3;

    /** 域的长度（变长域为允许的最大长度） */
    private int length = -1;

    /** 变长域的长度是否为压缩方式 */
    private boolean compressedLength = false;

    /** 数值是否为压缩方式 */
    private boolean compressedNumeric = false;

    /** 实际数据 */
    private Object value;

    public Iso8583Field() {
    }

    /**
     * <p>
     * 构造函数。
     * </p>
     * @param value 字段值
     * @param type 字段类型
     * @param dataType 字段值类型
     * @param length 字段长度
     */
    public Iso8583Field(Object value, int type, String dataType, int length) {
        this(value, type, dataType, length, 0);
    }

    /**
     * <p>
     * 构造函数。
     * </p>
     * @param value 字段值
     * @param type 字段类型
     * @param dataType 字段值类型
     * @param length 字段长度
     * @param fractionalDigits 小数位数
     */
    public Iso8583Field(Object value, int type, String dataType, int length, int fractionalDigits) {
        this.value = value;
        this.type = type;
        this.dataType = dataType;
        this.length = length;
        this.fractionalDigits = fractionalDigits;
    }

    /**
     * <p>
     * 取域的值。
     * </p>
     * @return 返回域的值
     */
    public Object getValue() {
        return value;
    }

    /**
     * <p>
     * 取域的字节值。
     * </p>
     * @param useEBCDIC 是否转换为EBCDIC码
     * @return 返回域的字节值
     * @throws IOException 流处理异常
     * @throws FormatException 格式化异常
     */
    public byte[] getBytes(boolean useEBCDIC) throws IOException, FormatException {
        String encoding = "GBK";
        Object value = getValue();
        if (value == null) {
            value = "";
        }

        byte[] valueBytes;
        if (this.value instanceof byte[]) {
            valueBytes = (byte[]) value;
        } else {
            try {
                valueBytes = value.toString().getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "不支持的字符编码[" + encoding + "]！", e);
            }
        }
        byte[] ret;
        if (type == TYPE_FIXED) {
            if (length < 1) {
                throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "长度设置错误！定长域的长度应该为正整数！");
            }
            String padChar = " ";
            String alignment = "left";
            String dataType = this.dataType == null ? null : this.dataType.toLowerCase();
            if ("b".equals(dataType)) {
                padChar = "\u0000";
            } else if ("n".equals(dataType)) {
                if (fractionalDigits > 0) {
                    String valueStr = null;
                    try {
                        valueStr = new String(valueBytes).trim();
                        if (valueStr.length() == 0) {
                            valueStr = "0";
                        }
                        BigDecimal bd = new BigDecimal(valueStr);
                        for (int i = 0; i < fractionalDigits; i++) {
                            bd = bd.multiply(new BigDecimal(10));
                        }
                        bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
                        valueBytes = bd.toString().getBytes();

                    } catch (NumberFormatException e) {
                        throw new FormatException(FormatException.ERRORCODE_INVALID_FORMAT_VALUE, valueStr + "不是数字！");
                    }

                }
                padChar = "0";
                alignment = "right";
            }


            byte[] padCharBytes = padChar.getBytes();
            if (useEBCDIC && !"b".equals(dataType)) {
                padCharBytes = EBCDIC2GBKConverter.GBK2EBCDIC(padCharBytes);
                valueBytes = EBCDIC2GBKConverter.GBK2EBCDIC(valueBytes);
            }
            ret = FormatUtils.toFixedLen(valueBytes, length, padCharBytes[0], alignment);
        } else {
            ret = getVarField(valueBytes, type, useEBCDIC);
        }
        return ret;
    }

    /**
     * <p>
     * 构造变长域的字节内容。
     * </p>
     * @param valueBytes 实际数据
     * @param lCount 变长域的长度是几位（通常为1~3）
     * @param useEBCDIC 是否转换为EBCDIC码
     * @return 返回变长域的字节内容
     * @throws IOException 流处理异常
     * @throws FormatException 格式化异常
     */
    protected byte[] getVarField(byte[] valueBytes, int lCount, boolean useEBCDIC)
        throws IOException, FormatException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int length = valueBytes.length;
        if (this.length > 0 && length > this.length) {
            throw new FormatException(FormatException.ERRORCODE_INVALID_FORMAT_VALUE, "数据取值超过该域定义的最大长度["
                    + this.length + "]！");
        }
        if (compressedLength) {
            baos.write(FormatUtils.compressNumeric(new BigDecimal(length)));
        } else {
            String lengthStr = String.valueOf(length);
            int maxLength = (int) Math.pow(10, lCount) - 1;
            if (length > maxLength) {
                throw new FormatException(FormatException.ERRORCODE_INVALID_FORMAT_VALUE, "数据取值超过最大长度["
                        + maxLength + "]！");
            }
            lengthStr = FormatUtils.toFixedLen(lengthStr, lCount, '0', "right");
            byte[] lengthBytes = lengthStr.getBytes();
            if (useEBCDIC) {
                lengthBytes = EBCDIC2GBKConverter.GBK2EBCDIC(lengthBytes);
            }
            baos.write(lengthBytes);
        }
        if (useEBCDIC && !"b".equalsIgnoreCase(getDataType())) {
            valueBytes = EBCDIC2GBKConverter.GBK2EBCDIC(valueBytes);
        }
        baos.write(valueBytes);
        return baos.toByteArray();
    }

    /**
     * <p>
     * 解析字段字节内容。
     * </p>
     * @param source 要解析的字节数组
     * @param pos 字段值开始的位置偏移
     * @param useEBCDIC 源数据是否采用EBCDIC编码
     * @return 返回解析的字节个数
     * @throws FormatException 格式化异常
     */
    public int parseBytes(byte[] source, int pos, boolean useEBCDIC) throws FormatException {
        String encoding = "GBK";
        int start = pos;
        byte[] valueBytes;
        if (type == TYPE_FIXED) {
            if (this.length < 1) {
                throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "长度设置错误！定长域的长度应该为正整数！");
            }
            valueBytes = FormatUtils.subArray(source, pos, (pos + this.length));
            pos += this.length;
        } else {
            int length;
            if (compressedLength) {
                int lengthLength = (type + 1) / 2;
                byte[] lengthBytes = FormatUtils.subArray(source, pos, (pos + lengthLength));
                pos += lengthLength;
                length = FormatUtils.decompressNumeric(lengthBytes).intValue();
            } else {
                byte[] lengthBytes = FormatUtils.subArray(source, pos, (pos + type));
                pos += type;
                if (useEBCDIC) {
                    lengthBytes = EBCDIC2GBKConverter.EBCDIC2GBK(lengthBytes);
                }
                try {
                    length = Integer.parseInt(new String(lengthBytes));
                } catch (NumberFormatException e) {
                    throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "变长域长度[" + new String(lengthBytes) + "]错误！", e);
                }
            }
            if (length < 0 || length > source.length - pos
                    || (this.length > 0 && length > this.length)) {
                throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "变长域长度[" + length + "]错误！");
            }
            valueBytes = FormatUtils.subArray(source, pos, (pos + length));
            pos += length;
        }
        if (useEBCDIC && !"b".equalsIgnoreCase(this.dataType)) {
            valueBytes = EBCDIC2GBKConverter.EBCDIC2GBK(valueBytes);
        }
        String dataType = this.dataType == null ? null : this.dataType.toLowerCase();
        if (type == TYPE_FIXED) {
            String padChar = " ";
            String alignment = "left";
            if ("b".equals(dataType)) {
                padChar = "\u0000";
            } else if ("n".equals(dataType)) {
                padChar = "0";
                alignment = "right";
            }
            valueBytes = FormatUtils.removePadChar(valueBytes, padChar.getBytes()[0], alignment);

            if ("n".equals(dataType) && fractionalDigits > 0) {
                String valueStr = null;
                try {
                    valueStr = new String(valueBytes).trim();
                    if (valueStr.length() == 0) {
                        valueStr = "0";
                    }
                    BigDecimal bd = new BigDecimal(valueStr);
                    for (int i = 0; i < fractionalDigits; i++) {
                        bd = bd.divide(new BigDecimal(10));

                    }

                    bd = bd.setScale(fractionalDigits, BigDecimal.ROUND_HALF_UP);
                    valueBytes = bd.toString().getBytes();

                } catch (NumberFormatException e) {
                    throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, valueStr + "不是数字！");
                }

            }
        }
        if ("b".equals(dataType)) {
            this.value = valueBytes;
        } else {
            try {
                this.value = new String(valueBytes, encoding);
            } catch (UnsupportedEncodingException e) {
                throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "不支持的字符编码["
                        + encoding + "]！", e);
            }
        }
        return pos - start;
    }

    public String getDataType() {
        return this.dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isCompressedLength() {
        return compressedLength;
    }

    public void setCompressedLength(boolean compressedLength) {
        this.compressedLength = compressedLength;
    }

    public boolean isCompressedNumeric() {
        return compressedNumeric;
    }

    public void setCompressedNumeric(boolean compressedNumeric) {
        this.compressedNumeric = compressedNumeric;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getFractionalDigits() {
        return fractionalDigits;
    }

    public void setFractionalDigits(int fractionalDigits) {
        this.fractionalDigits = fractionalDigits;
    }

}
