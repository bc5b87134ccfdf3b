package com.obmerex.component.factory;

import com.obmerex.component.xml.ComponentParser;

/**
 * 组件工厂：根据XML元素的标签名创建组件对象. 
 * 
 * 标签名中含有"."时为完整类名，否则为简单类名，依次在PACKAGES列出的包中查找。
 */
public class ComponentFactory
{
	/**
	 * 查找简单类名的包，按顺序查找
	 */
	private static final String[] PACKAGES = {"com.obmerex.format", "com.obmerex.format.define",
		"com.obmerex.format.pattern", "com.obmerex.format.string", "com.obmerex.format.xml",
		"com.obmerex.format.iso8583", "java.util"};
	
	private ComponentParser componentParser;
	
	/**
	 * 设置组件解析器，并将本工厂交给它
	 * @param componentParser
	 */
	public void setComponentParser(ComponentParser componentParser) {
		this.componentParser = componentParser;
		componentParser.setComponentFactory(this);
	}
	
	/**
	 * 用无参构造函数创建标签名对应的组件对象
	 * @param name 标签名
	 * @return 组件对象
	 * @throws Exception 找不到对应的类或创建失败
	 */
	public Object createComponent(String name) throws Exception {
		return getComponentClass(name).getDeclaredConstructor().newInstance();
	}
	
	/**
	 * 根据标签名查找组件类
	 * @param name
	 * @return
	 * @throws ClassNotFoundException
	 */
	protected Class<?> getComponentClass(String name) throws ClassNotFoundException {
		if(name.indexOf('.') != -1){
			return Class.forName(name);
		}
		for (int i = 0; i < PACKAGES.length; i++) {
			try{
				return Class.forName(PACKAGES[i] + "." + name);
			}catch(ClassNotFoundException e){}//~end try
		}//end for {
		throw new ClassNotFoundException("未知的组件[" + name + "]！");
	}
}//~end class.
