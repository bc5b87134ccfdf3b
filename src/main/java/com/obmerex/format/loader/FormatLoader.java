/*
 * Collects named formatters and format definitions from directories of XML files into two
 * in-memory maps that later lookups read by name. loadFormatDefines and loadFormatters both go
 * through loadToMap, which parses each .xml file with the component parser and merges the
 * resulting map into the chosen target. A lookup returns null until a load has put that name in.
 * Failures are logged rather than thrown, so a bad directory or file just leaves entries missing.
 */
package com.obmerex.format.loader;

import com.obmerex.component.factory.ComponentFactory;
import com.obmerex.component.xml.ComponentParser;
import com.obmerex.component.xml.GeneralComponentParser;
import com.obmerex.component.xml.XMLDocumentLoader;
import com.obmerex.format.AbstractFormatter;
import com.obmerex.format.FormatLogger;
import com.obmerex.format.IFormatResourceCollection;
import com.obmerex.format.define.FormatDefine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.w3c.dom.Document;

/**
 * 格式资源加载器. 
 */
public class FormatLoader implements IFormatResourceCollection
{
	private Map<String, AbstractFormatter> formatters;
	private Map<String, FormatDefine> defines;
	
	public FormatLoader(){
		formatters = new HashMap<String, AbstractFormatter>();
		defines = new HashMap<String, FormatDefine>();
	}
	
    public void loadFormatDefines(String path) {
    	loadToMap(path, defines);
    }
    
    public void loadFormatters(String path) {
    	loadToMap(path, formatters);
    }
    
    /**
     * 将某个路径下的所有XML文件加载到指定的Map中.
     * @param path
     * @param target
     */
    private void loadToMap(String path, Map target){
    	// Only direct children of the directory are scanned; subdirectories are not entered.
    	File pathFileObj = new File(path);
    	if (pathFileObj.exists() && pathFileObj.isDirectory()) { //文件夹是否存在且是一个文件夹
			File[] xmlFiles = pathFileObj.listFiles(); //列出文件夹中的所有文件
			
			for (int i = 0; i < xmlFiles.length; i++) { 
				File xmlFile = xmlFiles[i];
				String fileName = xmlFile.getAbsolutePath();
				// The suffix match is case-sensitive, so a name ending in ".XML" is skipped.
				if(fileName.endsWith(".xml")){
					Map map = loadXmlFile(fileName);
					if(map!= null){
						// Keys already present, from earlier files or earlier calls, are
						// overwritten. The order listFiles returns is not specified, so which file
						// wins a duplicate name is not fixed.
						target.putAll(map);
						
					}else{
						FormatLogger.log(Level.ERROR, "文件"+fileName+"不是合法的报文配置文件！");
					}//~end if {
				}//~end if {
			}//end for {
				
		}else{
			FormatLogger.log(Level.ERROR, "目录"+pathFileObj.getAbsolutePath()+"不存在！");
		}//end if{
    }
    
    /**
     * 加载xml文件
     * @param fileName
     * @return
     */
    private Map loadXmlFile(String fileName){
    	try{
			//读取并解析XML文件
		    XMLDocumentLoader loader = new XMLDocumentLoader(); //XML文档加载器
		    Document document = loader.loadXMLDocument(fileName); //加载并解析文件
		    ComponentParser componentParser = new GeneralComponentParser();
		    ComponentFactory factory = new ComponentFactory();
		    factory.setComponentParser(componentParser);
		    
		    // The document root must parse into a Map of name-to-object entries; any other result
		    // makes the file count as invalid.
		    Object obj = componentParser.parseTheElement(document, document.getDocumentElement());
		    if(!(obj instanceof Map)){
		    	return null;
		    }
		    
		    return (Map)obj;
			
		}catch(Exception e){
			FormatLogger.log(Level.ERROR, "读取或解析XML文件"+fileName+"失败！", e);
			
			// Returning null here makes the caller log a second, generic message for the same
			// file.
			return null;
		}
    }

	/**
	 * 根据名称获取格式化器.
	 * @param name
	 */
	public AbstractFormatter getFormatter(String name){
		return this.formatters.get(name);
	}
	
	/**
	 * 根据名称获取格式定义.
	 * @param name
	 */
	public FormatDefine getFormatDefine(String name){
		return this.defines.get(name);
	}
}//~end class.
