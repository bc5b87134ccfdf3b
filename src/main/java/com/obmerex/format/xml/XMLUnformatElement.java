/*
 * Base for elements that only read XML: format always fails with a configuration error, and the
 * generic unformat passes a dom4j Element to the typed method that subclasses implement, rejecting
 * any other source.
 */
package com.obmerex.format.xml;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.IFormatElement;
import com.obmerex.format.define.FormatField;

import org.dom4j.Element;

/**
 * XML反格式化操作元素基类
 */
public abstract class XMLUnformatElement implements IFormatElement {

    public void format(Object target, Object parent, Object value, FormatField field, FormatContext formatContext)
            throws FormatException {

        // Raised when an unformat-only element is placed in a format definition; the message names
        // the concrete subclass.
        throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "格式化元素" + this.getClass().getSimpleName()
                + "只能用于Unformat操作！");
    }

    public Object unformat(Object source, Object parent, FormatField field, FormatContext formatContext)
            throws FormatException {
        // Any source other than an Element, including a List or a non-element Node, ends in
        // ERRORCODE_INVALID_UNFORMAT_SOURCE unless a subclass overrides this method.
        if (source instanceof Element) {
            return unformat(((Element) source), parent, field, formatContext);
        }
        throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "XML反格式化处理接收的来源必须为Dom4j Element对象！");
    }

    /**
     * 反格式化当前XML元素
     * 
     * @param source
     *            来源XML数据
     * @param parent
     *            父对象
     * @param field
     *            字段定义
     * @param formatContext
     *            格式化上下文
     * @return
     * @throws FormatException
     */
    protected abstract Object unformat(Element source, Object parent, FormatField field, FormatContext formatContext)
            throws FormatException;

}
