package com.obmerex.format.define;

/**
 * <p>
 * 格式化单元定义（基类）。
 * </p>
 * 
 */
public class FormatDefine {
    /** 单元名称 */
    private String name;

    /** 格式化单元的具体内容定义 */
    private FormatField formatField;

    /**
     * <p>
     * 取单元名称。
     * </p>
     * @return 返回单元名称
     */
    public String getName() {
        return name;
    }

    /**
     * <p>
     * 设置单元名称。
     * </p>
     * @param name 单元名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * <p>
     * 取单元的具体内容定义。
     * </p>
     * @return 返回单元的具体内容定义
     */
    public FormatField getFormatField() {
        return formatField;
    }

    /**
     * <p>
     * 设置单元的具体内容定义。
     * </p>
     * @param formatField 单元的具体内容定义
     */
    public void setFormatField(FormatField formatField) {
        // Iso8583Formatter only formats or parses when this field is a FormatMap; any other value,
        // or null, makes it return null.
        this.formatField = formatField;
    }
}
