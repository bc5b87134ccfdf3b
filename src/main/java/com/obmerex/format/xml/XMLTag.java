/*
 * Builds one named element during formatting. It resolves the tag name, creates a detached
 * element, lets each configured child format into that element with the same parent, value, field
 * and context, and only then appends the element to the target branch. The name falls back from
 * the translated tagName to the field's name and then to its data name.
 */
package com.obmerex.format.xml;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.IFormatElement;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.pattern.ParameterTranslator;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Branch;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XML标签，可以包含子节点
 *
 */
public class XMLTag extends XMLFormatElement {

    /**
     * 标签名称
     */
    protected String tagName;
    /**
     * 子节点列表
     */
    protected List<IFormatElement> childNodes;

    protected void format(Branch target, Object parent, Object value, FormatField field, FormatContext formatContext)
            throws FormatException {
        //首先获取当前XML标签的名称
        String tagName = getTagName(target, parent, value, field, formatContext);
        // Empty names are rejected along with null, since getTagName falls back only when the
        // translated name is null.
        if (tagName == null || tagName.length() == 0) {
            throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION,
                    "未能获取到格式化元素XMLTag的tagName，请检查格式化处理器配置！");
        }
        Element element = DocumentHelper.createElement(tagName);
        //然后格式化子元素
        if (childNodes != null) {
            // Children run in list order, so attributes, text and nested tags are added in the
            // order the children were configured.
            for (int i = 0; i < childNodes.size(); i++) {
                IFormatElement child = childNodes.get(i);
                child.format(element, parent, value, field, formatContext);
            }
        }

        //最后加入到父元素中
        target.add(element);
    }

    protected String getTagName(Branch target, Object parent, Object value, FormatField field,
                                FormatContext formatContext) {
        // With tagName unset and a field whose name is null but whose data name is amount, the
        // element is named amount.
        String tagName = this.tagName;
        if (tagName != null) {
            tagName = ParameterTranslator.translate(tagName, parent, value, field, formatContext);
        }
        if (tagName == null && field != null) {
            tagName = field.getName();
            if (tagName == null) {
                tagName = field.getDataName();
            }
        }
        return tagName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public List<IFormatElement> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<IFormatElement> childNodes) {
        this.childNodes = childNodes;
    }

    /**
     * Creates the list lazily and appends, so call order fixes the order in which the children are
     * formatted.
     */
    public void addIFormatElement(IFormatElement formatElement) {
        if (childNodes == null) {
            childNodes = new ArrayList<IFormatElement>();
        }
        childNodes.add(formatElement);
    }

}
