/*
 * A fixed-length field with a data type code that changes its default padding and its numeric
 * scaling. initialize sets zero padding with right alignment for numeric types and NUL padding for
 * "b". format turns the value into bytes, scales numeric values up by fractionalDigits, and then
 * hands the bytes to FixedLength.format as the value passed to the children.
 */
package com.obmerex.format.string;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.define.FormatField;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

/** 
 * 带有类型声明的定长域
 */
public class TypedFixedLength extends FixedLength {
	protected String dataType = "X";		//数据类型
	/**
	 * This int field hides FixedLength's String fractionalDigits, so the scaling in this class and
	 * the scaling in the base class are controlled separately.
	 */
	protected int fractionalDigits = 0;	//小数位数
	
	/**
	 * 初始化，主要是根据数据类型，
	 * 得到默认填充字符和对齐样式
	 */
	public void initialize() {
		//只在局部变量中转为小写，不修改dataType原始值
		String dataType = this.dataType == null?null:this.dataType.toLowerCase();
		
		// The type is lowercased first, so "B" and "N" match the same as "b" and "n".
		if("b".equals(dataType)){
			padChar = "\0";
		}
		else if("9".equals(dataType) || "n".equals(dataType)){
			//注意：这里对padChar和alignment赋了缺省值
			padChar = "0";
			// These assignments replace any padChar or alignment that was configured earlier, so
			// calling initialize after the setters overrides them.
			alignment = "right";
		}
	}
	
	/** 
	 * @see com.obmerex.format.string.FixedLength#format(java.io.ByteArrayOutputStream, java.lang.Object, java.lang.Object, com.obmerex.format.define.FormatField, com.obmerex.format.FormatContext)
	 */
	protected void format(ByteArrayOutputStream output, Object parent, Object value, FormatField field, FormatContext formatContext)
	throws FormatException {
		byte[] valueBytes;
		// Byte arrays are passed on unchanged, and other values are encoded from their toString
		// text with the context encoding.
		if(value == null || value instanceof byte[]) {
			valueBytes = (byte[]) value;
		}
		else {
			try {
				valueBytes = value.toString().getBytes(formatContext.encoding);
			} catch (UnsupportedEncodingException e) {
				valueBytes = value.toString().getBytes();
			}
		}
		
    	//处理小数点位数的问题：如果存在小数点，则把小数点移去，使变成整数
        if(("9".equals(dataType) || "n".equalsIgnoreCase(dataType)) && (fractionalDigits > 0)){
        	String valueStr = null;
        	try {
        		// The bytes are decoded with the platform default charset before the number is
        		// parsed.
        		valueStr = new String(valueBytes);
        		BigDecimal bd = new BigDecimal(valueStr.trim());
        		for(int i = 0; i < fractionalDigits; i++){
        			// There is no rounding and the scale is kept; for example "12.3" with 2 digits
        			// becomes "1230.0".
        			bd = bd.multiply(new BigDecimal(10));
        		}
        		valueBytes = bd.toString().getBytes();
        	}
        	catch(NumberFormatException e){
        		throw new FormatException(FormatException.ERRORCODE_INVALID_FORMAT_VALUE, valueStr + "不是数字！");
        	}
        }
        
        //调用基类格式化处理
        super.format(output, parent, valueBytes, field, formatContext);
	}
	
	public void setDataType(String dataType) {
		// The code is compared as it is stored: "9" exactly, and "n" without regard to case.
		this.dataType = dataType;
	}
}
