/*
 * Builds and parses ISO8583 byte messages from a FormatDefine whose top field is a FormatMap. On
 * format, each child field is merged with the dictionary chosen by the map's messageType
 * attribute, or else the inherited default dictionary. Its type, dataType, length,
 * fractionalDigits and index attributes become an Iso8583Field that holds the value read from the
 * data object, placed at that index in an Iso8583Message that yields the bytes. On unformat, the
 * message type is parsed first to pick the dictionary, every dictionary field is registered as an
 * empty slot, the message is parsed, and the child fields then copy the parsed values by index
 * into the parent data object. The flag fields are copied into a fresh message on each call, so
 * changing them affects only later calls.
 */
package com.obmerex.format.iso8583;

import com.obmerex.format.AbstractFormatter;
import com.obmerex.format.Dictionary;
import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.UnformatResult;
import com.obmerex.format.define.FormatDefine;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.define.FormatMap;
import com.obmerex.format.utils.DataAccessUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Iso8583格式化器。用于构造和解析符合ISO8583规范要求的报文。
 * </p>
 * 
 */
public class Iso8583Formatter extends AbstractFormatter {


    /** 是否压缩交易代码 */
    protected boolean compressedMessageType = false;

    /** 是否使用二进制位图 */
    protected boolean binaryBitmap = true;

    /** 是否使用第二位图、域 */
    protected boolean use128Fields = true;

    /** 是否强制使用第二位图 */
    protected boolean forceUse128Bitmap = true;

    /** 是否使用第三位图、域 */
    protected boolean use192Fields = false;

    /** 是否强制使用第三位图 */
    protected boolean forceUse192Bitmap = true;

    /** 字符串是否采用EBCDIC编码 */
    protected boolean useEBCDIC = false;

    /**
     * Dictionaries that carry a message type, keyed by that type and filled by addDictionary. A
     * dictionary without a message type goes to the inherited default field instead.
     */
    protected Map<String, Iso8583Dictionary> dictionaries = new HashMap<String, Iso8583Dictionary>();

    /**
     * Does nothing; dictionaries and flags are supplied through the setters.
     */
    public void initialize() {

    }

    protected Object doFormat(Object object, FormatDefine define, FormatContext formatContext)
        throws FormatException {
        FormatField formatField = define.getFormatField();
        byte[] bytes;
        // Any other kind of field, or none at all, yields null rather than an error.
        if (formatField != null && formatField instanceof FormatMap) {
            FormatMap formatMap = (FormatMap) formatField;
            String messageType = formatMap.getAttributes().get("messageType");
            if (messageType == null) {
                throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION,
                    "ISO8583格式化处理配置错误！FormatDefine的底层FormatMap上须配置messageType属性！");
            }
            Iso8583Message message = new Iso8583Message();
            message.setBinaryBitmap(binaryBitmap);
            message.setForceUse128Bitmap(forceUse128Bitmap);
            message.setForceUse192Bitmap(forceUse192Bitmap);
            message.setUse128Fields(use128Fields);
            message.setUse192Fields(use192Fields);
            message.setMessageType(messageType);
            message.setCompressedMessageType(compressedMessageType);
            message.setUseEBCDIC(useEBCDIC);

            // 取到该交易对应的数据字典
            Dictionary dictionary = dictionaries.get(messageType);
            if (dictionary == null) {
                dictionary = this.dictionary;
            }

            List<FormatField> innerFields = formatMap.getFields();
            for (int i = 0; i < innerFields.size(); i++) {
                FormatField innerField = innerFields.get(i);
                if (dictionary != null) {
                    // The merged field, not the original, supplies the attributes and is passed to
                    // the data lookup below.
                    innerField = dictionary.mergeFormatField(innerField);
                }
                Map<String, String> attrs = innerField.getAttributes();
                int type = Iso8583Field.TYPE_FIXED;
                // Integer.parseInt throws NumberFormatException for null or non-numeric text, so a
                // missing attribute keeps its default: fixed type, length -1, no fractional
                // digits, index -1.
                try {
                    type = Integer.parseInt(attrs.get("type"));
                } catch (NumberFormatException e) {
                }

                String dataType = attrs.get("dataType");
                // A length of -1 makes a fixed field throw in Iso8583Field.getBytes, while a
                // variable field then has no maximum of its own.
                int length = -1;
                try {
                    length = Integer.parseInt(attrs.get("length"));
                } catch (NumberFormatException e) {
                }
                // For dataType n, a value of 12.345 with fractionalDigits 2 is multiplied to
                // 1234.500, rounded half up to 1235, then left-padded with '0' to the length.
                int fractionalDigits = 0;
                try {
                    fractionalDigits = Integer.parseInt(attrs.get("fractionalDigits"));
                } catch (NumberFormatException e) {
                }
                int index = -1;
                try {
                    index = Integer.parseInt(attrs.get("index"));
                } catch (NumberFormatException e) {
                }

                Object value = DataAccessUtils.getData(object, innerField, formatContext);
                // A null value becomes empty, so a fixed field is filled entirely with padding and
                // a variable field gets length 0.
                if (value == null) {
                    value = "";
                }
                Iso8583Field isoField =
                    new Iso8583Field(value, type, dataType, length, fractionalDigits);
                message.setField(index, isoField);
            }
            // The message, carrying the flags copied above, produces the final bytes.
            bytes = message.getBytes();

        } else {
            bytes = null;
        }
        return bytes;
    }

    /**
     * <p>
     * ISO8583报文解析接口。
     * </p>
     * 
     * @param source 要解析的原始数据
     * @param parent 父数据对象
     * @param define 格式定义
     * @param formatContext 格式化上下文
     * @return 返回解析得到的数据
     */
    public UnformatResult doUnformat(Object source, Object parent, FormatDefine define,
            FormatContext formatContext) throws FormatException {

        // Returns null when the top field is not a FormatMap.
        FormatField formatField = define.getFormatField();
        UnformatResult result;
        if (formatField != null && formatField instanceof FormatMap) {
            FormatMap formatMap = (FormatMap) formatField;
            Object parentData = DataAccessUtils.getOrCreateData(parent, formatMap, formatContext);
            // The source must be a byte array; any other type raises ClassCastException here.
            byte[] srcBytes = (byte[]) source;
            Iso8583Message message = new Iso8583Message();

            // 解析必须要确定的属性
            message.setBinaryBitmap(binaryBitmap);
            // The two forceUse flags are not copied; only doFormat uses them.
            message.setUse128Fields(use128Fields);
            message.setUse192Fields(use192Fields);
            message.setCompressedMessageType(compressedMessageType);
            message.setUseEBCDIC(useEBCDIC);

            // 初步解析出交易码，以便根据交易码找到对应的数据字典
            message.parseMessageType(srcBytes);

            // 取到该交易对应的数据字典
            Dictionary dictionary = dictionaries.get(message.getMessageType());
            if (dictionary == null) {
                dictionary = this.dictionary;
            }
            // Parsing, unlike formatting, needs a dictionary because the field slots come from it.
            if (dictionary == null) {
                throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "找不到messageType[" + message.getMessageType() + "]对应的数据字典！");
            }

            // Every field the dictionary defines gets a slot with a null value, not only those
            // named in the define; the parse below fills them.
            Map<String, FormatField> dicFields = dictionary.getFields();
            Iterator<String> it = dicFields.keySet().iterator();
            while (it.hasNext()) {
                String fieldName = it.next();
                FormatField dicField = dicFields.get(fieldName);
                Map<String, String> attrs = dicField.getAttributes();
                int type = Iso8583Field.TYPE_FIXED;
                try {
                    type = Integer.parseInt(attrs.get("type"));
                } catch (NumberFormatException e) {
                }

                String dataType = attrs.get("dataType");
                int length = -1;
                try {
                    length = Integer.parseInt(attrs.get("length"));
                } catch (NumberFormatException e) {
                }
                int fractionalDigits = 0;
                try {
                    fractionalDigits = Integer.parseInt(attrs.get("fractionalDigits"));
                } catch (NumberFormatException e) {
                }
                int index = -1;
                try {
                    index = Integer.parseInt(attrs.get("index"));
                } catch (NumberFormatException e) {
                }

                Iso8583Field isoField =
                    new Iso8583Field(null, type, dataType, length, fractionalDigits);
                message.setField(index, isoField);
            }
            // The byte count returned here becomes parsedLength in the result.
            int parsedLength = message.parseBytes(srcBytes, false);

            List<FormatField> innerFields = formatMap.getFields();
            for (int i = 0; i < innerFields.size(); i++) {
                FormatField innerField = innerFields.get(i);
                // The merge is needed to obtain each child's index; the dictionary is known to be
                // non-null at this point.
                innerField = dictionary.mergeFormatField(innerField);
                Map<String, String> attrs = innerField.getAttributes();
                int index = -1;
                try {
                    index = Integer.parseInt(attrs.get("index"));
                } catch (NumberFormatException e) {
                }
                Iso8583Field isoField = message.getField(index);
                // When the message has no field at that index, the child is skipped and the target
                // object is left unchanged.
                if (isoField != null) {
                    DataAccessUtils.putData(parentData, isoField.getValue(), innerField,
                        formatContext);
                }
            }
            result = new UnformatResult();
            result.dataObject = parentData;
            result.parsedLength = parsedLength;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * <p>
     * 将交易代码字符串转换为整数。
     * </p>
     * 
     * @param messageType 交易代码字符串
     * @return 返回整数型交易代码
     */
    protected int convertMessageType(String messageType) {
        // Reads the code as hexadecimal, so "0200" gives 2 × 256 = 512; text that is not hex
        // throws NumberFormatException.
        return Integer.parseInt(messageType, 16);
    }

    /**
     * <p>
     * 通过指定的交易码取对应的数据字典。
     * </p>
     * 
     * @param messageType 交易代码
     * @return 返回数据字典。如果该交易码还没有添加，则返回null
     * @see #addDictionary(Dictionary)
     */
    public Iso8583Dictionary getDictionary(String messageType) {
        return dictionaries.get(messageType);
    }

    /**
     * <p>
     * 添加数据字典。
     * </p>
     * 
     * @param dictionary 数据字典
     */
    public void addDictionary(Dictionary dictionary) {
        // An Iso8583Dictionary with a message type replaces any earlier one with the same type in
        // the map. Any other dictionary, or one without a type, replaces the default.
        if (dictionary instanceof Iso8583Dictionary) {
            Iso8583Dictionary isoDict = (Iso8583Dictionary) dictionary;
            if (isoDict.getMessageType() == null) {
                this.dictionary = dictionary;
            } else {
                dictionaries.put(isoDict.getMessageType(), isoDict);
            }
        } else {
            this.dictionary = dictionary;
        }
    }

    /**
     * Delegates, so a typed Iso8583Dictionary lands in the map rather than becoming the default.
     */
    public void setDictionary(Dictionary dictionary) {
        addDictionary(dictionary);
    }

    public boolean isCompressedMessageType() {
        return compressedMessageType;
    }

    public void setCompressedMessageType(boolean compressedMessageType) {
        this.compressedMessageType = compressedMessageType;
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

    /**
     * Read only when formatting; parsing ignores this flag.
     */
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

    /**
     * Read only when formatting; parsing ignores this flag.
     */
    public boolean isForceUse192Bitmap() {
        return forceUse192Bitmap;
    }

    public void setForceUse192Bitmap(boolean forceUse192Bitmap) {
        this.forceUse192Bitmap = forceUse192Bitmap;
    }

    public boolean isUseEBCDIC() {
        return useEBCDIC;
    }

    public void setUseEBCDIC(boolean useEBCDIC) {
        this.useEBCDIC = useEBCDIC;
    }
}
