/*
 * Builds and parses an ISO 8583 style message without a bitmap: a message type followed by fields
 * in the order they were added. getBytes writes the type as four characters (optionally converted
 * to EBCDIC) or in compressed numeric form, then appends each field's bytes. parseMessageType and
 * parseBytes read the same layout back. The compressedMessageType and useEBCDIC flags drive both
 * directions, so they must match on both sides and be set before either call, and the field list
 * must already hold its fields in wire order.
 */
package com.obmerex.format.iso8583;

import com.obmerex.format.FormatException;
import com.obmerex.format.utils.EBCDIC2GBKConverter;
import com.obmerex.format.utils.FormatUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 不带位图的 ISO 8583 报文.
 */
public class NoBitmapIso8583Message 
{
	/**
	 * 消息类型
	 */
	private String messageType = "0020";
	
	/**
	 * messageType是否是压缩的
	 */
	private boolean compressedMessageType = false;
		
	/**
	 * 是否使用EBCDIC
	 */
	private boolean useEBCDIC = false;
	
	/**
	 * 报文域
	 */
	private List<Iso8583Field> fields = new ArrayList<Iso8583Field>();
	
	/**
	 * 按顺序添加字段
	 *
	 * @param field
	 * @throws FormatException
	 */
	public void addField(Iso8583Field field) throws FormatException{
		// Nulls and duplicates are not checked; a field's position in the list is both its place
		// on the wire and its index for getField.
		fields.add(field);
	}
	
	/**
	 * 获取报文字节,不包含最前面的两字节或四字节长度标记
	 *
	 * @return
	 * @throws FormatException
	 */
	public byte[] getBytes() throws FormatException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		//检查messageType是否为合法的4位整数
		try{
			int msgType = Integer.parseInt(messageType);
			if(msgType<0 || msgType>9999){
				throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "非法的messageType["+messageType+"]！必须为4位整数！");
			}
		}catch(NumberFormatException e){
			throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "非法的messageType["+messageType+"]！必须为4位整数！");
		}//~end try
		
		//检查messageType是否是压缩的
		//如果是压缩格式的messageType，则直接处理
		try{
			if(compressedMessageType){
				baos.write(FormatUtils.compressNumeric(new BigDecimal(messageType)));
			
			}else{
				byte[] msgTypeBytes = FormatUtils.toFixedLen(messageType, 4, '0', "right").getBytes();
				if(useEBCDIC){
					msgTypeBytes = EBCDIC2GBKConverter.GBK2EBCDIC(msgTypeBytes);
				}
				
				baos.write(msgTypeBytes);
			}//~end if
			
			//把每一个域逐一写入到字节流
			for (int i = 0; i < fields.size(); i++) {
				Iso8583Field field = fields.get(i);
				// Each field encodes itself and receives the message-level EBCDIC flag.
				byte []fieldBytes = field.getBytes(useEBCDIC);
				
				baos.write(fieldBytes); //写入到字节流中
			}//~end for
		
		}catch(Exception e) {
			// Any failure while encoding or writing, including one raised by a field, becomes an
			// output error with the cause attached.
			throw new FormatException(FormatException.ERRORCODE_OUTPUT_ERROR, "格式化ISO8583报文时发生错误！", e);
		}//~end try {
		
		return baos.toByteArray(); //复制出字节
	}//~end method.
	
	/**
	 * 从字节解析出消息类型，即前四个字节[前两个字节]。
	 * 
	 * @param source - 待解析的报文字节数组
	 * @throws FormatException
	 */
	public void parseMessageType(byte[] source) throws FormatException {
		byte[] msgType = null;
		
		int msgInt;
		try {
			// A compressed type takes two bytes and a plain one four, always read from offset 0 of
			// source.
			if (compressedMessageType) { // 压缩？
				msgType = FormatUtils.subArray(source, 0, 2); //截取消息类型
				msgInt = FormatUtils.decompressNumeric(msgType).intValue();
				
			} else { //直接取值
				msgType = FormatUtils.subArray(source, 0, 4); //截取消息类型
				
				if (useEBCDIC) {
					msgType = EBCDIC2GBKConverter.EBCDIC2GBK(msgType);
				}
		
				msgInt = Integer.parseInt(new String(msgType));
			}//~end if
		
		} catch (NumberFormatException e) {
			throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "非法的messageType["+new String(msgType)+"]！必须为4位整数！");
		}//~end try {

		// Stores the type re-padded from its integer value with the same toFixedLen call getBytes
		// uses, so bytes "0020" become 20 and then "0020" again.
		messageType = FormatUtils.toFixedLen(String.valueOf(msgInt), 4, '0', "right");
	}//~end method.
	
	/**
	 * 从报文字节流source中解析出报文业务数据
	 *
	 * @param source  - 待解析的字节流
	 * @param msgTypeRemoved - 是否将消息类型从source附带的数据中去除，前两字节或前四个字节
	 * @return
	 * @throws FormatException
	 */
	public int parseBytes(byte[] source, boolean msgTypeRemoved) throws FormatException {
		int pos = 0;
		
		// When source still starts with the message type, field parsing begins after it: offset 2
		// if compressed, 4 otherwise.
		if(!msgTypeRemoved){
			//如果messageType是压缩的，则跳过两个字节消息类型来进行解析。
			if(compressedMessageType)	pos = 2;		//将偏移量置2
			else										//非压缩的，则跳过四个字节消息类型来进行解析。
						pos = 4; //将偏移量置4
		}//~end if {

		try {
			//把每一个域从字节流中解析出来
			for (int i = 0; i < fields.size(); i++) {
				Iso8583Field field = fields.get(i);

				// Each field reads from pos and returns how many bytes it consumed, which moves
				// pos to the next field.
				int size = field.parseBytes(source, pos, useEBCDIC);
				pos = pos + size;
			}//end for {

		} catch (IndexOutOfBoundsException e) {
			throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "待解析的报文长度不够！", e);
		}//end try {

		// Returns the total bytes consumed, including any skipped type. For example, an
		// uncompressed type with fields of 6 and 10 bytes returns 20, which lets the caller locate
		// trailing data.
		return pos;
	}//end method.

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("消息类型："+messageType);
		
		for(int i =0 ; i< fields.size(); i++){
			Iso8583Field field = fields.get(i);
			
			// Numbering here is one-based, while getField takes a zero-based index.
			sb.append("\n第"+(i+1)+"域："+field.getValue());
		}//~end for
		
		return sb.toString();
	}
	
	/**
	 * 获取第i个Field
	 * @param index
	 * @return
	 */
	public Iso8583Field getField(int index){
		return fields.get(index);
	}
	
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public boolean isCompressedMessageType() {
		return compressedMessageType;
	}
	public void setCompressedMessageType(boolean compressedMessageType) {
		this.compressedMessageType = compressedMessageType;
	}

	public boolean isUseEBCDIC() {
		return useEBCDIC;
	}
	public void setUseEBCDIC(boolean useEBCDIC) {
		this.useEBCDIC = useEBCDIC;
	}
}//~end class.
