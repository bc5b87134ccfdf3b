/*
 * Base for elements that only build XML: the generic format entry passes a dom4j Branch target to
 * the typed format method that subclasses implement, while unformat always fails with a
 * configuration error.
 */
package com.obmerex.format.xml;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.IFormatElement;
import com.obmerex.format.define.FormatField;

import org.dom4j.Branch;

/**
 * XML格式化操作元素的基类
 *
 */
public abstract class XMLFormatElement implements IFormatElement {
    public void format(Object target, Object parent, Object value, FormatField field, FormatContext formatContext)
            throws FormatException {
        // Branch covers both Document and Element; any other target is ignored silently rather
        // than rejected.
        if (target instanceof Branch) {
            format((Branch) target, parent, value, field, formatContext);
        }
    }

    /**
     * XML格式化操作元素应该重写的方法，用于实现具体的格式化功能
     *
     * @param target        目标对象，XML格式化时有效
     * @param parent        父对象，可能为一个Map、List或其他任意类型的对象
     * @param value         与当前格式化元素相对应的数据域值对象，可能为任意类型
     * @param field         数据域定义
     * @param formatContext 格式化上下文
     * @throws FormatException 格式化异常
     */
    protected abstract void format(Branch target, Object parent, Object value, FormatField field,
                                   FormatContext formatContext) throws FormatException;

    public Object unformat(Object source, Object parent, FormatField field, FormatContext formatContext)
            throws FormatException {
        // Reaching this means a format-only element was configured in an unformat definition; the
        // message names the concrete subclass.
        throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "格式化元素" + this.getClass().getSimpleName()
                + "只能用于Format操作！");
    }

}
