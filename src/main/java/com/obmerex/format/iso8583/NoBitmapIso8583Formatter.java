/*
 * Converts between a data object and ISO 8583 bytes for messages with no bitmap, driven by a
 * FormatMap whose ordered child fields describe each element. Formatting reads the messageType
 * attribute and chooses a dictionary for that type, or the default one. It then builds one field
 * per child from its type, dataType, length and fractionalDigits attributes, and hands them to a
 * NoBitmapIso8583Message. Unformatting first decodes the message type so it can choose the
 * dictionary, registers empty field templates in the same order, parses, and copies the parsed
 * values back into the target object.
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
import java.util.List;
import java.util.Map;

/**
 * ISO8583无bitmap格式化器
 */
public class NoBitmapIso8583Formatter extends AbstractFormatter {

    //是否为压缩的messageType，缺省为非压缩messageType
    protected boolean compressedMessageType = false;

    //是否使用EBCDIC编码
    private boolean useEBCDIC = false;

    //消息字典
    protected Map<String, Iso8583Dictionary> dictionaries = new HashMap<String, Iso8583Dictionary>();

    public void initialize() {
    }

    @Override
    protected Object doFormat(Object object, FormatDefine define, FormatContext formatContext) throws FormatException {
        //构建ISO8583
        FormatField formatField = define.getFormatField();
        // A define without a FormatMap produces null rather than an error.
        if (formatField == null || !(formatField instanceof FormatMap)) {
            return null;
        }
        FormatMap formatMap = (FormatMap) formatField;
        String messageType = formatMap.getAttributes().get("messageType");
        if (messageType == null) {
            throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION,
                    "ISO8583格式化处理配置错误！FormatDefine的底层FormatMap上须配置messageType属性！");
        }
        NoBitmapIso8583Message isoMessage = new NoBitmapIso8583Message();
        isoMessage.setMessageType(messageType);
        isoMessage.setCompressedMessageType(compressedMessageType);
        isoMessage.setUseEBCDIC(useEBCDIC);

        //获取字典
        Dictionary dictionary = dictionaries.get(messageType);
        if (dictionary == null) {
        	dictionary = this.dictionary;
        }
        //赋值
        List<FormatField> innerFields = formatMap.getFields();
        for (int i = 0; i < innerFields.size(); i++) {
            FormatField innerField = innerFields.get(i);
            if (dictionary != null) {
                // The merge fills in the field's attributes from the dictionary before they are
                // read below.
                innerField = dictionary.mergeFormatField(innerField);
            }
            Map<String, String> attrs = innerField.getAttributes();
            int type = Iso8583Field.TYPE_FIXED;
            try {
                // Integer.parseInt throws NumberFormatException for a missing (null) or
                // non-numeric attribute, so the default stays: TYPE_FIXED here, -1 for length and
                // 0 for fractionalDigits.
                type = Integer.parseInt(attrs.get("type"));
            } catch (NumberFormatException e) {}
            String dataType = attrs.get("dataType");
            int length = -1;
            try {
                length = Integer.parseInt(attrs.get("length"));
            } catch (NumberFormatException e) {}
            int fractionalDigits = 0;
            try {
                fractionalDigits = Integer.parseInt(attrs.get("fractionalDigits"));
            } catch (NumberFormatException e) {}
            Object value = DataAccessUtils.getData(object, innerField, formatContext);
            if (value == null) {
                // A missing data value is formatted as an empty string instead of failing.
                value = "";
            }
            Iso8583Field isoField = new Iso8583Field(value, type, dataType, length, fractionalDigits);
            isoMessage.addField(isoField);
        }
        return isoMessage.getBytes();
    }

    @Override
    public UnformatResult doUnformat(Object source, Object parent, FormatDefine define, FormatContext formatContext)
            throws FormatException {
        //解析ISO8583
        FormatField formatField = define.getFormatField();
        if (formatField == null || !(formatField instanceof FormatMap)) {
            return null;
        }
        FormatMap formatMap = (FormatMap) formatField;
        //获取或创建目标数据对象
        Object parentData = DataAccessUtils.getOrCreateData(parent, formatMap, formatContext);
        byte[] srcBytes = (byte[]) source;
        NoBitmapIso8583Message isoMessage = new NoBitmapIso8583Message();
        isoMessage.setCompressedMessageType(compressedMessageType);
        isoMessage.setUseEBCDIC(useEBCDIC);
        // The type must be decoded before the loop, because it selects the dictionary used to
        // build the templates.
        isoMessage.parseMessageType(srcBytes);
        //获取字典

        Dictionary dictionary = dictionaries.get(isoMessage.getMessageType());
        if (dictionary == null) {
        	dictionary = this.dictionary;
        }
        //赋值
        List<FormatField> innerFields = formatMap.getFields();
        for (int i = 0; i < innerFields.size(); i++) {
            FormatField innerField = innerFields.get(i);
            if (dictionary != null) {
                innerField = dictionary.mergeFormatField(innerField);
            }
            Map<String, String> attrs = innerField.getAttributes();
            int type = Iso8583Field.TYPE_FIXED;
            try {
                type = Integer.parseInt(attrs.get("type"));
            } catch (NumberFormatException e) {}
            String dataType = attrs.get("dataType");
            int length = -1;
            try {
                length = Integer.parseInt(attrs.get("length"));
            } catch (NumberFormatException e) {}
            int fractionalDigits = 0;
            try {
                fractionalDigits = Integer.parseInt(attrs.get("fractionalDigits"));
            } catch (NumberFormatException e) {}
            // Templates carry no value; parseBytes fills them in from the source.
            Iso8583Field isoField = new Iso8583Field(null, type, dataType, length, fractionalDigits);
            isoMessage.addField(isoField);
        }
        // Passing false makes the parser skip the message type bytes already decoded above.
        int parsedLength = isoMessage.parseBytes(srcBytes, false);
        for (int i = 0; i < innerFields.size(); i++) {
            FormatField innerField = innerFields.get(i);
            // The merge is repeated because the merged fields from the first loop were not kept.
            if (dictionary != null) {
                innerField = dictionary.mergeFormatField(innerField);
            }
            // Looks up the parsed field by i, its zero-based position in the field list, and
            // copies the value only when one exists.
            Iso8583Field isoField = isoMessage.getField(i);
            if (isoField != null) {
                DataAccessUtils.putData(parentData, isoField.getValue(), innerField, formatContext);
            }
        }
        UnformatResult result = new UnformatResult();
        result.dataObject = parentData;
        result.parsedLength = parsedLength;
        return result;
    }

    /**
     * Reads the type as hexadecimal, so "0200" gives 512.
     */
    protected int convertMessageType(String messageType) {
        return Integer.parseInt(messageType, 16);
    }

    public Iso8583Dictionary getDictionary(String messageType) {
        return dictionaries.get(messageType);
    }

    /**
     * A typed Iso8583Dictionary is filed under its type and replaces any earlier one for that
     * type. An untyped one, or any other Dictionary, becomes the default.
     */
    public void addDictionary(Dictionary dictionary) {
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

    @Override
    public void setDictionary(Dictionary dictionary) {
        // Routing through addDictionary means a typed dictionary set here is filed by type and
        // leaves the default unchanged.
        addDictionary(dictionary);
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
