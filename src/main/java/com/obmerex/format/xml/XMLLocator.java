/*
 * Finds one node or a list of nodes inside a dom4j element while unformatting and hands the result
 * to its first child element, which does the actual reading. The location comes from xPath if it
 * is set, else from a slash-separated path of element names walked by hand; either one is first
 * passed through ParameterTranslator with no value. multi selects between a single node and a
 * list. notFound decides whether a failed lookup yields null, throws one of two error codes, or
 * still reaches the child.
 */
package com.obmerex.format.xml;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.IFormatElement;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.pattern.ParameterTranslator;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 用于在XML数据中定位某个节点，并对子节点进行反格式化操作，不支持格式化操作
 *
 */
public class XMLLocator extends XMLUnformatElement {

    /**
     * XPath路径，可以包含由上层传入的参数
     */
    protected String xPath;
    /**
     * 路径，使用"/"分隔，可以包含由上层传入的参数
     */
    protected String path;
    /**
     * 是否指定路径下存在多个
     */
    protected boolean multi = false;
    /**
     * 子节点定义
     */
    protected List<IFormatElement> childNodes;
    /**
     * 未找到后的处理方式,取值范围如下：
     * 	NOT_FOUND_SET_NULL 返回null,本值为默认值
     *  NOT_FOUND_IGNORE_FIELD 忽略该值（错误代码为300）
     *  NOT_FOUND_THROW_EXCEPTION 抛出异常（错误代码为203，错误信息为"xxx未找到！"）
     *  NOT_FOUND_NOTHING_TODO 不做处理，继续交由子节点反格式化
     */
    protected int notFound = NOT_FOUND_SET_NULL;
    /**
     * 未找到后返回null
     */
    public final static int NOT_FOUND_SET_NULL = 0;
    /**
     * 未找到后忽略该值
     */
    public final static int NOT_FOUND_IGNORE_FIELD = 1;
    /**
     * 未找到后抛出异常
     */
    public final static int NOT_FOUND_THROW_EXCEPTION = 2;
    /**
     * 未找到后不做处理，继续交由子节点反格式化
     */
    public final static int NOT_FOUND_NOTHING_TODO = 3;

    protected Object unformat(Element source, Object parent, FormatField field, FormatContext formatContext)
            throws FormatException {
        Object innerSource = null;
        boolean targetNotFound = false;
        String realPath = null;
        // In multi mode an empty list counts as not found, and so does a null list, which
        // getElementsByPath returns when an intermediate element is missing.
        if (multi) {
            List nodeList = null;
            // xPath takes precedence: when both are configured, path is never read.
            if (xPath != null) {
                // Translated with a null value, so only the parent, field and context can feed
                // parameters into the expression.
                String xPathStr = ParameterTranslator.translate(this.xPath, parent, null, field, formatContext);
                nodeList = source.selectNodes(xPathStr);
                realPath = xPathStr;
            } else if (path != null) {
                String pathStr = ParameterTranslator.translate(this.path, parent, null, field, formatContext);
                nodeList = getElementsByPath(source, pathStr);
                realPath = pathStr;
            } else {
                throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "XMLLocator未设置path或xPath属性，请检查格式化处理器配置！");
            }
            if (nodeList == null || nodeList.size() == 0) {
                targetNotFound = true;
            }
            innerSource = nodeList;
        } else {
            Node node = null;
            if (xPath != null) {
                String xPathStr = ParameterTranslator.translate(this.xPath, parent, null, field, formatContext);
                // selectSingleNode returns the first match in document order, or null when nothing
                // matches.
                node = source.selectSingleNode(xPathStr);
                realPath = xPathStr;
            } else if (path != null) {
                String pathStr = ParameterTranslator.translate(this.path, parent, null, field, formatContext);
                node = getElementByPath(source, pathStr);
                realPath = pathStr;
            } else {
                throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "XMLLocator未设置path或xPath属性，请检查格式化处理器配置！");
            }
            if (node == null) {
                targetNotFound = true;
            }
            innerSource = node;
        }
        // NOT_FOUND_NOTHING_TODO, like any value outside the three tested here, falls through and
        // passes the null node or the empty or null list on to the child.
        if (targetNotFound) {
            if (notFound == NOT_FOUND_SET_NULL) {
                return null;
            } else if (notFound == NOT_FOUND_IGNORE_FIELD) {
                // Ignoring is signalled by an exception with ERRORCODE_FORMATFIELD_IGNORED;
                // realPath holds the translated path, so the message shows the lookup that was
                // actually run.
                throw new FormatException(FormatException.ERRORCODE_FORMATFIELD_IGNORED, "要定位的节点" + realPath
                        + "未找到！");
            } else if (notFound == NOT_FOUND_THROW_EXCEPTION) {
                throw new FormatException(FormatException.ERRORCODE_UNFORMAT_CONTENT_NOT_FOUND, "要定位的节点" + realPath
                        + "未找到！");
            }

        }

        //对查询到的节点的子节点进行反格式化操作
        List<IFormatElement> formatElements = getChildNodes();
        // Only the first child element is used; any further ones added through addIFormatElement
        // are not consulted here, and with no children the located node is discarded and null is
        // returned.
        if (formatElements != null && formatElements.size() > 0) {
            IFormatElement formatElement = formatElements.get(0);
            // The child receives the raw lookup result: a Node in single mode, a List in multi
            // mode.
            return formatElement.unformat(innerSource, parent, field, formatContext);
        }
        return null;
    }

    /**
     * 根据路径获取节点
     *
     * @param parent 父节点
     * @param path   路径
     * @return
     */
    protected Element getElementByPath(Element parent, String path) {
        // A name without slashes is a direct child lookup; element(name) returns the first child
        // with that name.
        if (path.indexOf('/') == -1) {
            return parent.element(path);
        }
        // Each step takes the first matching child, so for the path a/b/c the result is
        // source.element(a).element(b).element(c), and null as soon as one step is missing.
        String[] nodeNames = path.split("/");
        Element target = parent;
        for (int i = 0; i < nodeNames.length; i++) {
            target = target.element(nodeNames[i]);
            if (target == null) {
                return null;
            }
        }
        return target;
    }

    /**
     * 根据路径获取同名节点
     *
     * @param parent 父节点
     * @param path   路径
     * @return
     */
    protected List getElementsByPath(Element parent, String path) {
        if (path.indexOf('/') == -1) {
            return parent.elements(path);
        }
        String[] nodeNames = path.split("/");
        Element target = parent;
        // Stops one segment short, because the last name is used to collect all matching children;
        // for list/item the method walks to the first list child and returns every item element
        // under it.
        for (int i = 0; i < nodeNames.length - 1; i++) {
            target = target.element(nodeNames[i]);
            if (target == null) {
                return null;
            }
        }
        return target.elements(nodeNames[nodeNames.length - 1]);
    }

    public String getXPath() {
        return xPath;
    }

    public void setXPath(String xPath) {
        this.xPath = xPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /**
     * 返回未找到后的处理方式,取值范围如下：
     * 	NOT_FOUND_SET_NULL 返回null,本值为默认值
     *  NOT_FOUND_IGNORE_FIELD 忽略该值（错误代码为300）
     *  NOT_FOUND_THROW_EXCEPTION 抛出异常（错误代码为203，错误信息为"xxx未找到！"）
     *  NOT_FOUND_NOTHING_TODO 不做处理，继续交由子节点反格式化
     *
     * @return
     */
    public int getNotFound() {
        return notFound;
    }

    /**
     * 设置未找到后的处理方式,取值范围如下：
     * 	NOT_FOUND_SET_NULL 返回null,本值为默认值
     *  NOT_FOUND_IGNORE_FIELD 忽略该值（错误代码为300）
     *  NOT_FOUND_THROW_EXCEPTION 抛出异常（错误代码为203，错误信息为"xxx未找到！"）
     *  NOT_FOUND_NOTHING_TODO 不做处理，继续交由子节点反格式化
     *
     * @param notFound
     */
    public void setNotFound(int notFound) {
        this.notFound = notFound;
    }

    public List<IFormatElement> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<IFormatElement> childNodes) {
        this.childNodes = childNodes;
    }

    /**
     * Creates the child list on first use and appends in call order, which matters because only
     * the first entry is used.
     */
    public void addIFormatElement(IFormatElement formatElement) {
        if (childNodes == null) {
            childNodes = new ArrayList<IFormatElement>();
        }
        childNodes.add(formatElement);
    }
}
