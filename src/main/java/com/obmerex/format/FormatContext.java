/*
 * Mutable state shared by the formatter and every format element during one format or unformat
 * pass: the running formatter, resource lookup, encoding, byte position and record and field
 * counters. Nested map elements overwrite the field counters and restore them afterwards.
 */
package com.obmerex.format;

/**
 * 上下文辅助
 */
public class FormatContext {

    public AbstractFormatter formatter;             //当前执行的格式引擎
    public IFormatResourceCollection formatResources;   //格式化用到的资源
    public int operation = OPERATION_FORMAT;        //当前操作：格式化还是解格式化
    public String encoding;                         //编码方式
    public boolean debug;
    public int position;                             //当前处理解析byte[]时的位置
    public int currentRecordIndex;                  //当前记录索引
    public int totalRecordsCount;                    //本次处理记录总数
    public boolean isLastRecord;                    //当前记录是否最后一条记录
    public int currentFieldIndex;                   //当前字段索引
    public int totalFieldsCount;                     //当前处理记录的总字段数
    public boolean isLastField;                     //当前字段是否是最后一个字段

    public static final int OPERATION_FORMAT = 0;
    public static final int OPERATION_UNFORMAT = 1;
}
