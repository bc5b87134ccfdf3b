/*
 * Formats or unformats a message as a sequence of parts, each handled by another formatter and
 * definition named on one inner field of a map definition. Formatting runs every referenced
 * sub-formatter on the same input object and concatenates their byte outputs in field order.
 * Unformatting feeds the remaining bytes to each sub-formatter in turn, cuts off what that part
 * consumed, and lets every part fill one shared parent object. Inner fields lacking either
 * reference are skipped in both directions.
 */
package com.obmerex.format;

import com.obmerex.format.define.FormatDefine;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.define.FormatMap;
import com.obmerex.format.define.SequenceDefine;
import com.obmerex.format.utils.DataAccessUtils;
import com.obmerex.format.utils.FormatUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class FormatterSequence extends AbstractFormatter {

    @Override
    protected Object doFormat(Object object, FormatDefine define, FormatContext formatContext) throws FormatException {
        Object parentData = object;
        
        // Without a resource collection no sub-formatter can be looked up, so the result is null
        // rather than an empty array.
        if (formatContext.formatResources == null)
            return null;
        
        FormatField formatField = define.getFormatField();
        if (null == formatField || !(formatField instanceof FormatMap))
            return null;
        
        FormatMap formatMap = (FormatMap)formatField;
        List<FormatField> innerFields = formatMap.getFields();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i=0;i<innerFields.size();i++) {
            FormatField innerField = innerFields.get(i);
            String refFormatter = innerField.getRefFormatter();
            String refDefine = innerField.getRefDefine();
            
            // Both names are required; a field naming only one contributes no bytes.
            if (refFormatter != null && refDefine != null) {
                refFormatter = DataAccessUtils.getResourceName(parentData, innerField, refFormatter, formatContext);
                refDefine = DataAccessUtils.getResourceName(parentData, innerField, refDefine, formatContext);
                AbstractFormatter subFormatter = formatContext.formatResources.getFormatter(refFormatter);
                FormatDefine subDefine = formatContext.formatResources.getFormatDefine(refDefine);
                // Every part receives the whole input object, not a value taken from one field.
                Object result = subFormatter.format(parentData, subDefine, formatContext.formatResources);
                byte[] resultBytes = null;
                try {
                    // Byte results are used as they are; any other result becomes text encoded
                    // with the context encoding.
                    if (result instanceof byte[])
                        resultBytes = (byte[])result;
                    else if (result instanceof String)
                        resultBytes = ((String)result).getBytes(formatContext.encoding);
                    else 
                        resultBytes = result.toString().getBytes(formatContext.encoding);
                    
                } catch (UnsupportedEncodingException e) {
                    throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "不支持的字符编码[" + formatContext.encoding + "]！", e);
                }
                // write(byte[]) is inherited from OutputStream and declares IOException, hence the
                // catch around a write into memory.
                try {
                    baos.write(resultBytes);
                } catch (IOException e) {
                }
            } 
        }
        
        return baos.toByteArray();
    }

    @Override
    protected UnformatResult doUnformat(Object source, Object parent, FormatDefine define, FormatContext formatContext) throws FormatException {
        int totalLength = 0;
        byte[] sourceBytes = null;
        try {
            // The source is converted to bytes first, so an unknown encoding fails even where the
            // method would otherwise return null below.
            if (source instanceof byte[])
                sourceBytes = (byte[])source;
            else if (source instanceof String)
                sourceBytes = ((String)source).getBytes(formatContext.encoding);
            else 
                sourceBytes = source.toString().getBytes(formatContext.encoding);
            
        } catch (UnsupportedEncodingException e) {
            throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "不支持的字符编码[" + formatContext.encoding + "]！", e);
        }
        
        ISequenceFilter filter = null;
        // Only a SequenceDefine can supply a filter; with other definitions every referenced field
        // is parsed.
        if (define instanceof SequenceDefine) {
            filter = ((SequenceDefine)define).getFilter();
        }
        
        if (formatContext.formatResources == null)
            return null;
        
        FormatField formatField = define.getFormatField();
        if (null == formatField || !(formatField instanceof FormatMap))
            return null;
        
        FormatMap formatMap = (FormatMap)formatField;
        List<FormatField> innerFields = formatMap.getFields();
        // One object shared by all parts: each sub-formatter gets it as parent, and it becomes the
        // result's dataObject.
        Object parentData = DataAccessUtils.getOrCreateData(parent, formatMap, formatContext);
        
        for (int i=0;i<innerFields.size();i++) {
            FormatField innerField = innerFields.get(i);
            if (null != filter) {
                // NEXT parses this field, IGNORE_NEXT skips this field only, and END stops
                // parsing; any other return value is treated like NEXT.
                int filterRes = filter.check(i, innerField, parentData, formatContext);
                if (filterRes == ISequenceFilter.NEXT) {
                        //do nothing
                } else if (filterRes == ISequenceFilter.IGNORE_NEXT) {
                    continue;
                } else if (filterRes == ISequenceFilter.END) {
                    break;
                }
            }

            String refFormatter = innerField.getRefFormatter();
            String refDefine = innerField.getRefDefine();
            if (refFormatter != null && refDefine != null) {
                refFormatter = DataAccessUtils.getResourceName(parentData, innerField, refFormatter, formatContext);
                refDefine = DataAccessUtils.getResourceName(parentData, innerField, refDefine, formatContext);
                AbstractFormatter subFormatter = formatContext.formatResources.getFormatter(refFormatter);
                FormatDefine subDefine = formatContext.formatResources.getFormatDefine(refDefine);
                // Each sub-formatter sees only the bytes left over after the previous parts.
                UnformatResult result = subFormatter.unformat(sourceBytes, parentData, subDefine, formatContext.formatResources);
                // parsedLength must be the number of bytes this part consumed: with 10 source
                // bytes and a first part reporting 4, the running total becomes 4 and the second
                // part gets the last 6 bytes.
                int length = result.parsedLength;
                totalLength += length;
                
                //截断sourceBytes
                sourceBytes = FormatUtils.subArray(sourceBytes, length, sourceBytes.length);
            } 
        }
        
        UnformatResult result = new UnformatResult();
        result.dataObject = parentData;
        // The sum of the parts' consumed lengths, which leaves out any bytes after the last part;
        // it is 0 if no field was parsed.
        result.parsedLength = totalLength;
        
        return result;
    }

}
