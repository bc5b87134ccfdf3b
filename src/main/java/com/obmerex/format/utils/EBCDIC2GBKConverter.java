package com.obmerex.format.utils;

import java.nio.charset.Charset;

/**
 * GBK与EBCDIC（简体中文主机代码页IBM935）之间的编码转换工具类
 *
 */
public class EBCDIC2GBKConverter {

	private static final Charset GBK = Charset.forName("GBK");
	private static final Charset EBCDIC = Charset.forName("x-IBM935");

	/**
	 * 将GBK编码的字节转换为EBCDIC编码
	 * 
	 * @param gbk GBK编码的字节数组
	 * @return EBCDIC编码的字节数组
	 */
	public static byte[] GBK2EBCDIC(byte[] gbk) {
		return new String(gbk, GBK).getBytes(EBCDIC);
	}

	/**
	 * 将EBCDIC编码的字节转换为GBK编码
	 * 
	 * @param ebcdic EBCDIC编码的字节数组
	 * @return GBK编码的字节数组
	 */
	public static byte[] EBCDIC2GBK(byte[] ebcdic) {
		return new String(ebcdic, EBCDIC).getBytes(GBK);
	}
}
