package com.obmerex.format.string;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.define.FormatField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/** 
 * 表示一个字段值的处理
 */
public class StringFieldValue extends StringFormatElement {
	
	protected boolean binaryValue = false;	//是否二进制数据

	/** 
	 * @see com.obmerex.format.string.StringFormatElement#format(java.io.ByteArrayOutputStream, java.lang.Object, java.lang.Object, com.obmerex.format.define.FormatField, com.obmerex.format.FormatContext)
	 */
	protected void format(ByteArrayOutputStream output, Object parent, Object value, FormatField field, FormatContext formatContext)
	throws FormatException {
		byte[] valueBytes;
		// Null writes nothing, so a wrapping FixedLength pads the whole field.
		if(value == null){
			valueBytes = "".getBytes();
		}
		else if(value instanceof byte[]) {
			// Byte arrays are written as they are, ignoring formatContext.encoding.
			valueBytes = (byte[]) value;
		}
		else{
			String valueStr;
			if(value instanceof String){
				valueStr = (String) value;
			}
			else{
				valueStr = value.toString();
			}
			
			//get the bytes of the required string
			try {
				valueBytes = valueStr.getBytes(formatContext.encoding);
			} catch (UnsupportedEncodingException e) {
				valueBytes = valueStr.getBytes();
			}
		}
		
		//写入字节数组
		try {
			output.write(valueBytes);
		} catch (IOException e) {
			throw new FormatException(FormatException.ERRORCODE_OUTPUT_ERROR, "写入字节流错误！", e);
		}
	}

	/** 
	 * @see com.obmerex.format.string.StringFormatElement#unformat(byte[], java.lang.Object, com.obmerex.format.define.FormatField, com.obmerex.format.FormatContext)
	 */
	protected Object unformat(byte[] source, Object parent, FormatField field, FormatContext formatContext) throws FormatException {
		if(binaryValue) {
			// The array received is returned itself, not a copy.
			return source;
		}
		else {
			String valueStr;
			//decode the bytes into a string
			try {
				// An unsupported encoding falls back to the platform default instead of failing.
				valueStr = new String(source, formatContext.encoding);
			} catch (UnsupportedEncodingException e) {
				valueStr = new String(source);
			}
			
			return valueStr;
		}
	}
	
	/** is the field value a binary data or not? 
	 * @return Returns the binaryValue.
	 */
	public boolean isBinaryValue() {
		return binaryValue;
	}
	/** set the field value a binary data or not?
	 * @param binaryValue The binaryValue to set.
	 */
	public void setBinaryValue(boolean binaryValue) {
		this.binaryValue = binaryValue;
	}
}
