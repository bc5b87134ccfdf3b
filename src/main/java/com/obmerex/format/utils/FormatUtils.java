package com.obmerex.format.utils;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * 格式化处理的字节数组、字符串工具类
 *
 */
public class FormatUtils {

	/**
	 * 截取字节数组，end超出数组长度时抛出IndexOutOfBoundsException而不填充。
	 * 
	 * @param src 源字节数组
	 * @param start 起始位置（包含）
	 * @param end 结束位置（不包含）
	 * @return 截取到的字节数组
	 */
	public static byte[] subArray(byte[] src, int start, int end) {
		byte[] ret = new byte[end - start];
		System.arraycopy(src, start, ret, 0, ret.length);
		return ret;
	}

	/**
	 * 从from位置开始查找子数组在源数组中第一次出现的位置。
	 * 
	 * @param src 源字节数组
	 * @param sub 要查找的子数组
	 * @param from 开始查找的位置
	 * @return 子数组的位置，未找到时返回-1
	 */
	public static int findSubArray(byte[] src, byte[] sub, int from) {
		for (int i = from; i <= src.length - sub.length; i++) {
			int j = 0;
			while (j < sub.length && src[i + j] == sub[j]) {
				j++;
			}
			if (j == sub.length) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 将数值压缩为不带符号的BCD码：整数部分的数字位数为奇数时在前面补0，每两位数字占一个字节。
	 * 如200压缩为0x02 0x00。
	 * 
	 * @param value 数值
	 * @return 压缩后的字节数组
	 */
	public static byte[] compressNumeric(BigDecimal value) {
		String digits = value.abs().toBigInteger().toString();
		if (digits.length() % 2 != 0) {
			digits = "0" + digits;
		}
		byte[] ret = new byte[digits.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}

	/**
	 * 将BCD码还原为数值，如0x02 0x00还原为200。
	 * 
	 * @param bcd BCD码字节数组
	 * @return 数值
	 */
	public static BigDecimal decompressNumeric(byte[] bcd) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < bcd.length; i++) {
			digits.append(String.format("%02X", bcd[i] & 0xFF));
		}
		return new BigDecimal(digits.toString());
	}

	/**
	 * 将字节数组截取或填充为定长。"right"对齐时在左边填充，过长时保留右边部分；
	 * 其他对齐方式在右边填充，过长时保留左边部分。
	 * 
	 * @param src 源字节数组
	 * @param length 长度
	 * @param padChar 填充字节
	 * @param alignment 对齐方式
	 * @return 定长字节数组
	 */
	public static byte[] toFixedLen(byte[] src, int length, byte padChar, String alignment) {
		boolean right = "right".equals(alignment);
		if (src.length >= length) {
			return right ? subArray(src, src.length - length, src.length) : subArray(src, 0, length);
		}
		byte[] ret = new byte[length];
		Arrays.fill(ret, padChar);
		System.arraycopy(src, 0, ret, right ? length - src.length : 0, src.length);
		return ret;
	}

	/**
	 * 将字符串截取或填充为定长，规则同{@link #toFixedLen(byte[], int, byte, String)}。
	 * 
	 * @param src 源字符串
	 * @param length 长度
	 * @param padChar 填充字符
	 * @param alignment 对齐方式
	 * @return 定长字符串
	 */
	public static String toFixedLen(String src, int length, char padChar, String alignment) {
		boolean right = "right".equals(alignment);
		if (src.length() >= length) {
			return right ? src.substring(src.length() - length) : src.substring(0, length);
		}
		StringBuilder pad = new StringBuilder();
		for (int i = src.length(); i < length; i++) {
			pad.append(padChar);
		}
		return right ? pad + src : src + pad;
	}

	/**
	 * 去除填充字节："right"对齐时去除左边的填充字节，"left"对齐时去除右边的填充字节，其他对齐方式不做处理。
	 * 
	 * @param src 源字节数组
	 * @param padChar 填充字节
	 * @param alignment 对齐方式
	 * @return 去除填充后的字节数组
	 */
	public static byte[] removePadChar(byte[] src, byte padChar, String alignment) {
		int start = 0;
		int end = src.length;
		if ("right".equals(alignment)) {
			while (start < end && src[start] == padChar) {
				start++;
			}
		}
		else if ("left".equals(alignment)) {
			while (end > start && src[end - 1] == padChar) {
				end--;
			}
		}
		return subArray(src, start, end);
	}
}
