/*
 * Implements a list loop element for both directions. When formatting, it walks an Iterable source
 * and runs every child element on each item. When unformatting, it works out a record count, pulls
 * records through its first child and appends each result to a collection obtained under the
 * parent. In both directions the context's currentRecordIndex, totalRecordsCount and isLastRecord
 * describe the record being processed, and the outer values are saved first and restored afterward
 * so nested loops leave enclosing loop state intact.
 */
package com.obmerex.format;

import com.obmerex.format.define.FormatField;
import com.obmerex.format.define.FormatList;
import com.obmerex.format.utils.DataAccessUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * @description 格式化时，循环定义List（列表）数据的标签实现类
 * 
 */
public class ForList implements IFormatElement {
	
	/**循环次数的来源对象的类型：
	 * <br>自动选择：根据传入的来源对象类型title进行选择
	 * <br>可循环遍历类型Iterable：自动识别循环次数
	 * <br>其他未知类型Others：必须事先指定循环次数，否则不知道循环多少次
	 * */
	protected int sourceType = SOURCE_TYPE_AUTO;
	/**循环次数的类型：
	 * <br>自动选择：根据具体的循环来源对象的类型选择
	 * <br>固定常量：采用XML配置文件中用size属性指定的值
	 * <br>变量：采用XML配置文件中用size属性指定的数据定义域名获取
	 * */
	protected int sizeType = SIZE_TYPE_AUTO;
	
	/**确定List循环次数*/
	protected String size;
	
	/**确定List循环次数的对象*/
	protected IListSizeProvider sizeProvider;
	
	/**循环次数的来源对象的类型：*/
	/**自动选择：根据传入的来源对象类型title进行选择*/
	public static final int SOURCE_TYPE_AUTO = 0;
	/**Iterable类型：自动识别循环次数*/
	public static final int SOURCE_TYPE_ITERABLE = 1;
	/**其他未知类型：必须事先指定循环次数，否则不知道循环多少次*/
	public static final int SOURCE_TYPE_UNKNOWN = 2;
	
	/**循环次数的类型：*/
	/**自动选择：根据具体的循环来源对象的类型选择*/
	public static final int SIZE_TYPE_AUTO = 0;
	/**固定常量：采用XML配置文件中用size属性指定的值*/
	public static final int SIZE_TYPE_FIXED = 1;
	/**变量：采用XML配置文件中用size属性指定的数据定义域名获取*/
	public static final int SIZE_TYPE_FROM_FIELD = 2;
	
	/**子节点映射表（List）*/
	protected List<IFormatElement> childNodes;
	
	/**
	 * formatResponseData is the list source here; each item is passed to every child together with
	 * the FormatList's element field, with the source itself as the child's parent.
	 */
	@Override
	public void format(Object formatData, Object parent, Object formatResponseData, FormatField field, FormatContext formatContext)
			throws FormatException {
		//（格式化）向对象中写入对应的数据信息
		if(this.childNodes==null) {
			// With no children this returns before the field type is checked, so a non-list field
			// is not reported.
			return;
		}
		//取FormatList的数据具体定义FormatField（需要循环操作）
		if(field instanceof FormatList) {
			FormatList formatList = (FormatList)field;
			FormatField formatField = formatList.getFormatField();
			// The outer loop state is saved so that a ForList nested inside another one can
			// restore its parent's counters at the end.
			int currentRecordIndex = formatContext.currentRecordIndex;
			int totalRecordsCount = formatContext.totalRecordsCount;
			boolean isLastRecord = formatContext.isLastRecord;
			//取用于格式化的循环数据列表（请求数据中的循环域）
			Object target = formatResponseData;
			// Only a Collection reveals its size in advance; for any other source,
			// totalRecordsCount is -1 while children run.
			if(target instanceof Collection) {
				Collection listTarget = (Collection)target;
				//计算目前的列表数据定义域中一共有多少条记录
				formatContext.totalRecordsCount = listTarget.size();
				if(formatContext.debug) {
		    		FormatLogger.log(Level.DEBUG, new StringBuilder("数据列表域[")
					   .append(field.getName()).append("]共有")
					   .append(formatContext.totalRecordsCount).append("条记录。").toString());
				}
			}
			else {
				//无法提前得到总记录数
				formatContext.totalRecordsCount = -1;
				if(formatContext.debug) {
		    		FormatLogger.log(Level.DEBUG, new StringBuilder("数据列表域[")
					   .append(field.getName()).append("]无法事先确定记录数。").toString());
				}
			}
			// A non-Iterable source produces no iterations; the context counters are set and then
			// restored.
			if(target instanceof Iterable) {
				Iterator<?> itor = ((Iterable<?>)target).iterator();
				formatContext.currentRecordIndex = 0;
				formatContext.isLastRecord = false;
				while(itor.hasNext()) {
					if(formatContext.debug) {
			    		FormatLogger.log(Level.DEBUG, new StringBuilder("正在处理数据列表域[")
						   .append(field.getName()).append("]的第")
						   .append(formatContext.currentRecordIndex+1).append("条记录……").toString());
					}
					Object subObj = itor.next();
					// The last-record flag uses a look-ahead after next(); with three items it
					// becomes true only while the third item is processed.
					if(!itor.hasNext()) {
						formatContext.isLastRecord = true;
					}
					//循环调用childNodes中的定义进行格式化
					for(int j=0; j<this.childNodes.size(); j++) {
						IFormatElement ele = this.childNodes.get(j);
						//将得到的每一条子节点数据进行格式化
						ele.format(formatData, target, subObj, formatField, formatContext);
					}
					// The index is advanced after the children run, so they see the 0-based index
					// of the current record.
					formatContext.currentRecordIndex++;
				}
			}
			// Restoring all three values hands the enclosing loop back exactly the state it had
			// before this list.
			formatContext.isLastRecord = isLastRecord;
			formatContext.currentRecordIndex = currentRecordIndex;
			formatContext.totalRecordsCount = totalRecordsCount;
		}
		else {
			throw new FormatException(
				FormatException.ERRORCODE_INVALID_CONFIGURATION,
				new StringBuilder("ForList对应的格式化域定义应当是FormatList！而传入的格式化域")
					.append(field.getName()).append("的类型却是")
					.append(field.getClass().getSimpleName()).toString());
		}
	}
	
	/**
	 * Returns the filled collection; with no children it returns null and creates nothing.
	 */
	@Override
	public Object unformat(Object formatResponseData, Object parent, FormatField formatField, FormatContext formatContext)
			throws FormatException {
		//（反格式化）从数据中取值并解析
		if(this.childNodes==null) {
			//未能找到符合条件的子节点，直接跳过后续处理
			return null;
		}
		
		// The object returned by DataAccessUtils.getOrCreateData for this field under parent must
		// be a Collection; decoded records are appended to it, and it is also the return value.
		Object obj = DataAccessUtils.getOrCreateData(parent, formatField, formatContext);
		Collection<Object> list = null;
		if(obj instanceof Collection) {
			list = (Collection<Object>)obj;
			//生成或者取得目标数据列表定义域（中的循环）
			FormatList formatList = null;
			if(formatField instanceof FormatList) {
				formatList = (FormatList)formatField;
			}
			else {
				throw new FormatException(
					FormatException.ERRORCODE_INVALID_CONFIGURATION,
					new StringBuilder("ForList对应的格式化域定义应当是FormatList！而传入的格式化域")
						.append(formatField.getName()).append("的类型却是")
						.append(formatField.getClass().getSimpleName()).toString());
			}
				
			//取用于反格式化的FormatList的数据具体定义FormatField
			FormatField realFormatField = formatList.getFormatField();
			// The enclosing loop state is saved here and restored just before returning normally.
			int currentRecordIndex = formatContext.currentRecordIndex;
			int totalRecordsCount = formatContext.totalRecordsCount;
			boolean isLastRecord = formatContext.isLastRecord;
			int count = -1;
			//确定循环次数
			if(this.sizeProvider!=null) {
				count = sizeProvider.getListSize(this, formatResponseData, parent, formatField, formatContext);
				if(formatContext.debug) {
		    		FormatLogger.log(Level.DEBUG, new StringBuilder("数据列表域[")
					   .append(formatField.getName()).append("]的记录数来自自定义对象")
					   .append(this.sizeProvider.getClass().getName()).append("：").append(count).toString());
				}
			}
			else if(this.sizeType==SIZE_TYPE_FIXED) {
				// For a fixed size, the configured size text is read as a decimal constant.
				count = Integer.parseInt(this.size);
				if(formatContext.debug) {
		    		FormatLogger.log(Level.DEBUG, new StringBuilder("数据列表域[")
					   .append(formatField.getName()).append("]的记录数来自常量：").append(count).toString());
				}
		 	}
			else if(this.sizeType==SIZE_TYPE_FROM_FIELD) {
				// Here size names a data field, read from the parent using the list field's parent
				// definition. A missing value raises CONTENT_NOT_FOUND and blank text counts as 0.
				// Other text must parse exactly: "5" gives 5, while "5 " is rejected because it is
				// not trimmed before parsing.
				Object sizeObj = DataAccessUtils.getData(parent, formatField.getParent(), this.size);
				if(sizeObj==null) {
					throw new FormatException(
							FormatException.ERRORCODE_UNFORMAT_CONTENT_NOT_FOUND,
							new StringBuilder("未找到代表循环次数的数据域[")
								.append(this.size).append("]！").toString());
				}
				else {				
					try {
						String strContent = sizeObj.toString();
						if(strContent.trim().length()==0) {
							count = 0;
						}
						else {
							count = Integer.parseInt(strContent);
						}
					}
					catch(NumberFormatException e) {
						throw new FormatException(
							FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE,
							new StringBuilder("代表循环次数的数据域[")
								.append(this.size).append("]取值[")
								.append(sizeObj.toString()).append("]不是数字！").toString());
					}
				}
				if(formatContext.debug) {
		    		FormatLogger.log(Level.DEBUG, new StringBuilder("数据列表域[")
					   .append(formatField.getName()).append("]的记录数来自数据域[")
					   .append(this.size).append("]：").append(count).toString());
				}
			}
			if(count<0 && formatContext.debug) {
				FormatLogger.log(Level.DEBUG, new StringBuilder("数据列表域[")
				   .append(formatField.getName()).append("]无法事先确定记录数，将进行遍历。").toString());
			}
			//初始化循环状态
			formatContext.currentRecordIndex = 0;
			formatContext.totalRecordsCount = count;
			formatContext.isLastRecord = false;
			
			//确定遍历数据来源方式
			int iterateType = this.sourceType;
			// Auto mode picks iteration when the source is Iterable, and repeated reads of the
			// same source otherwise.
			if(iterateType==SOURCE_TYPE_AUTO) {
				if(formatResponseData instanceof Iterable) {
					iterateType = SOURCE_TYPE_ITERABLE;
				}
				else {
					iterateType = SOURCE_TYPE_UNKNOWN;
				}
			}
			
			int i = 0;
			if(iterateType==SOURCE_TYPE_UNKNOWN) {
				try {
					// A positive count runs exactly that many times, a negative count runs until
					// parsing signals the end, and a count of 0 runs no times, giving an empty
					// list.
					while((count>0&&i<count)||count<0) {
						if(formatContext.debug) {
				    		FormatLogger.log(Level.DEBUG, new StringBuilder("正在处理数据列表域[")
							   .append(formatField.getName()).append("]的第")
							   .append(formatContext.currentRecordIndex+1).append("条记录……").toString());
						}
						// The last-record flag can only be set when the count is known; with an
						// unknown count it stays false throughout.
						if((i+1)==count) {
							formatContext.isLastRecord = true;
						}
						//循环调用childNodes中的定义进行反格式化，并将反格式化后得到的数据加入到目标数据中
						if(this.childNodes.size()>0) {
							// Only the first child is used, and it receives the same
							// formatResponseData on every pass with the target list as its parent.
							IFormatElement ele = this.childNodes.get(0);
							//将得到的每一条子节点数据加入到目标List对象中
							Object unformatObj = ele.unformat(formatResponseData, list, realFormatField, formatContext);
							// The child's result is appended even when it is null.
							list.add(unformatObj);
						}
						i++;
						formatContext.currentRecordIndex++;
					}
				}
				catch(FormatException e) {
					// NOTHING_TO_UNFORMAT ends the loop normally only when the count is unknown;
					// with a known count, running out of data is rethrown as an error.
					if(count<0 && e.getErrorCode()==FormatException.ERRORCODE_NOTHING_TO_UNFORMAT) {
						//已数据尽头，退出循环
			    		FormatLogger.log(Level.DEBUG, new StringBuilder("数据列表域[")
				    			   .append(formatField.getName()).append("]已无内容可以解析，中止循环。").toString());
					}
					else {
						throw e;
					}
				}
			}
			else if(iterateType==SOURCE_TYPE_ITERABLE) {
				// An explicitly configured Iterable source that is not actually Iterable raises
				// INVALID_UNFORMAT_SOURCE.
				if(formatResponseData instanceof Iterable) {
					Iterator<?> itor = ((Iterable<?>)formatResponseData).iterator();
					while((count>0&&i<count)||count<0) {
						// Running out of items ends the loop early even if the count asks for
						// more; a count of 5 with 3 items yields 3 records.
						if(!itor.hasNext()) {
							break;
						}
						if(formatContext.debug) {
				    		FormatLogger.log(Level.DEBUG, new StringBuilder("正在处理数据列表域[")
							   .append(formatField.getName()).append("]的第")
							   .append(formatContext.currentRecordIndex+1).append("条记录……").toString());
						}
						Object subObj = itor.next();
						// The last record is whichever comes first, the count or the end of the
						// items; a count of 2 over 4 items flags the second item.
						if((i+1)==count || !itor.hasNext()) {
							formatContext.isLastRecord = true;
						}
						//循环调用childNodes中的定义进行反格式化，并将反格式化后得到的数据加入到目标数据中
						if(this.childNodes.size()>0) {
							IFormatElement ele = this.childNodes.get(0);
							//将得到的每一条子节点数据加入到目标List对象中
							Object unformatObj = ele.unformat(subObj, list, realFormatField, formatContext);
							list.add(unformatObj);
						}
						i++;
						formatContext.currentRecordIndex++;
					}
				}
				else {
					throw new FormatException(
							FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE,
							new StringBuilder("ForList被指定格式化来源为Iterable类型，但实际的类型却是")
								.append(formatResponseData.getClass().getName()).toString());
				}
			}
			

			formatContext.isLastRecord = isLastRecord;
			formatContext.currentRecordIndex = currentRecordIndex;
			formatContext.totalRecordsCount = totalRecordsCount;
			return list;
		}
		else {
			// Raised when the target obtained for the field is not a Collection.
			throw new FormatException(
				FormatException.ERRORCODE_INVALID_UNFORMAT_TARGET,
				new StringBuilder("ForList对应的数据对象应当是Collection类对象！而指定的数据对象的类型却是")
					.append(obj.getClass().getName()).toString());
		}
	}

	/**
	 * @return the sourceType
	 */
	public int getSourceType() {
		return sourceType;
	}

	/**
	 * @param sourceType the sourceType to set
	 */
	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	/**
	 * @return the sizeType
	 */
	public int getSizeType() {
		return sizeType;
	}

	/**
	 * @param sizeType the sizeType to set
	 */
	public void setSizeType(int sizeType) {
		this.sizeType = sizeType;
	}
	
	/**
	 * @return the size
	 */
	public String getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(String size) {
		this.size = size;
	}
	
	/**
	 * 获取子节点映射表（List）
	 * @return the childNodes
	 */
	public List<IFormatElement> getChildNodes() {
		return childNodes;
	}

	/**
	 * 设置子节点映射表（List）
	 * @param childNodes the childNodes to set
	 */
	public void setChildNodes(List<IFormatElement> childNodes) {
		this.childNodes = childNodes;
	}

	/**
	 * 向ForList标签的子节点列表中增加一个子节点
	 * @param formatElement
	 */
	public void addIFormatElement(IFormatElement formatElement) {
		// The list is created on first add; while childNodes is null, both format and unformat do
		// nothing.
		if(this.childNodes==null) {
			this.childNodes = new ArrayList<IFormatElement>();
		}
		this.childNodes.add(formatElement);
	}

	public IListSizeProvider getSizeProvider() {
		return sizeProvider;
	}

	public void setSizeProvider(IListSizeProvider sizeProvider) {
		this.sizeProvider = sizeProvider;
	}
}
