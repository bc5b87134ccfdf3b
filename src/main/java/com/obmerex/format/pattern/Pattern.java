package com.obmerex.format.pattern;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.IFormatElement;
import com.obmerex.format.define.FormatField;

import java.util.ArrayList;
import java.util.List;

/**
 * 格式参照. 
 */
public class Pattern{
	/**
	 * 名称
	 */
	protected String name;
	
	/**
	 * 封装FormatElement
	 */
	protected List<IFormatElement> childNodes; //孩子

	/**
	 * 执行格式化操作. 
	 *
	 * @param target - 格式化的目标容器
	 * @param parent - FormatMap、FormatList或AbstractFormatter等
	 * @param value - Map、List、Field(set值)或AbstractFormatter等
	 * @param field - FormatMap、FormatList、FormatField等
	 * @param formatContext - 格式上下文
	 * @throws FormatException
	 */
	public void format(Object target, Object parent, Object value, FormatField field, FormatContext formatContext) throws FormatException {
		// Holds an ordered list of format elements; a pattern with no children does nothing.
		List<IFormatElement> formatElements = this.childNodes;
		
		if (formatElements != null) {
			// Every child writes into the same target in list order, so the order of the
			// configured elements is the output order.
			for (int i = 0; i < formatElements.size(); i++) {
				IFormatElement formatElement = formatElements.get(i);
				formatElement.format(target, parent, value, field, formatContext);
			}//end for {
		} //end if
	}

	/**
	 * 执行解析操作. 
	 * @param source - 格式化的源
	 * @param parent - FormatMap、FormatList或AbstractFormatter等
	 * @param field - 字段（FormatMap、FormatList或FormatField）或者格式化器本身
	 * @param formatContext - 上下文
	 * @return
	 * @throws FormatException
	 */
	public Object unformat(Object source, Object parent, FormatField field, FormatContext formatContext) throws FormatException {
		List<IFormatElement> formatElements = this.childNodes;
		
		// Only the first child is used for parsing; later children affect formatting only. With no
		// children the result is null.
		if ((formatElements != null) && (formatElements.size() > 0)) { //这里只取第一个元素来进行解析。
			IFormatElement formatElement = formatElements.get(0);
			return formatElement.unformat(source, parent, field, formatContext);
		} //end if

		return null;
	}

	public String getName(){
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<IFormatElement> getChildNodes() {
		return this.childNodes;
	}

	public void setChildNodes(List<IFormatElement> childNodes) {
		this.childNodes = childNodes;
	}

	public void addIFormatElement(IFormatElement formatElement) {
		// Created on first add, so childNodes stays null until an element is added.
		if (this.childNodes == null) {
			this.childNodes = new ArrayList<IFormatElement>();
		}
		
		this.childNodes.add(formatElement);
	}
}
