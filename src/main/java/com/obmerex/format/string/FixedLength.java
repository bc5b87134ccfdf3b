/*
 * Writes and reads fixed-length fields, padding or cutting each value to a set byte length. Each
 * format or unformat call first builds a FixedLenParam, which translates the string settings
 * through ParameterTranslator and parses them into numbers and a pad character. On format, the
 * children write into a private buffer, and that buffer is then scaled to an integer for
 * fractional digits, optionally converted to EBCDIC or packed, and fitted to length with the first
 * pad byte. On unformat, exactly length bytes are taken from formatContext.position and run back
 * through the same steps in reverse before the first child reads them. After that the position is
 * advanced by length.
 */
package com.obmerex.format.string;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.IFormatElement;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.pattern.ParameterTranslator;
import com.obmerex.format.utils.EBCDIC2GBKConverter;
import com.obmerex.format.utils.FormatUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** 
 * 表示一个定长域的处理
 * <p>
 * <strong>注意：</strong>关于中文字符处理的问题<br/>
 * 由于中文字符在相应的字符集编码（如GBK）下占用两个字节长度，
 * 所以如果本对象处理中文长度时，要确保Formatter对象的encoding属性有设置，
 * 否则，在使用一个字节表示一个字符的默认情况下，
 * 是无法准确处理中文字符的！
 */
public class FixedLength extends StringFormatElement {

	/**
	 * Held as text so it can contain parameter expressions, which are resolved per call in
	 * FixedLenParam.
	 */
	protected String length;		//长度
	/**
	 * "0x" followed by hex digits gives the character with that code, and any other text gives its
	 * first character.
	 */
	protected String padChar;		//填充字符，支持16进制字符表示法
	protected String alignment;		//对齐方式
	/**
	 * Number of implied decimal places: format removes the point by scaling up, and unformat puts
	 * it back by scaling down.
	 */
	protected String fractionalDigits;	//小数位数，主要针对数值类型
	
	/**
	 * Used only when useEBCDIC is true; then the digits are packed by FormatUtils.compressNumeric
	 * instead of being converted character by character.
	 */
	private boolean compressedNumeric = false;	//是否以压缩数字处理（主要针对EBCDIC格式），默认为false
	protected boolean useEBCDIC = false;		//是否使用EBCDIC格式处理，否则为GBK格式，默认为false
	
	/**
	 * Format uses all children, while unformat gives the field bytes to the first child only.
	 */
	protected List<IFormatElement> childNodes;	//子节点集合

	/** 
	 * @see com.obmerex.format.string.StringFormatElement#format(java.io.ByteArrayOutputStream, java.lang.Object, java.lang.Object, com.obmerex.format.define.FormatField, com.obmerex.format.FormatContext)
	 */
	protected void format(ByteArrayOutputStream output, Object parent, Object value, FormatField field, FormatContext formatContext)
	throws FormatException {
		// Settings are resolved fresh on each call, because the translated values can depend on
		// parent and field.
		FixedLenParam param = new FixedLenParam(this, parent, field, formatContext);
		int length = param.length;
		char padChar = param.padChar;
		byte[] padCharBytes;
		try {
			// Only the first byte of this encoding is used for padding later, so a pad character
			// that encodes to several bytes pads with its first byte.
			padCharBytes = (padChar + "").getBytes(formatContext.encoding);
		} catch (UnsupportedEncodingException e) {
			padCharBytes = (padChar + "").getBytes();
		}
		String alignment = param.alignment;
		int fractionalDigits = param.fractionalDigits;
		// A missing or empty length leaves FixedLenParam's default of 0, which is rejected here.
		if(length <= 0){
			throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "定长域长度必须大于0！");
		}
		
		// Children write to a separate buffer so that the whole body can be measured and padded
		// before anything reaches output.
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		
		//写字段正文数据：由子节点完成
        if (childNodes != null) {
            for (int i = 0; i < childNodes.size(); i++) {
                IFormatElement child = childNodes.get(i);
                
                child.format(inner, parent, value, field, formatContext);
            }
        }
        byte[] innerBytes = inner.toByteArray();
        
    	//处理小数点位数的问题：如果存在小数点，则把小数点移去，使变成整数
        if(fractionalDigits > 0){
        	String valueStr = null;
        	try {
        		// The text is decoded with the platform default charset, and surrounding spaces
        		// are removed first; empty text counts as zero.
        		valueStr = new String(innerBytes).trim();
        		if(valueStr.length() == 0){
        			valueStr = "0";
        		}
        		BigDecimal bd = new BigDecimal(valueStr);
        		for(int i = 0; i < fractionalDigits; i++){
        			bd = bd.multiply(new BigDecimal(10));
        		}
        		// Example: "12.345" with 2 digits becomes 1234.5 after scaling, then 1235 after
        		// HALF_UP rounding to a whole number.
        		bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
        		innerBytes = bd.toString().getBytes();
        	}
        	catch(NumberFormatException e){
        		throw new FormatException(FormatException.ERRORCODE_INVALID_FORMAT_VALUE, valueStr + "不是数字！");
        	}
        }
        
        //如果使用EBCDIC格式处理时，要把用GBK字符集处理好的东西再转成EBCDIC格式（从这里开始格式处理好了就不要再加工了，直接写入就是了）
        if(useEBCDIC){
        	// With compressed numeric, the body must parse as a BigDecimal, or a
        	// NumberFormatException escapes here.
        	if(compressedNumeric){
        		//如果是使用压缩的数字类型，则先把当前正文中的内容处理为数字然后压缩
        		String numeric = new String(innerBytes);
        		innerBytes = FormatUtils.compressNumeric(new BigDecimal(numeric));
        	}
        	else{
        		innerBytes = EBCDIC2GBKConverter.GBK2EBCDIC(innerBytes);
        	}
        	
        	// The pad byte is converted as well, so padding matches the EBCDIC body; length is
        	// then applied to the converted or packed bytes.
        	padCharBytes = EBCDIC2GBKConverter.GBK2EBCDIC(padCharBytes);
        }
        
        //按定长长度截取或填充字符
        byte[] innerBytesFixed = FormatUtils.toFixedLen(innerBytes, length, padCharBytes[0], alignment);
        
		try {
			output.write(innerBytesFixed);
		} catch (IOException e) {
			throw new FormatException(FormatException.ERRORCODE_OUTPUT_ERROR, "写入字节流错误！", e);
		}
	}

	protected Object unformat(byte[] source, Object parent, FormatField field, FormatContext formatContext) throws FormatException {
		// Uses the same resolved settings as format, so both directions agree on length, padding
		// and scale.
		FixedLenParam param = new FixedLenParam(this, parent, field, formatContext);
		int length = param.length;
		char padChar = param.padChar;
		byte[] padCharBytes;
		try {
			padCharBytes = (padChar + "").getBytes(formatContext.encoding);
		} catch (UnsupportedEncodingException e) {
			padCharBytes = (padChar + "").getBytes();
		}
		String alignment = param.alignment;
		int fractionalDigits = param.fractionalDigits;
		
		if(length <= 0){
			throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "定长域长度必须大于0！");
		}
		int pos = formatContext.position;
		// Example: position 10 and length 8 read bytes 10 to 17, and the next field starts at 18.
		int end = pos + length;
		if(end > source.length){
			// A source shorter than one full field is rejected rather than read partly.
			throw new FormatException(FormatException.ERRORCODE_NOTHING_TO_UNFORMAT, "定长域已无足够长度可解");
		}
		byte[] valueBytes = FormatUtils.subArray(source, pos, end);
		
		//如果使用EBCDIC格式处理时，要先把EBCDIC格式的数据转成GBK格式
		if(useEBCDIC){
			// Packed digits are stored as EBCDIC, so their padding is removed with the EBCDIC form
			// of the pad byte before they are unpacked into digit text.
			if(compressedNumeric){
				//压缩的数字：先去除EBCDIC格式的填充字节，再解压为数字字符串
				valueBytes = FormatUtils.removePadChar(valueBytes, EBCDIC2GBKConverter.GBK2EBCDIC(padCharBytes)[0], alignment);
				valueBytes = FormatUtils.decompressNumeric(valueBytes).toString().getBytes();
			}
			else{
				// After this conversion, the later pad removal works on GBK bytes with the
				// unconverted pad byte.
				valueBytes = EBCDIC2GBKConverter.EBCDIC2GBK(valueBytes);
			}
		}
		
		//先处理定长被填充的问题：去除填充字符
		valueBytes = FormatUtils.removePadChar(valueBytes, padCharBytes[0], alignment);
		
		//如果存在子节点（由子节点负责解析），则首先传递给它进行处理，
        Object retObj = null;
		//处理小数点位数的问题：如果存在小数点，则把小数点移进去
        if(fractionalDigits > 0){
        	String valueStr = null;
        	try {
        		valueStr = new String(valueBytes).trim();
        		if(valueStr.length() == 0){
        			valueStr = "0";
        		}
        		// Example: "1235" with 2 digits is divided by 10 twice to give 12.35, which
        		// setScale keeps at 2 places.
        		BigDecimal bd = new BigDecimal(valueStr);
        		for(int i = 0; i < fractionalDigits; i++){
        			bd = bd.divide(new BigDecimal(10));
        		}
        		bd = bd.setScale(fractionalDigits, BigDecimal.ROUND_HALF_UP);
        		valueBytes = bd.toString().getBytes();
        	}
        	catch(NumberFormatException e){
        		throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, valueStr + "不是数字！");
        	}
        }
        List<IFormatElement> formatElements = this.getChildNodes();
        // With no children, the pad-stripped and scaled bytes are dropped and null is returned,
        // but the position still advances.
        if(formatElements != null && formatElements.size() > 0) {
	        IFormatElement formatElement = formatElements.get(0);
	        
	        // The child reads the sliced field array from its start, so the shared position is
	        // reset first.
	        formatContext.position = 0;	//本次处理时使用本方法传递进来的字节数组，是从起点就开始的
	        retObj = formatElement.unformat(valueBytes, parent, field, formatContext);
        }
        
        // Set after the child returns, because the child changed the position while reading its
        // own array.
        formatContext.position = end;
        
        return retObj;
	}

	/**
	 * @return Returns the alignment.
	 */
	public String getAlignment() {
		return alignment;
	}
	/**
	 * @param alignment The alignment to set.
	 */
	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}
	/**
	 * @return Returns the length.
	 */
	public String getLength() {
		return length;
	}
	/**
	 * @param length The length to set.
	 */
	public void setLength(String length) {
		this.length = length;
	}
	/**
	 * @return Returns the padChar.
	 */
	public String getPadChar() {
		return padChar;
	}
	/**
	 * @param padChar The padChar to set.
	 */
	public void setPadChar(String padChar) {
		this.padChar = padChar;
	}
	/** 
	 * 返回子节点集合
	 * @return
	 */
	public List<IFormatElement> getChildNodes() {
		return childNodes;
	}
	/** 
	 * 设置子节点集合
	 * @param childNodes
	 */
	public void setChildNodes(List<IFormatElement> childNodes) {
		this.childNodes = childNodes;
	}
	
	public void addIFormatElement(IFormatElement formatElement) {
		if(childNodes == null) {
			childNodes = new ArrayList<IFormatElement>();
		}
		childNodes.add(formatElement);
	}
	
	public String getFractionalDigits() {
		return fractionalDigits;
	}
	public void setFractionalDigits(String fractionalDigits) {
		this.fractionalDigits = fractionalDigits;
	}
	
	public boolean isUseEBCDIC() {
		return useEBCDIC;
	}
	public void setUseEBCDIC(boolean useEBCDIC) {
		this.useEBCDIC = useEBCDIC;
	}
	public boolean isCompressedNumeric() {
		return compressedNumeric;
	}
	public void setCompressedNumeric(boolean compressedNumeric) {
		this.compressedNumeric = compressedNumeric;
	}
	
	/**
	 * Holds one call's resolved settings, so the template fields on FixedLength are never changed
	 * by translation.
	 */
	protected class FixedLenParam {
		public int length = 0;
		public char padChar = ' ';
		public String alignment = "none";
		/**
		 * Zero means no scaling is done in either direction.
		 */
		public int fractionalDigits = 0;
		
		public FixedLenParam(FixedLength fixedLength, Object parent, FormatField field, FormatContext formatContext){
			String lengthStr = fixedLength.length;
			String padCharStr = fixedLength.padChar;
			String alignmentStr = fixedLength.alignment;
			String digitsStr = fixedLength.fractionalDigits;
			
			// Each setting is translated only if configured; a null setting keeps the default
			// listed above.
			if(lengthStr != null){
				lengthStr = ParameterTranslator.translate(lengthStr, parent, null, field, formatContext);
			}
			if(padCharStr != null){
				padCharStr = ParameterTranslator.translate(padCharStr, parent, null, field, formatContext);
			}
			if(alignmentStr != null){
				alignmentStr = ParameterTranslator.translate(alignmentStr, parent, null, field, formatContext);
			}
			if(digitsStr != null){
				digitsStr = ParameterTranslator.translate(digitsStr, parent, null, field, formatContext);
			}
			
			//进行一次转换：字符串转为所需的数据
			if((lengthStr != null) && (lengthStr.length() > 0)){
				// A non-numeric length escapes as NumberFormatException, not as FormatException.
				length = Integer.parseInt(lengthStr);
			}
			if((padCharStr != null) && (padCharStr.length() > 0)){
				// The text after "0x" is read as base 16, and the resulting code is cast to char.
				if(padCharStr.startsWith("0x")){
					padChar = (char)Integer.parseInt(padCharStr.substring(2), 16);
				}
				else{
					padChar = padCharStr.charAt(0);
				}
			}
			// An empty translated alignment is still stored as it is, unlike length, padding and
			// digits.
			if(alignmentStr != null){
				alignment = alignmentStr;
			}
			if((digitsStr != null) && (digitsStr.length() > 0)){
				fractionalDigits = Integer.parseInt(digitsStr);
			}
		}
	}
}
