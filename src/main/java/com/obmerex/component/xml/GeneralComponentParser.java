/*
 * Builds an object tree from a DOM element. The factory creates an object from the tag name, and
 * each attribute goes to a matching setter and to the object's attribute Map. Child elements are
 * parsed recursively and handed to the parent, and initialize() runs last. A ComponentFactory must
 * be set first, which ComponentFactory.setComponentParser does. Because of the recursion, a whole
 * subtree is built and initialized before its parent's initialize() runs.
 */
package com.obmerex.component.xml;

import com.obmerex.component.factory.ComponentFactory;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 通用组件解析器. 
 * 
 * <pre>
 *   标签名：由组件工厂创建对应的组件对象。
 *   属性：x="text"通过setX方法设置（按参数类型转换），没有setX方法的属性跳过；
 *         组件有返回Map的getAttributes()方法时，所有属性同时放入该Map。
 *   子元素：同样解析后交给组件，Map按子组件的getName()放入，
 *         其他组件依次查找接受子组件的addXXX、setXXX方法。
 *   最后调用组件的initialize()方法（如果有）。
 * </pre>
 */
public class GeneralComponentParser implements ComponentParser
{
	private ComponentFactory componentFactory;
	
	public Object parseTheElement(Document document, Element element) throws Exception {
		Object component = componentFactory.createComponent(element.getTagName());
		
		//设置属性
		Map attributes = getAttributes(component);
		NamedNodeMap attrNodes = element.getAttributes();
		for (int i = 0; i < attrNodes.getLength(); i++) {
			Node attrNode = attrNodes.item(i);
			String attrName = attrNode.getNodeName();
			String text = attrNode.getNodeValue();
			// Only the first letter is capitalized, so length="6" looks for setLength. When
			// several public one-argument methods share that name, whichever getMethods lists
			// first is used.
			Method setter = getMethod(component, "set" + Character.toUpperCase(attrName.charAt(0)) + attrName.substring(1), 1);
			if(setter != null){
				// commons-beanutils converts the attribute text to the setter's parameter type,
				// e.g. "6" to 6 for an int parameter.
				setter.invoke(component, ConvertUtils.convert(text, setter.getParameterTypes()[0]));
			}
			// Every attribute lands in the Map as raw text, including those that also had a
			// setter.
			if(attributes != null){
				attributes.put(attrName, text);
			}
		}//end for {
		
		//解析子元素
		NodeList childNodes = element.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			// Only element nodes count; text, whitespace and comments between children are
			// skipped.
			if(childNodes.item(i) instanceof Element){
				Object child = parseTheElement(document, (Element)childNodes.item(i));
				addChild(component, child);
			}
		}//end for {
		
		Method initialize = getMethod(component, "initialize", 0);
		if(initialize != null){
			initialize.invoke(component);
		}
		return component;
	}
	
	/**
	 * 将子组件交给组件
	 * @param component
	 * @param child
	 * @throws Exception
	 */
	protected void addChild(Object component, Object child) throws Exception {
		// A Map component keys each child by its getName() result, so a later child with the same
		// name replaces an earlier one. A child without getName fails with a reflection exception.
		if(component instanceof Map){
			((Map)component).put(child.getClass().getMethod("getName").invoke(child), child);
			return;
		}
		// add methods are tried before set methods, and the parameter type must accept the child,
		// so one component can take different child types through different methods.
		Method method = getAcceptingMethod(component, "add", child);
		if(method == null){
			method = getAcceptingMethod(component, "set", child);
		}
		if(method == null){
			throw new IllegalArgumentException("组件" + component.getClass().getName()
					+ "不能包含子组件" + child.getClass().getName() + "！");
		}
		method.invoke(component, child);
	}
	
	/**
	 * 取组件的getAttributes()返回的Map，没有时返回null
	 */
	private Map getAttributes(Object component) throws Exception {
		Method getter = getMethod(component, "getAttributes", 0);
		Object attributes = getter == null ? null : getter.invoke(component);
		return attributes instanceof Map ? (Map)attributes : null;
	}
	
	/**
	 * 取名称和参数个数相符的公共方法，没有时返回null
	 */
	private Method getMethod(Object component, String name, int paramCount) {
		Method[] methods = component.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if(methods[i].getName().equals(name) && methods[i].getParameterTypes().length == paramCount){
				return methods[i];
			}
		}
		return null;
	}
	
	/**
	 * 取以prefix开头、参数类型接受child的第一个单参数公共方法，没有时返回null
	 */
	private Method getAcceptingMethod(Object component, String prefix, Object child) {
		Method[] methods = component.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class<?>[] paramTypes = methods[i].getParameterTypes();
			if(methods[i].getName().startsWith(prefix) && paramTypes.length == 1 && paramTypes[0].isInstance(child)){
				return methods[i];
			}
		}
		return null;
	}

	public void setComponentFactory(ComponentFactory componentFactory) {
		this.componentFactory = componentFactory;
	}
}//~end class.
