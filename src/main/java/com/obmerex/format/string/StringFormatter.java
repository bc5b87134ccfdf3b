package com.obmerex.format.string;

import com.obmerex.format.AbstractFormatter;
import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.UnformatResult;
import com.obmerex.format.define.FormatDefine;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/** 
 * 字符串格式化处理器
 */
public class StringFormatter extends AbstractFormatter {
	public static final int FORMAT_TYPE_BYTES = 0;	//为默认格式化类型，即将格式化的结果写入到字节数组中
	public static final int FORMAT_TYPE_STRING = 1;	//字符串格式化类型

	protected int formatType = FORMAT_TYPE_BYTES;

	/** 
	 * 格式化结果以字节数组返回，formatType为FORMAT_TYPE_STRING时以字符串返回
	 * @see com.obmerex.format.AbstractFormatter#doFormat(java.lang.Object, com.obmerex.format.define.FormatDefine, com.obmerex.format.FormatContext)
	 */
	protected Object doFormat(Object object, FormatDefine define, FormatContext formatContext) throws FormatException {
		// All children append to one buffer in order, and the result is its byte array, or those
		// bytes decoded with the formatter's encoding for FORMAT_TYPE_STRING.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		formatChildren(output, object, define, formatContext);
		
		if(formatType == FORMAT_TYPE_STRING) {
			try {
				return output.toString(encoding);
			} catch (UnsupportedEncodingException e) {
				return output.toString();
			}
		}
		return output.toByteArray();
	}

	/** 
	 * @param source 要反格式化的数据源（字符串或字节数组）
	 * @param parent 父容器对象（如果本对象为顶级格式化对象，可以传入null）
	 * @param define 要格式化数据源所需的格式化定义
	 * @param formatContext 格式化处理上下文
	 * @return 反格式化处理结果，包含解析出的数据对象和已解析的字节长度
	 * @throws FormatException 当反格式化过程中出现异常时
	 */
	protected UnformatResult doUnformat(Object source, Object parent, FormatDefine define, FormatContext formatContext) throws FormatException {
		byte[] src;
		if(source instanceof String) {
			String srcStr = (String) source;
			
			//get the bytes of the required string
			try {
				// Uses the formatter's own encoding field; an unsupported name falls back to the
				// platform default.
				src = srcStr.getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				src = srcStr.getBytes();
			}
		}
		else if(source instanceof byte[]) {
			src =  (byte[]) source;
		}
		else {
			throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "字符串反格式化处理接收的来源必须为字符串或字节数组！");
		}
		
		// Elements read and advance this shared cursor, so it must start at 0 for parsedLength to
		// count from the start of the source.
		formatContext.position = 0;
		
		Object retDataObject = unformatChildren(src, parent, define, formatContext);
		
		UnformatResult result = new UnformatResult();
		result.dataObject = retDataObject;
		// E.g. fully parsing "ab,cd" with delimiters gives 5; a smaller value means trailing bytes
		// were left unparsed.
		result.parsedLength = formatContext.position;	//最终已解析的字节长度
		
		return result;
	}

	/**
	 * Returns the formatType.
	 * @return int formatType, with the default value FORMAT_TYPE_BYTES
	 */
	public int getFormatType() {
		return formatType;
	}

	/**
	 * @param formatType The formatType to set.
	 */
	public void setFormatType(int formatType) {
		this.formatType = formatType;
	}
}
