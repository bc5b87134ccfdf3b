/*
 * Holds the named patterns of one group and picks which one applies to a given field. Patterns are
 * registered through addPattern or setPatterns and looked up by getPattern. getPattern prefers the
 * field's own pattern name, then the name the caller passed, then a default chosen by whether the
 * field is a list, a map or a plain field.
 */
package com.obmerex.format.pattern;

import com.obmerex.format.define.FormatField;
import com.obmerex.format.define.FormatList;
import com.obmerex.format.define.FormatMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 格式参照组. 
 */
public class PatternGroup{
	/**
	 * 类型
	 */
	private String type;
	
	/**
	 * 默认的字段格式.
	 */
	public static final String DEFAULT_FIELD_PATTERN_NAME = "_field";
	
	/**
	 * 默认的MAP格式.
	 */
	public static final String DEFAULT_MAP_PATTERN_NAME = "_map";
	
	/**
	 * 默认的列表格式.
	 */
	public static final String DEFAULT_LIST_PATTERN_NAME = "_list"; 
	
	/**
	 * 预配置的的一些格式.
	 */
	private Map<String, Pattern> patterns;	
	
	/**
	 * 空格式.
	 */
	public static final Pattern EMPTY_PATTERN = new Pattern();

	/**
	 * 获取格式参照
	 * @param formatField
	 * @param patternName
	 * @return
	 */
	public Pattern getPattern(FormatField formatField, String patternName) {
		Pattern pattern = null;
		if (this.patterns != null) {
			// The field's own pattern overrides the requested name, so a field with pattern "amt"
			// gets "amt" even if the caller asked for another.
			if (formatField.getPattern() != null) {
				patternName = formatField.getPattern();
			}
			
			//如果patternName为null，则处理默认格式的分析
			if (patternName == null) {
				if (formatField instanceof FormatList) {
					patternName = DEFAULT_LIST_PATTERN_NAME;
					
				} else if (formatField instanceof FormatMap) {
					patternName = DEFAULT_MAP_PATTERN_NAME;
					
				} else {
					patternName = DEFAULT_FIELD_PATTERN_NAME;
				}
			}//~end if
			
			// A name absent from the map, including an unregistered default, yields null and falls
			// through to the empty pattern.
			pattern = this.patterns.get(patternName);
		}

		if (pattern == null) {
			// The shared empty pattern has no child elements, so format writes nothing through it
			// and unformat returns null; getPattern itself never returns null.
			pattern = EMPTY_PATTERN;
		}

		return pattern;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Pattern> getPatterns(){
		return this.patterns;
	}

	public void setPatterns(Map<String, Pattern> patterns){
		this.patterns = patterns;
	}

	public void addPattern(Pattern pattern) {
		if (pattern.getName() == null) {
			// An unnamed pattern is registered as the default field pattern, and a pattern under
			// an existing name replaces the earlier one.
			pattern.setName(DEFAULT_FIELD_PATTERN_NAME);
		}

		if (this.patterns == null) {
			this.patterns = new HashMap<String, Pattern>();
		}
		
		this.patterns.put(pattern.getName(), pattern);
	}
}
