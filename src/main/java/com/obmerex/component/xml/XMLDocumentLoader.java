package com.obmerex.component.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * XML文档加载器. 
 */
public class XMLDocumentLoader
{
	/**
	 * 加载并解析XML文件
	 * @param fileName
	 * @return W3C标准DOM Document对象
	 * @throws Exception 读取或解析文件失败
	 */
	public Document loadXMLDocument(String fileName) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
	}
}//~end class.
