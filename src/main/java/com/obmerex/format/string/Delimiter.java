/*
 * Writes and reads fields that are separated by a delimiter string. On format, every child element
 * writes the field body into the shared output stream, and then the delimiter bytes are appended
 * unless the last-field or last-record rule suppresses them. On unformat, the bytes from
 * formatContext.position up to the next delimiter are cut out and handed to the first child only,
 * with the position reset to 0 for that child. Afterwards formatContext.position is moved past the
 * delimiter, so sibling elements read on from the right place.
 */
package com.obmerex.format.string;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.IFormatElement;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.pattern.ParameterTranslator;
import com.obmerex.format.utils.FormatUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/** 
 * 表示一个定分隔符的处理
 */
public class Delimiter extends StringFormatElement {
	
	/**
	 * Can hold parameter expressions, because getDelimCharBytes passes it through
	 * ParameterTranslator on every format and unformat call.
	 */
	protected String delimiterChar = ",";			//分隔符字符串
	/**
	 * When true, no delimiter is written for any field while formatContext.isLastRecord is set.
	 */
	protected boolean noDelimForLastRecord = false;	//是否最后一个记录不追加分隔符
	/**
	 * When true, no delimiter is written for a field while formatContext.isLastField is set.
	 */
	protected boolean noDelimForLastField = false;	//是否最后一个字段不会分隔符（即最后一个字段不需要追加分隔符）
	
	/**
	 * Format uses all children in list order, but unformat passes the sliced bytes to the first
	 * child only.
	 */
	protected List<IFormatElement> childNodes;	//子节点集合

	/** 
	 * @see com.obmerex.format.string.StringFormatElement#format(java.io.ByteArrayOutputStream, java.lang.Object, java.lang.Object, com.obmerex.format.define.FormatField, com.obmerex.format.FormatContext)
	 */
	protected void format(ByteArrayOutputStream output, Object parent, Object value, FormatField field, FormatContext formatContext)
	throws FormatException {
		//得到用于分隔字段分隔符的字节数组
		byte[] delimCharBytes = getDelimCharBytes(parent, field, formatContext);
		
		//写字段正文数据：由子节点完成
		if((childNodes != null)){
			// Children write straight into the caller's stream, so the field body comes before the
			// delimiter.
			for(int i = 0; i < childNodes.size(); i++){
				IFormatElement child = childNodes.get(i);
				
				child.format(output, parent, value, field, formatContext);
			}
		}
		
		//写入字段间的分隔符
		//如果最后一个字段不需要追加分隔符并且当前字段为最后一个字段的话，就不需要追加字段间分隔符
		//或者最后一个记录不需要追加分隔符并且当前字段为最后一个记录的话，就不需要追加字段间分隔符
		if(!(noDelimForLastField && formatContext.isLastField)
				&& !(noDelimForLastRecord && formatContext.isLastRecord)){
			// Reached only when neither suppression rule applies, for example when both flags are
			// false.
			try {
				output.write(delimCharBytes);
			} catch (IOException e) {
				throw new FormatException(FormatException.ERRORCODE_OUTPUT_ERROR, "写入字节流错误！", e);
			}
		}
	}

	/** 
	 * 在反格式化时，是根据分隔符查找字段数据的起始位置，
	 * formatContext的position记录上次所读取的位置，下次再调用本方法时，会从该索引位置开始查找数据。
	 * @see com.obmerex.format.string.StringFormatElement#unformat(byte[], java.lang.Object, com.obmerex.format.define.FormatField, com.obmerex.format.FormatContext)
	 */
	protected Object unformat(byte[] source, Object parent, FormatField field, FormatContext formatContext) throws FormatException {
		// The delimiter is translated and encoded the same way as in format, so a field written by
		// format is split at the same bytes.
		byte[] delimCharBytes = getDelimCharBytes(parent, field, formatContext);
		
		// The shared position marks where this field starts in the whole source.
		int pos = formatContext.position;
		if(pos >= source.length) {
			// If the source is already used up, this is reported instead of returning an empty
			// value.
			throw new FormatException(FormatException.ERRORCODE_NOTHING_TO_UNFORMAT, "分隔符字符串已解析到来源末尾");
		}
		// Example: with source "ab,cd", position 0 and delimiter ",", the match is at index 2.
		int delimIndex = FormatUtils.findSubArray(source, delimCharBytes, pos);
		int end;
		if(delimIndex == -1) {	//没有找到分隔符，说明后面的字符串全部都属于本字段
			// A field with no delimiter after it runs to the end of the source, so end equals
			// source.length and nothing more is skipped.
			delimIndex = source.length;
			end = delimIndex;
		}
		else {
			// Moves end past the delimiter itself; in the "ab,cd" example end is 3, so the next
			// field starts at "cd".
			end = delimIndex + delimCharBytes.length;
		}
		
		// The value excludes the delimiter; for "ab,cd" it is "ab".
		byte[] valueBytes = FormatUtils.subArray(source, pos, delimIndex);
		
		//如果存在子节点（由子节点负责解析），则首先传递给它进行处理，
		Object retObj = null;
		List<IFormatElement> formatElements = this.getChildNodes();
		// With no children, nothing is parsed and null is returned, but the position still moves
		// past the field.
		if(formatElements != null && formatElements.size() > 0) {
			IFormatElement formatElement = formatElements.get(0);
			
			// The child reads a new array that starts at index 0, so the position must be reset
			// before the call.
			formatContext.position = 0;	//本次处理时使用本方法传递进来的字节数组，是从起点就开始的
			retObj = formatElement.unformat(valueBytes, parent, field, formatContext);
		}
		
		// Must come after the child call, because the child leaves its own position inside the
		// sliced array.
		formatContext.position = end;
		
		return retObj;
	}
	
	/**
	 * 得到该分隔符字符串在输入时对应的字节数组
	 * @param parent
	 * @param field
	 * @param formatContext
	 * @return
	 */
	protected byte[] getDelimCharBytes(Object parent, FormatField field, FormatContext formatContext) {
		// A local copy keeps the translated text from replacing the configured template.
		String delimiterChar = this.delimiterChar;
		if(delimiterChar != null){
			delimiterChar = ParameterTranslator.translate(delimiterChar, parent, null, field, formatContext);
		}
		
		//得到用于分隔字段分隔符的字节
		byte[] delimCharBytes;
		// Uses the context encoding so that multi-byte delimiters match the encoded field data.
		try {
			delimCharBytes = delimiterChar.getBytes(formatContext.encoding);
		} catch (UnsupportedEncodingException e) {
			// If the encoding name is not supported, the platform default charset is used instead.
			delimCharBytes = delimiterChar.getBytes();
		}
		
		return delimCharBytes;
	}

	/**
	 * @return Returns the noDelimForLastRecord.
	 */
	public boolean isNoDelimForLastRecord() {
		return noDelimForLastRecord;
	}
	/**
	 * @param noDelimForLastRecord The noDelimForLastRecord to set.
	 */
	public void setNoDelimForLastRecord(boolean noDelimForLastRecord) {
		this.noDelimForLastRecord = noDelimForLastRecord;
	}

	/**
	 * @return Returns the noDelimForLastField.
	 */
	public boolean isNoDelimForLastField() {
		return noDelimForLastField;
	}
	/**
	 * @param noDelimForLastField The noDelimForLastField to set.
	 */
	public void setNoDelimForLastField(boolean noDelimForLastField) {
		this.noDelimForLastField = noDelimForLastField;
	}
	/**
	 * @return Returns the delimiterChar.
	 */
	public String getDelimiterChar() {
		return delimiterChar;
	}
	/**
	 * @param delimiterChar The delimiterChar to set.
	 */
	public void setDelimiterChar(String delimiterChar) {
		this.delimiterChar = delimiterChar;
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
	
	/**
	 * Creates the list the first time a child is added, so children can be added one at a time.
	 */
	public void addIFormatElement(IFormatElement formatElement) {
		if(childNodes == null) {
			childNodes = new ArrayList<IFormatElement>();
		}
		childNodes.add(formatElement);
	}
}
