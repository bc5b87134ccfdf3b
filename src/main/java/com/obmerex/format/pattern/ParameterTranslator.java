package com.obmerex.format.pattern;

import com.obmerex.format.FormatContext;
import com.obmerex.format.define.FormatField;

import java.util.regex.Matcher;

/**
 * 参数转义器.
 * 将#字符括起来的内容进行替换，替换为对某个参数值的引用。
 * 
 * 标记共有三种格式：#ATTR:XXX#, #VALUE#, #LIST:XX#。
 * 
 * <pre>
 *   ATTR表示引用字段属性，即FormatField中的属性。比如属性common="hi"，则#ATTR:common#引用为hi
 *   VALUE表示引用传入的值。
 *   LIST为FormatList重复的索引，从0开始。比如#LIST:index#表示引用为当前索引,#LIST:index1#表示引用为当前索引加1。
 * 		#LIST:total#表示引用为重复次数
 *  </pre>
 */
public class ParameterTranslator
{
	/**
	 * Compiled once in the static block and shared; Pattern objects are immutable, and each call
	 * makes its own Matcher.
	 */
	private static java.util.regex.Pattern attrPattern;
	private static java.util.regex.Pattern valuePattern;
	private static java.util.regex.Pattern listPattern;
	
	static{
		// [^#]+ requires a non-empty name without '#', so "#ATTR:#" is left in the text untouched.
		attrPattern = java.util.regex.Pattern.compile("#ATTR:([^#]+)#");
		valuePattern = java.util.regex.Pattern.compile("#(VALUE)#");
		listPattern = java.util.regex.Pattern.compile("#LIST:([^#]+)#");
	}
	
	/**
	 * 转义src中所有#括起来的标记
	 */
	public static String translate(String src, Object parent, Object value, FormatField formatField, FormatContext formatContext){
		// null in, null out; an empty string comes back empty.
		if(src == null){
			return null;
		}//~end if {
		
		// Order matters: ATTR runs first, then VALUE, then LIST. Markers that appear inside
		// substituted attribute or value text are expanded by the later steps.
		String ret = translateFieldAttr(src, parent, value, formatField, formatContext);	//转义字段属性
		ret = translateValue(ret, parent, value, formatField, formatContext);				//转义字段值
		ret = translateListAttr(ret, parent, value, formatField, formatContext);			//转义FormatList的列表属性
		
		return ret;
	}//~end method.
	
	/**
	 * 转义字段属性.
	 * @param src
	 * @param formatField
	 * @param formatContext
	 * @return
	 */
	private static String translateFieldAttr(String src, Object parent, Object value, FormatField formatField, FormatContext formatContext){
		Matcher matcher = attrPattern.matcher(src);
		StringBuffer sb = new StringBuffer();
		while(matcher.find()){
			String refName =  matcher.group(1); //根据#符号来取
			String refValue = null;
			
			try{
				// A null field, missing attributes, or a non-String attribute all end up here, and
				// the marker is simply removed.
				refValue = formatField.getAttributes().get(refName);
			}catch(Exception e){}//~end try
			
			if(refValue!= null){ //替换好
				matcher.appendReplacement(sb, Matcher.quoteReplacement(refValue));
				
			}else{
				matcher.appendReplacement(sb, "");
			}//~end if
		}//~end while {
		
		matcher.appendTail(sb); //追加匹配句尾!
		return sb.toString();
	}//~end method.
	
	/**
	 * 替换所有#VALUE#标记为对应的值.
	 * @param src
	 * @param parent
	 * @param value
	 * @param formatField
	 * @param formatContext
	 * @return
	 */
	private static String translateValue(String src, Object parent, Object value, FormatField formatField, FormatContext formatContext){
		Matcher matcher = valuePattern.matcher(src);
		StringBuffer sb = new StringBuffer();
		while(matcher.find()){
			if(value != null){ //替换串中的$和\符号是特殊的，需要转义
				String valueStr = value.toString();
				// quoteReplacement makes '$' and '\' in the value appear literally instead of
				// being read as group references.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(valueStr));
			}else{
				matcher.appendReplacement(sb, "");
			}//~end if
		}//~end while {
		
		matcher.appendTail(sb); //追加匹配句尾!
		return sb.toString();
	}//~end method.
	
	/**
	 * 转换FormatList的属性到相应的属性值.
	 * 属性有：index, index1, total
	 * @return
	 */
	private static String translateListAttr(String src, Object parent, Object value, FormatField formatField, FormatContext formatContext){
		Matcher matcher = listPattern.matcher(src);
		StringBuffer sb = new StringBuffer();
		
		while(matcher.find()){
			String refName =  matcher.group(1); //根据#符号来取
			String refValue = null;
			
			// Only index, index1 and total are known, and any other name is removed. With
			// currentRecordIndex 2 and totalRecordsCount 5, index gives "2", index1 "3" and total
			// "5".
			if("index".equals(refName)){ //索引属性
				// formatContext is only dereferenced once a LIST marker matches, so it may be null
				// when the text has none.
				refValue = String.valueOf(formatContext.currentRecordIndex);
				
			}else if("index1".equals(refName)){ //索引属性
				refValue = String.valueOf(formatContext.currentRecordIndex+1);
				
			}else if("total".equals(refName)){ //总数属性
				refValue = String.valueOf(formatContext.totalRecordsCount);
			}//~end if {
			
			if(refValue!= null){ //替换好
				matcher.appendReplacement(sb, refValue);
				
			}else{
				matcher.appendReplacement(sb, "");
			}//~end if
		}//~end while {
		
		matcher.appendTail(sb); //追加匹配句尾!
		return sb.toString();
	}
}//~end class.
