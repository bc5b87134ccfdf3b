/*
 * Writes a fixed piece of text into the output, with parameter expressions in it resolved against
 * the parent, the current value and the field. Unformat returns null and leaves
 * formatContext.position unchanged, so it does not consume any source bytes.
 */
package com.obmerex.format.string;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.pattern.ParameterTranslator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/** 
 * 显式定义的字符串要素，常用来明显标记字段要素样式中的要素
 */
public class StringText extends StringFormatElement {
	protected String value;

	protected void format(ByteArrayOutputStream output, Object parent, Object value, FormatField field, FormatContext formatContext) throws FormatException {
		// The current value is passed to the translator as well, so the text can include it.
		String valueStr = ParameterTranslator.translate(this.value, parent, value, field, formatContext);
		byte[] valueBytes;
		try {
			// Encoded with the context encoding so the bytes agree with the other elements in the
			// same output.
			valueBytes = valueStr.getBytes(formatContext.encoding);
		} catch (UnsupportedEncodingException e) {
			valueBytes = valueStr.getBytes();
		}
		
		try {
			output.write(valueBytes);
		} catch (IOException e) {
			throw new FormatException(FormatException.ERRORCODE_OUTPUT_ERROR, "写入字节流错误！", e);
		}
	}

	protected Object unformat(byte[] source, Object parent, FormatField field, FormatContext formatContext) throws FormatException {
		// No bytes are consumed here, so the next element starts reading at the same position.
		return null;
	}

	/**
	 * @return Returns the value.
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @param value The value to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
