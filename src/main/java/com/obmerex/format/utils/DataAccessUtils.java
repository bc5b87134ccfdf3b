/*
 * Reads and writes one field's value between a parent data object and the formatting
 * configuration, in both the format and unformat directions. getData picks its source in a fixed
 * order: a wrapped earlier result, then a constant value, then the output of a referenced
 * Formatter and FormatDefine pair, and last a named entry or property of the parent. putData
 * mirrors this for unformat: it either hands the value to the referenced formatter's unformat or
 * stores it under the field's data name. Reference names starting with "$" are looked up in the
 * parent data first. The parent field's object type decides whether Map or bean access is used,
 * and type 0 decides by the parent's runtime class.
 */
package com.obmerex.format.utils;

import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.format.AbstractFormatter;
import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.FormatLogger;
import com.obmerex.format.UnformatObjectWrapper;
import com.obmerex.format.define.FormatDefine;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.define.FormatMap;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Level;

/**
 * 操作数据访问的工具类
 *
 */
public class DataAccessUtils {

	/**
     * 取数
     * 
     * @param parentData
     * @param formatField
     * @param formatContext
     * @return
     * @throws FormatException
     */
	public static Object getData(Object parentData, FormatField formatField, FormatContext formatContext)
			throws FormatException {
		//如果parentData为UnformatObjectWrapper，则之前某个“域”的整个解析结果，直接返回即可
		if(parentData instanceof UnformatObjectWrapper)
			return ((UnformatObjectWrapper)parentData).getUnformatObject();
		Object data = null;
		//如果定义为常量，则直接使用
		String value = formatField.getValue();
		// A non-null constant takes precedence over any reference or data name set on the same
		// field.
		if (value != null) {
			data = value;
			// This logging runs only during a format operation, so unformat-time calls do not log
			// here.
			if (formatContext.debug && formatContext.operation == FormatContext.OPERATION_FORMAT)
				FormatLogger.log(Level.DEBUG, "域["+formatField.getName()+"]的取值来自常量："+getDataString(data, formatContext));
		}
		else {
			// 如果引用了某个Formatter
			String refFormatterName = formatField.getRefFormatter();
			// 如果引用了FormatDefine
			String refFormatDefineName = formatField.getRefDefine();
			// A reference is used only when both names are set. If just one is set, the field
			// falls through to the plain data-name lookup below.
			if (refFormatterName != null && refFormatDefineName != null) { // 两者必须都被引用
				// This is checked before any name is resolved, because both lookups below go
				// through formatResources.
				if (formatContext.formatResources == null)
					throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "处理域[" + formatField.getName() + "]时发生错误：" + "调用format接口时未传入格式化处理相关资源集合，因此无法引用其他Formatter和FormatDefine定义！");
				// 根据表达式，动态计算其对应的真正Formatter名字
				refFormatterName = getResourceName(parentData, formatField, refFormatterName, formatContext);
				// 根据表达式，动态计算其对应的真正FormatDefine名字
				refFormatDefineName = getResourceName(parentData, formatField, refFormatDefineName, formatContext);
				// 找到被引用的Formatter
				AbstractFormatter referredFormatter = formatContext.formatResources.getFormatter(refFormatterName);
				// 如果没找到该Formatter，认为配置出错
				if(referredFormatter == null) {
					// The message shows the resolved name, not the raw "$" expression.
					throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "处理域["+formatField.getName()+"]时发生错误："
							+ "无法找到所引用的Formatter["+refFormatterName+"]，请检查配置文件！");
				}
				// 找到被引用的FormatDefine
				FormatDefine referredFormatDefine =  formatContext.formatResources.getFormatDefine(refFormatDefineName);
				if(referredFormatDefine == null) {
					throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "处理域["+formatField.getName()+"]时发生错误："
										+ "无法找到所引用的FormatDefine["+refFormatDefineName+"]，请检查配置文件！");
				}
				
				// 调用被引用格式化器的format方法，按照被引用格式化基元的定义，对父数据对象进行格式化
				data = referredFormatter.format(parentData, referredFormatDefine, formatContext.formatResources);
				// The whole parent object is formatted by the referenced definition, and that
				// result becomes this field's value.
				if (formatContext.debug && formatContext.operation == FormatContext.OPERATION_FORMAT)
					FormatLogger.log(Level.DEBUG, "域["+formatField.getName()+"]的取值来自用Formatter["+refFormatterName+"]格式化FormatDefine["+refFormatDefineName+"]的结果："+getDataString(data, formatContext));
			}
			// 在当前数据域/对象中取数
			else {
				// 依据当前域的dataName属性值，得到数据域/对象属性名称
				// 如果dataName属性值为空，则认为就是当前域的名称
				String parentFieldName = formatField.getDataName();
				// For example, a field named "amount" with no dataName reads the key or property
				// "amount".
				if (parentFieldName == null)
					parentFieldName = formatField.getName();
				// The parent field supplies the object type, and a null parent field means type 0.
				FormatField parentFormatField = formatField.getParent();
				data = getData(parentData, parentFormatField, parentFieldName);
				if (formatContext.debug && formatContext.operation == FormatContext.OPERATION_FORMAT)
					FormatLogger.log(Level.DEBUG, "域["+formatField.getName()+"]的取值来自数据域/对象属性["+parentFieldName+"]："+getDataString(data, formatContext));
			}
		}
		// This can be null when the property is absent or the bean read failed, and callers cannot
		// tell those two cases apart.
		return data;
	}

    /**
     * 获取引用的Formatter和FormatDefine的真正名字
     * 
     * @param parentData
     * @param formatField
     * @param resourceName
     * @param formatContext
     * @return
     */
    public static String getResourceName(Object parentData, FormatField formatField, String resourceName, FormatContext formatContext) {
        // Callers pass only non-null names. For example, "$msgType" reads msgType from the parent,
        // and a value of "A01" makes the name "A01".
        if(resourceName.startsWith("$")){
            // 以“$”开头时，去掉“$”后作为数据域/对象属性名称，从父对象中取得真正的名字
            FormatField parentFormatField = formatField.getParent();
            Object data = getData(parentData, parentFormatField, resourceName.substring(1));
            // toString lets a non-string property value serve as a name. A missing value yields
            // null instead.
            if(data != null)  return data.toString();
            return null;
        }
        // A name without "$" is used literally.
        return resourceName;
    }

	/**
	 * 依据数据域的名字到数据源中取数。
	 * 
	 * @param parentData 数据对象。
	 * @param parentFormatField 数据域/对象在配置文件中对应的FormatField对象。
	 * @param parentFieldName 数据域的名字。
	 * @return 从数据源中读取到的数据。
	 */
	public static Object getData(Object parentData, FormatField parentFormatField, String parentFieldName) {
		Object data = null;
		
		// 得到数据名字的定义类型
		int objectType = 0;     // 默认为复合数据对象
		// With no parent field the type stays 0, so access is chosen by the runtime class.
		if (parentFormatField != null)
			objectType = parentFormatField.getObjectType();
		
		// Type 0 treats any Map instance as a map and every other object as a bean.
		if (objectType == 0){
			// 数据源是Map对象
			if (parentData instanceof Map<?, ?>)
				data = getDataFromMap((Map<String, Object>)parentData, parentFieldName);
			// 数据源是Bean对象
			else 
				data = getDataFromBean(parentData, parentFieldName);
		} 
		
		else if(objectType == FormatMap.OBJECT_TYPE_MAP){
			// With an explicit map type the parent is cast without a check, so it must really be a
			// Map here.
			data = getDataFromMap((Map<String, Object>)parentData, parentFieldName);
		} 
		else if(objectType == FormatMap.OBJECT_TYPE_BEAN){
			data = getDataFromBean(parentData, parentFieldName);
		}
		
		// Any object type other than 0, map or bean leaves data null.
		return data;
	}
	
    /**
     * 依据数据域的名字到Map类型数据源中取数。
     * 
     * @param parentData 数据对象。
     * @param parentFieldName 数据域的名字。
     * @return 从数据源中读取到的数据。
     */
	public static Object getDataFromMap(Map<String, Object> parentData, String parentFieldName) {
		// The parent must be non-null. A missing key and a key mapped to null both give null.
		return parentData.get(parentFieldName);
	}

    /**
     * 依据数据域的名字到Bean类型数据源中取数。
     * 
     * @param parentData 数据对象。
     * @param parentFieldName 数据域的名字。
     * @return 从数据源中读取到的数据。
     */
	public static Object getDataFromBean(Object parentData, String parentFieldName) {
		//使用Apache的Commons-Beanutils工具类的PropertyUtils类
		//可独立完成Bean属性的操作
		try {
			// PropertyUtils resolves nested and indexed property expressions. Any exception,
			// including a null bean or an unknown property, turns into a null result.
			return PropertyUtils.getProperty(parentData, parentFieldName);
		}
		catch(Exception e) {
			//ignore
			return null;
		}
	}
	
	/**
	 * 将要写出的数据对象，设定到父对象中合适的位置。
     * 
	 * @param parentData 父对象
	 * @param data 要设定的对象
	 * @param formatField 当前域对应的FormatField对象
	 * @param formatContext 格式化处理上下文
	 * @throws FormatException 如果设定过程中出现错误
	 */
	public static void putData(Object parentData, Object data, FormatField formatField, FormatContext formatContext) throws FormatException {
		// 如果引用了自定的Formatter，则用之
		String refFormatterName = formatField.getRefFormatter();
		// 如果引用了FormatDefine
		String refFormatDefineName = formatField.getRefDefine();
		// This uses the same both-or-neither rule as getData.
		if (refFormatterName != null && refFormatDefineName != null) { // 两者必须都被引用
			if (formatContext.formatResources == null)
				throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "处理域[" + formatField.getName() + "]时发生错误：" + "调用unformat接口时未传入格式化处理相关资源集合，因此无法引用其他Formatter和FormatDefine定义！");
            // 根据表达式，动态计算其对应的真正Formatter名字
            refFormatterName = getResourceName(parentData, formatField, refFormatterName, formatContext);
            // 根据表达式，动态计算其对应的真正FormatDefine名字
            refFormatDefineName = getResourceName(parentData, formatField, refFormatDefineName, formatContext);
            // Unlike getData, this logging does not check the operation.
            if (formatContext.debug)
				FormatLogger.log(Level.DEBUG, "域["+formatField.getName()+"]的反格式化结果被用于进一步处理，由Formatter["+refFormatterName+"]反格式化FormatDefine["+refFormatDefineName+"]："+getDataString(data, formatContext));
			// 找到被引用的Formatter
			AbstractFormatter referredFormatter = formatContext.formatResources.getFormatter(refFormatterName);
			// 如果没找到该Formatter，认为配置出错
			if(referredFormatter == null) {
				// The message shows the name after "$" resolution.
				throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "处理域["+formatField.getName()+"]时发生错误："
						+ "无法找到所引用的Formatter["+refFormatterName+"]，请检查配置文件！");
			}
			// 找到被引用的FormatDefine
			FormatDefine referredFormatDefine =  formatContext.formatResources.getFormatDefine(refFormatDefineName);
			if(referredFormatDefine == null) {
				throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "处理域["+formatField.getName()+"]时发生错误："
									+ "无法找到所引用的FormatDefine["+refFormatDefineName+"]，请检查配置文件！");
			}
			// 调用被引用格式化器的unformat方法，按照被引用格式化基元的定义，将data反格式化到父对象中
			referredFormatter.unformat(data, parentData, referredFormatDefine, formatContext.formatResources);
		}
		
		// 没有引用自定义的Formatter
		else {
			// 确定当前域在数据对象中的名字
			String currentFieldName = formatField.getDataName();
			if (currentFieldName == null)
				currentFieldName = formatField.getName();
			// This is reached whenever at least one of the two reference names is missing.
			if (formatContext.debug)
				FormatLogger.log(Level.DEBUG, "域["+formatField.getName()+"]的反格式化结果被设置到数据域/对象属性["+currentFieldName+"]："+getDataString(data, formatContext));
			FormatField parentFormatField = formatField.getParent();
			// The value is stored under the data name, or under the field name when no data name
			// is set.
			putData(parentData, parentFormatField, currentFieldName, data);
		}
	}
	
	/**
     * 将指定的对象赋给数据域。
     * 
     * @param parentData 数据对象。
     * @param parentFormatField 数据域/对象在配置文件中对应的FormatField对象。
     * @param parentFieldName 数据域的名字。
     * @param data 从数据源中读取到的数据。
	 */
	public static void putData(Object parentData, FormatField parentFormatField, String parentFieldName, Object data) {
		
		// 得到数据名字的定义类型
		int objectType = 0;
		if (parentFormatField != null)
			objectType = parentFormatField.getObjectType();
		
		// Type 0 picks the Map path for Map instances and the bean path otherwise, matching the
		// read side.
		if (objectType == 0){
			// 数据源是Map对象
			if (parentData instanceof Map<?, ?>)
				putDataToMap((Map<String, Object>)parentData, data, parentFieldName);
			// 数据源是Bean对象
			else 
				putDataToBean(parentData, data, parentFieldName);
		} 
		
		else if(objectType == FormatMap.OBJECT_TYPE_MAP){
			// The parent must be a Map for this cast to succeed.
			putDataToMap((Map<String, Object>)parentData, data, parentFieldName);
		} 
		else if(objectType == FormatMap.OBJECT_TYPE_BEAN){
			// Any object type other than 0, map or bean writes nothing.
			putDataToBean(parentData, data, parentFieldName);
		}
	}
	
	/**
     * 将指定的对象赋给Map类型的数据对象中。
     * 
     * @param parentData 数据对象。
     * @param parentFieldName 数据域的名字。
     * @param data 从数据源中读取到的数据。
	 */
	public static void putDataToMap(Map<String, Object> parentData, Object data, String parentFieldName) {
		//对于KeyedCollection，需要使用它的规定接口
		if(parentData instanceof KeyedCollection && data instanceof DataElement){
			((DataElement)data).setId(parentFieldName);
			((KeyedCollection)parentData).removeDataElement(parentFieldName);
			// The element's id is set to the key, and any old element with that id is removed
			// first, so an existing entry is replaced. If adding throws, the exception is dropped
			// and the old element stays removed.
			try{
				((KeyedCollection)parentData).addDataElement((DataElement)data);
			}catch(Exception e){// ignore
			}
		}else
			parentData.put(parentFieldName, data);
	}
	
    /**
     * 将指定的对象赋给Bean类型的数据对象中。
     * 
     * @param parentData 数据对象。
     * @param parentFieldName 数据域的名字。
     * @param data 从数据源中读取到的数据。
     */
	public static void putDataToBean(Object parentData, Object data, String parentFieldName) {
		//使用Apache的Commons-Beanutils工具类的BeanUtils类
		//可独立完成Bean属性的操作
		try {
			// BeanUtils converts the value to the property's type before setting it. Any failure
			// is dropped, and the bean keeps its prior state.
			BeanUtils.setProperty(parentData, parentFieldName, data);
		}
		catch(Exception e) {
			//ignore
		}
	}
	
	/**
	 * 取到指定域的对象，如果没取到，则按定义的对象类别自动创建一个。
	 * 
	 * @param parentData
	 * @param formatField
	 * @param formatContext
	 * @return
	 * @throws FormatException
	 */
	public static Object getOrCreateData(Object parentData, FormatField formatField, FormatContext formatContext) throws FormatException{
		Object data = null;
		// When the parent is null the lookup is skipped, so a new object is always created.
		if (parentData != null)
			data = getData(parentData, formatField, formatContext);
		//如果未取得数据
		if (data == null) {
			//获取定义的对象类别标识
			String objectClassName = formatField.getObjectClass();
			//创建失败则抛出错误
			try {
				// objectClass must name a loadable class with an accessible no-argument
				// constructor. A null name fails here and is rethrown below.
				Class<?> objectClass = Class.forName(objectClassName);
				data = objectClass.newInstance();
			} catch (Exception e) {
				// Only the cause's message is kept, not the original exception.
				throw new FormatException(e.getMessage());
			}
		}
		return data;
	}
	
	/**
	 * Summarizes a value for debug logs without printing its contents. For example, a 16-byte
	 * array shows only its length, 16, and a bean shows only its class name.
	 */
	protected static String getDataString(Object data, FormatContext formatContext) {
		if(data == null)	return null;
		else if(data instanceof String)	return (String)data;
		else if(data instanceof byte[])
	    	return "(长度为" + ((byte[])data).length + "的字节数组)";
		else
			return "(" + data.getClass().getName() + "类型对象)";
	}

}
