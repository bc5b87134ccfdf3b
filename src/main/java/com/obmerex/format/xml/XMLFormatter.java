/*
 * Converts a data object to XML and back using dom4j. Formatting builds an empty document with the
 * inherited encoding, lets the inherited formatChildren fill it from the define, and then returns
 * it in the shape chosen by formatType. Unformatting parses a String source with a reader that
 * resolves every external entity to empty input and applies any registered namespace prefixes to
 * the document factory. It then hands the root element to the inherited unformatChildren and wraps
 * the result in an UnformatResult.
 */
package com.obmerex.format.xml;

import com.obmerex.format.AbstractFormatter;
import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.UnformatResult;
import com.obmerex.format.define.FormatDefine;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLFormatter extends AbstractFormatter {
    /**
     * XML命名空间，key为命名空间别名，value为命名空间URI
     */
    protected Map<String, String> namespaces;
    /**
     * XML格式化类型为字符串文本格式
     */
    public static final int FORMAT_TYPE_STRING = 0;
    /**
     * XML格式化类型为W3C标准DOM Document对象
     */
    public static final int FORMAT_TYPE_W3C_DOCUMENT = 1;
    /**
     * XML格式化类型为W3C标准DOM根元素对象
     */
    public static final int FORMAT_TYPE_W3C_ROOT = 2;
    /**
     * XML格式化类型为Dom4j Document对象
     */
    public static final int FORMAT_TYPE_DOM4J_DOCUMENT = 3;
    /**
     * XML格式化类型为Dom4j 根元素对象
     */
    public static final int FORMAT_TYPE_DOM4J_ROOT = 4;
    /**
     * XML格式化类型，可选值为FORMAT_TYPE_STRING,FORMAT_TYPE_W3C_DOCUMENT,FORMAT_TYPE_W3C_ROOT,
     * FORMAT_TYPE_DOM4J_DOCUMENT,FORMAT_TYPE_DOM4J_ROOT，默认值为FORMAT_TYPE_STRING
     */
    protected int formatType = FORMAT_TYPE_STRING;

    protected Object doFormat(Object object, FormatDefine define, FormatContext formatContext) throws FormatException {
        Document document = DocumentHelper.createDocument();
        // The encoding is set before serialising so that asXML writes it into the XML declaration.
        document.setXMLEncoding(encoding);
        formatChildren(document, object, define, formatContext);
        // Both W3C types need the DOM conversion first; a conversion failure is wrapped as an
        // output error.
        if (formatType == FORMAT_TYPE_W3C_DOCUMENT || formatType == FORMAT_TYPE_W3C_ROOT) {
            DOMWriter writer = new DOMWriter();
            org.w3c.dom.Document w3cDoc = null;
            try {
                w3cDoc = writer.write(document);
            } catch (DocumentException e) {
                throw new FormatException(FormatException.ERRORCODE_OUTPUT_ERROR, "将Dom4j文档转换为W3C文档时失败！", e);
            }
            if (formatType == FORMAT_TYPE_W3C_DOCUMENT) {
                return w3cDoc;
            } else {
                return w3cDoc.getDocumentElement();
            }
        } else if (formatType == FORMAT_TYPE_DOM4J_DOCUMENT) {
            return document;
        } else if (formatType == FORMAT_TYPE_DOM4J_ROOT) {
            return document.getRootElement();
        } else {
            //默认返回字符串
            return document.asXML();
        }
    }

    public UnformatResult doUnformat(Object source, Object parent, FormatDefine define, FormatContext formatContext)
            throws FormatException {
        // The source must be a String; any other type fails this cast with a ClassCastException
        // before parsing starts.
        String srcStr = (String) source;
        Document document = null;
        try {
            DocumentFactory df = new DocumentFactory();
            SAXReader reader = new SAXReader(df);
            //不加载外部实体和DTD
            reader.setEntityResolver(new EntityResolver() {
                // Returning an empty reader for every public or system id makes DTDs and external
                // entities resolve to nothing, so parsing never fetches them.
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // Set on the factory before reading, so XPath expressions evaluated on the parsed
            // nodes can use these prefixes.
            if (namespaces != null) {
                df.setXPathNamespaceURIs(namespaces);
            }
            document = reader.read(new StringReader(srcStr));
        } catch (DocumentException de) {
            throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "XMLFormatter接收的来源无法转为XML格式！", de);
        }
        // The root element, not the document, is what unformatChildren receives as its source.
        Element root = document.getRootElement();
        Object retDataObject = unformatChildren(root, parent, define, formatContext);
        UnformatResult result = new UnformatResult();
        result.dataObject = retDataObject;
        return result;
    }

    /**
     * 返回XML格式化类型，可选值为FORMAT_TYPE_STRING,FORMAT_TYPE_W3C_DOCUMENT,FORMAT_TYPE_W3C_ROOT,
     * FORMAT_TYPE_DOM4J_DOCUMENT,FORMAT_TYPE_DOM4J_ROOT
     *
     * @return
     */
    public int getFormatType() {
        return formatType;
    }

    /**
     * 设置XML格式化类型，可选值为FORMAT_TYPE_STRING,FORMAT_TYPE_W3C_DOCUMENT,FORMAT_TYPE_W3C_ROOT,
     * FORMAT_TYPE_DOM4J_DOCUMENT,FORMAT_TYPE_DOM4J_ROOT
     *
     * @param formatType
     */
    public void setFormatType(int formatType) {
        this.formatType = formatType;
    }

    /**
     * Creates the map on first use; a later namespace with the same key replaces the earlier URI.
     */
    public void addNamespace(Namespace ns) {
        if (namespaces == null) {
            namespaces = new HashMap<String,String>();
        }
        namespaces.put(ns.getKey(), ns.getValue());
    }

    public Map<String,String> getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(Map<String,String> namespaces) {
        this.namespaces = namespaces;
    }
}
