/*
 * Defines the shared entry points for turning objects into formatted data and parsing formatted
 * data back into objects, leaving the actual work to subclasses through doFormat and doUnformat.
 * Each public format or unformat call builds a fresh FormatContext that carries this formatter,
 * the operation flag, the encoding, the optional resource collection and the debug flag. When
 * debug is on, it logs before and after delegating. formatChildren and unformatChildren pick a
 * Pattern for a define's top field from the pattern group matching the operation, and
 * getPatternGroup makes the same choice for code holding only a context.
 */
package com.obmerex.format;

import com.obmerex.format.define.FormatDefine;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.pattern.Pattern;
import com.obmerex.format.pattern.PatternGroup;

import org.apache.log4j.Level;

/**
 * @description 格式化/反格式化的执行器抽象类
 */
public abstract class AbstractFormatter {
    
    /**格式化执行器的名称*/
    protected String name;
    
    /**编码方式*/
    protected String encoding = "GBK";
    
    /**格式化模式（规则）组*/
    protected PatternGroup formatPatternGroup;
    /**反格式化模式（规则）组*/
    protected PatternGroup unformatPatternGroup;
    
    /**数据字典*/
    protected Dictionary dictionary;
    
    /**是否需要记录调试信息*/
    protected boolean debug = true;
    
    
    /**
     * 对象数据格式化的主入口（不带外部数据集合ResorceCollection对象）
     * @param formatDefine
     * @return
     * @throws FormatException
     */
    public Object format(Object obj, FormatDefine formatDefine) throws FormatException {
    	// Delegates with a null resource collection, so the context's formatResources is null for
    	// this call.
    	return format(obj, formatDefine, null);
    }
    
    /**
     * 对象数据格式化的主入口（带外部数据集合ResorceCollection对象）
     * @param formatDefine
     * @param collection
     * @return
     * @throws FormatException
     */
    public Object format(Object obj, FormatDefine formatDefine, IFormatResourceCollection collection) throws FormatException {
    	//构建格式化上下文对象
    	FormatContext formatContext = new FormatContext();
    	// A new context per call keeps loop state, such as the record indexes ForList saves and
    	// restores, from leaking between calls; the back reference lets code holding only the
    	// context reach this formatter, for example through getPatternGroup.
    	formatContext.formatter = this;
    	formatContext.operation = FormatContext.OPERATION_FORMAT;
    	formatContext.encoding = this.encoding;
    	formatContext.formatResources = collection;
    	// The debug flag is copied when the call starts, so calling setDebug while a format is
    	// running does not change that call's logging.
    	formatContext.debug = this.debug;
    	
    	// A null formatDefine is still passed on to doFormat; only the log message leaves out the
    	// define name.
    	if(formatContext.debug) {
    		if(formatDefine!=null) {
	    		FormatLogger.log(Level.DEBUG, new StringBuilder("正在进行Formatter[")
					   .append(this.name).append("]对FormatDefine[")
					   .append(formatDefine.getName()).append("]的格式化处理……").toString());
    		}
    		else {
    			FormatLogger.log(Level.DEBUG, new StringBuilder("正在进行Formatter[")
				   .append(this.name).append("]的格式化处理……").toString());
    		}
    	}
    	
        // If doFormat throws, the exception propagates and the completion message is never logged.
        Object ret = doFormat(obj, formatDefine, formatContext);
        
        if(formatContext.debug) {
        	if(formatDefine!=null) {
        		FormatLogger.log(Level.DEBUG, new StringBuilder("Formatter[")
					   .append(this.name).append("]对FormatDefine[")
					   .append(formatDefine.getName()).append("]的格式化处理完毕。").toString());
        	}
        	else {
        		FormatLogger.log(Level.DEBUG, new StringBuilder("Formatter[")
				   .append(this.name).append("]的格式化处理完毕。").toString());
        	}
        }
        return ret;
    }
    
    /**
     * 进行Format格式化的抽象方法，由子类具体实现
     * @param formatDefine
     * @param formatContext
     * @return
     * @throws FormatException
     */
    protected abstract Object doFormat(Object obj, FormatDefine formatDefine, FormatContext formatContext) throws FormatException;
    
    /**
     * 对数据对象的子节点进行格式化
     * @param formatData
     * @param parent
     * @param formatDefine
     * @param formatContext
     * @throws FormatException
     */
    protected void formatChildren(Object formatData, Object parent, FormatDefine formatDefine, FormatContext formatContext) throws FormatException {
    	// With a null define nothing is formatted and no error is raised.
    	if(formatDefine!=null) {
    		FormatField field = formatDefine.getFormatField();
    		// The pattern always comes from the format group, whatever the context's operation,
    		// and is chosen by the define's top-level field with a null second lookup argument.
    		Pattern pattern = this.formatPatternGroup.getPattern(field, null);
    		pattern.format(formatData, null, parent, field, formatContext);
    	}
    }
    
    /**
     * 报文数据反格式化的主入口（不带外部数据集合ResorceCollection对象）
     * @param formatResponseData
     * @param formatDefine
     * @return
     * @throws FormatException
     */
    public UnformatResult unformat(Object formatResponseData, Object formatData, FormatDefine formatDefine) throws FormatException {
    	return unformat(formatResponseData, formatData, formatDefine, null);
    }

    /**
     * 报文数据反格式化的主入口（带外部数据集合ResorceCollection对象）
     * @param formatResponseData
     * @param formatDefine
     * @param collection
     * @return
     * @throws FormatException
     */
    public UnformatResult unformat(Object formatResponseData, Object formatData, FormatDefine formatDefine, IFormatResourceCollection collection) throws FormatException {
        //构建格式化上下文对象
    	FormatContext formatContext = new FormatContext();
    	formatContext.formatter = this;
    	formatContext.operation = FormatContext.OPERATION_UNFORMAT;
    	formatContext.encoding = this.encoding;
    	formatContext.formatResources = collection;
    	formatContext.debug = this.debug;
    	
    	if(formatContext.debug) {
    		if(formatDefine!=null) {
	    		FormatLogger.log(Level.DEBUG, new StringBuilder("正在进行Formatter[")
				   .append(this.name).append("]对FormatDefine[")
				   .append(formatDefine.getName()).append("]的反格式化处理……").toString());
    		}
    		else {
    			FormatLogger.log(Level.DEBUG, new StringBuilder("正在进行Formatter[")
				   .append(this.name).append("]的反格式化处理……").toString());
    		}
    	}
    	
    	// The caller's target object is wrapped before delegation, so doUnformat receives an
    	// UnformatObjectWrapper rather than the raw object.
    	UnformatObjectWrapper wrapperData = new UnformatObjectWrapper(formatData);
        UnformatResult ret = doUnformat(formatResponseData, wrapperData, formatDefine, formatContext);
        
        if(formatContext.debug) {
        	if(formatDefine!=null) {
        		 FormatLogger.log(Level.DEBUG, new StringBuilder("Formatter[")
				   .append(this.name).append("]对FormatDefine[")
				   .append(formatDefine.getName()).append("]的反格式化处理完毕。").toString());
        	}
        	else {
        		FormatLogger.log(Level.DEBUG, new StringBuilder("Formatter[")
				   .append(this.name).append("]的反格式化处理完毕。").toString());
        	}
        }
        return ret;
    }
    
    /**
     * 进行反格式化的抽象方法，由子类具体实现
     * @param formatResponseData
     * @param formatDefine
     * @param formatContext
     * @return
     * @throws FormatException
     */
    protected abstract UnformatResult doUnformat(Object formatResponseData, Object formatData, FormatDefine formatDefine, FormatContext formatContext) throws FormatException;
    
    /**
     * 对报文数据对象的子节点进行反格式化
     * @param formatResponseData
     * @param parent
     * @param formatDefine
     * @param formatContext
     * @return
     * @throws FormatException
     */
    protected Object unformatChildren(Object formatResponseData, Object parent, FormatDefine formatDefine, FormatContext formatContext) throws FormatException {
    	// Stays null when no define is given, so callers must accept a null result.
    	Object retObj = null;
    	if(formatDefine!=null) {
    		FormatField field = formatDefine.getFormatField();
    		Pattern pattern = this.unformatPatternGroup.getPattern(field, null);
    		retObj = pattern.unformat(formatResponseData, parent, field, formatContext);
    	}
    	return retObj;
    }
    
    /**
     * 根据格式上下文对象FormatContext获取当前应该使用的格式化模式（规则）组
     * @param formatContext
     * @return
     */
    public PatternGroup getPatternGroup(FormatContext formatContext) {
    	// Only OPERATION_UNFORMAT selects the unformat group; any other operation value gets the
    	// format group.
    	if(formatContext.operation==FormatContext.OPERATION_UNFORMAT) {
    		return this.unformatPatternGroup;
    	}
    	return this.formatPatternGroup;
    }

	/**
	 * @description 设置格式化模式（规则）组
	 */
	public void setPatternGroup(PatternGroup patternGroup) {
		// The type is compared without regard to case: "format" or "unformat" replaces that slot
		// outright. Any other type, including null, fills only the slots still empty. For example,
		// registering an untyped group and then a "format" group leaves the untyped group serving
		// unformat and the typed one serving format.
		String type = patternGroup.getType();
		if("format".equalsIgnoreCase(type)) {
			this.formatPatternGroup = patternGroup;
		}
		else if("unformat".equalsIgnoreCase(type)) {
			this.unformatPatternGroup = patternGroup;
		}
		else {
			// A later untyped group never replaces a slot already filled, so the first one
			// registered keeps that slot.
			if(this.formatPatternGroup==null) {
				this.formatPatternGroup = patternGroup;
			}
			if(this.unformatPatternGroup==null) {
				this.unformatPatternGroup = patternGroup;
			}
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
