/*
 * Adds one attribute to a dom4j element during formatting. The attribute name comes from the
 * configured attrName after parameter translation, or else from the field's name or data name. The
 * value is the configured value run through ParameterTranslator with the same parent, value, field
 * and context.
 */
package com.obmerex.format.xml;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.pattern.ParameterTranslator;

import org.dom4j.Branch;
import org.dom4j.Element;

public class XMLAttribute extends XMLFormatElement {

    /**
     * 属性名称
     */
    protected String attrName;
    /**
     * 属性值
     */
    protected String value;

    protected void format(Branch target, Object parent, Object value, FormatField field, FormatContext formatContext)
            throws FormatException {

        // Only an Element can hold attributes, so a Document target, the other kind of Branch, is
        // skipped without error.
        if (target instanceof Element) {
            Element parentTag = (Element) target;
            //获取标签属性的名称
            String attrName = getAttrName(target, parent, value, field, formatContext);
            // An empty name is rejected here as well as null, because getAttrName falls back only
            // when the translated name is null, not when it is empty.
            if (attrName == null || attrName.length() == 0) {
                throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION,
                        "未能获取到格式化元素XMLAttr的attrName，请检查格式化处理器配置！");
            }
            //获取标签属性的值
            String valueStr = ParameterTranslator.translate(this.value, parent, value, field, formatContext);
            parentTag.addAttribute(attrName, valueStr);
        }
    }

    protected String getAttrName(Branch target, Object parent, Object value, FormatField field,
                                 FormatContext formatContext) {
        // Fallback order is the configured name after translation, then field.getName(), then
        // field.getDataName(); with attrName unset and a field named id, the attribute is named
        // id.
        String attrName = this.attrName;
        if (attrName != null) {
            attrName = ParameterTranslator.translate(attrName, parent, value, field, formatContext);
        }
        if (attrName == null && field != null) {
            attrName = field.getName();
            if (attrName == null) {
                attrName = field.getDataName();
            }
        }
        return attrName;
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
