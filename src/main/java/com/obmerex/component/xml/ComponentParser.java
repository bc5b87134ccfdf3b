package com.obmerex.component.xml;

import com.obmerex.component.factory.ComponentFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 组件解析器：将XML元素解析为组件对象. 
 */
public interface ComponentParser
{
	/**
	 * 将XML元素及其子元素解析为组件对象
	 * @param document
	 * @param element
	 * @return 组件对象
	 * @throws Exception 解析失败
	 */
	public Object parseTheElement(Document document, Element element) throws Exception;

	/**
	 * 设置创建组件对象的组件工厂
	 * @param factory
	 */
	public void setComponentFactory(ComponentFactory factory);
}//~end class.
