/*
 * Checked exception that carries an integer error code next to the message, so callers can react
 * to specific failures. Codes are grouped as 0 and 1 for configuration, 100s for formatting, 200s
 * for unformatting and 300 for an ignored field.
 */
package com.obmerex.format;

public class FormatException extends Exception {

    private static final long serialVersionUID = 1L;

    /** 配置错误相关异常编码 */
    public static final int ERRORCODE_COMMON = 0;                // 异常情况，出错时，返回此错误代码
    public static final int ERRORCODE_INVALID_CONFIGURATION = 1; // 配置不符合要求，与文档冲突等情况
   
    /** 格式化过程中相关的错误编码 */
    public static final int ERRORCODE_OUTPUT_ERROR = 100;           // 输出到OutputStream发生错误
    public static final int ERRORCODE_INVALID_FORMAT_TARGET = 101;  // 格式化目标不符合要求
    public static final int ERRORCODE_INVALID_FORMAT_VALUE = 102;   // 待格式化内容不符合要求
    
    /** 解格式化过程中相关的错误编码 */
    public static final int ERRORCODE_NOTHING_TO_UNFORMAT = 200;       //没有可以解格式化的内容
    public static final int ERRORCODE_INVALID_UNFORMAT_SOURCE = 201;    //解格式化来源不符合格式定义要求
    public static final int ERRORCODE_INVALID_UNFORMAT_TARGET = 202;    //解格式化目标不符合格式定义要求
    public static final int ERRORCODE_UNFORMAT_CONTENT_NOT_FOUND = 203; //解格式化找不到有效的内容
    /**
     * Works as a signal rather than a failure: map elements catch it and leave the field unset.
     */
    public static final int ERRORCODE_FORMATFIELD_IGNORED = 300; //格式域被忽略
    
    private int errorCode;
    
    public FormatException(int errorCode, String msg, Throwable cause) {
        super(msg, cause);
        this.errorCode = errorCode;
    }

    public FormatException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    /**
     * Leaves errorCode at the int default 0, which equals ERRORCODE_COMMON.
     */
    public FormatException(String msg) {
        super(msg);
    }

    /*
     * @return the errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }
}
