package com.obmerex.format.define;

/**
 * <p>
 * 列表/集合类型。{@link FormatList}是List/Set类型的格式化单元定义信息。
 * </p>
 * 
 */
public class FormatList extends FormatField {

    public static final int OBJECT_TYPE_COLLECTION = 1;

    /** 列表/集合中每个元素的格式定义 */
    private FormatField formatField;

    /**
     * <p>
     * 取格式化单元定义信息。
     * </p>
     * @return 返回格式化单元定义信息
     */
    public FormatField getFormatField() {
        return formatField;
    }

    /**
     * <p>
     * 设置格式化单元定义信息。
     * </p>
     * @param formatField 格式化单元定义信息
     */
    public void setFormatField(FormatField formatField) {
        this.formatField = formatField;
        // Links the element back to this list as its parent; a null argument is stored first and
        // then throws NullPointerException here.
        formatField.parent = this;
    }
}
