/*
 * A format element that delegates to another pattern by name instead of holding its own children.
 * On both format and unformat it takes the pattern group from the formatter in the context. It
 * then picks one of its three configured names by whether the field is a list, a map or a plain
 * field, lets PatternGroup resolve that name, and passes the same arguments on.
 */
package com.obmerex.format.pattern;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.IFormatElement;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.define.FormatList;
import com.obmerex.format.define.FormatMap;

/**
 * 指定引用的格式化方式.
 */
public class RefPattern implements IFormatElement{
	
	private String fieldPattern;
	private String mapPattern;
	private String listPattern;

	public void format(Object target, Object parent, Object value, FormatField field, FormatContext formatContext) throws FormatException {
		// The group is looked up on each call, so whatever the context's formatter returns at that
		// moment decides the result.
		PatternGroup patternGroup = formatContext.formatter.getPatternGroup(formatContext);
		String patternName = this.getPatternName(field);
		// A null name falls back to the field's own pattern or the default for its kind; an
		// unknown name gives the empty pattern, which does nothing.
		Pattern pattern = patternGroup.getPattern(field, patternName);
		
		pattern.format(target, parent, value, field, formatContext);
	}

	public Object unformat(Object source, Object parent, FormatField field, FormatContext formatContext) throws FormatException {
		PatternGroup patternGroup = formatContext.formatter.getPatternGroup(formatContext);
		String patternName = this.getPatternName(field);
		Pattern pattern = patternGroup.getPattern(field, patternName);
		
		return pattern.unformat(source, parent, field, formatContext);
	}

	/**
	 * 获取格式名称
	 * @param field
	 * @return
	 */
	protected String getPatternName(FormatField field){
		String patternName = null;

	    // FormatList is tested before FormatMap, so a field that is both gets the list pattern.
	    if (field instanceof FormatList) {
	      patternName = this.listPattern;
	    } else if (field instanceof FormatMap) {
	      patternName = this.mapPattern;
	    } else {
	      patternName = this.fieldPattern;
	    }
	    
	    return patternName;
	 }

	public String getFieldPattern(){
	    return this.fieldPattern;
	}

	public void setFieldPattern(String fieldPattern){
	    this.fieldPattern = fieldPattern;
	}

	public String getMapPattern(){
	    return this.mapPattern;
	}

	public void setMapPattern(String mapPattern){
	    this.mapPattern = mapPattern;
	}

	public String getListPattern(){
	    return this.listPattern;
	}

	public void setListPattern(String listPattern){
	    this.listPattern = listPattern;
	}
}//~end class.
