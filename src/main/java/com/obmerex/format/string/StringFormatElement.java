package com.obmerex.format.string;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.IFormatElement;
import com.obmerex.format.define.FormatField;

import java.io.ByteArrayOutputStream;

/** 
 * 字符串格式化要素基类：复合型要素
 * <p>主要用于字符串类型的格式化操作，
 * 如：分隔类字符串数据、定长类字符串数据等。<br/>
 * 在复合模式中，如果包含子节点，则代表子节点是按照本节点的格式要求所加工的数据
 * {@link IFormatElement}
 */
public abstract class StringFormatElement implements IFormatElement {
	/** 
	 * 对某对象进行格式化处理，只处理字节数组输出流目标，其他目标忽略
	 * @param target 格式化结果的写入目标
	 * @param parent 要进行格式化处理对象的父对象，
	 *               在格式化定长域中的数据时，如果需要用到该域已处理的数据，
	 *               就可以通过本参数获得
	 * @param formatContext 格式化上下文，包含与本次格式化环境相关的参数
	 * @throws FormatException 当格式化过程中出现异常时
	 * @see com.obmerex.format.IFormatElement#format(java.lang.Object, java.lang.Object, java.lang.Object, com.obmerex.format.define.FormatField, com.obmerex.format.FormatContext)
	 */
	public void format(Object target, Object parent, Object value, FormatField field, FormatContext formatContext) throws FormatException {
		// Any other target is ignored: nothing is written and no exception is raised.
		if(target instanceof ByteArrayOutputStream) {
			// Subclasses implement only this byte-stream overload; this method is the entry point
			// from IFormatElement.
			format((ByteArrayOutputStream) target, parent, value, field, formatContext);
		}
	}
	
	/** 
	 * 对某字节数据进行格式化处理
	 * @param output 需要进行格式化处理的对象
	 * @param parent 要进行格式化处理的对象的父对象，
	 *               在格式化定长域中的数据时，如果需要用到该域已处理的数据，
	 *               就可以通过本参数获得
	 * @param formatContext 格式化上下文，包含与本次格式化环境相关的参数
	 * @throws FormatException 当格式化过程中出现异常时
	 */
	protected abstract void format(ByteArrayOutputStream output, Object parent, Object value, FormatField field, FormatContext formatContext) throws FormatException;

	/** 
	 * @param source 要进行反格式化处理的对象
	 * @param parent 要进行反格式化处理对象的父对象，
	 *               在反格式化定长域中的数据时，如果需要用到该域已处理的数据，
	 *               就可以通过本参数获得
	 * @param formatContext 格式化处理上下文
	 * @return 反格式化对象
	 * @throws FormatException 当反格式化过程中出现异常时
	 * @see com.obmerex.format.IFormatElement#unformat(java.lang.Object, java.lang.Object, com.obmerex.format.define.FormatField, com.obmerex.format.FormatContext)
	 */
	public Object unformat(Object source, Object parent, FormatField field, FormatContext formatContext) throws FormatException {
		// Only bytes reach elements; StringFormatter.doUnformat encodes String sources first, so a
		// String passed here directly is rejected with 201.
		if(source instanceof byte[]) {
			return unformat((byte[]) source, parent, field, formatContext);
		}
		else {
			throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "字符串反格式化处理接收的来源必须为字符串或字节数组！");
		}
	}
	
	/** 
	 * 对某字节数据进行反格式化处理
	 * @param source 需要进行反格式化处理的对象
	 * @param parent 要进行反格式化处理的对象的父对象，
	 *               在反格式化定长域中的数据时，如果需要用到该域已处理的数据，
	 *               就可以通过本参数获得
	 * @param formatContext 格式化处理上下文
	 * @return 反格式化对象
	 * @throws FormatException 当反格式化过程中出现异常时
	 */
	protected abstract Object unformat(byte[] source, Object parent, FormatField field, FormatContext formatContext) throws FormatException;
}
