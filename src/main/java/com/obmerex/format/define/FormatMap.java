package com.obmerex.format.define;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 映射类型。{@link FormatMap}是Java中Bean和Map类型数据的格式化单元集合。
 * </p>
 * <br>
 * <pre>
 * 如：Java中的一个Bean，我们可以采用下面这种XML定义来描述
 * &lt;FormatDefine name="root"&gt;
 * &nbsp;    &lt;FormatMap&gt;
 * &nbsp;        &lt;FormatString name="field1" /&gt;
 * &nbsp;        &lt;FormatString name="field2" /&gt;
 * &nbsp;    &lt;/FormatMap&gt;
 * &lt;/FormatDefine&gt;
 * 通过上面的XML定义，我们就可以把一个具有field1和field2两个属性的Bean，格式化成由field1和field2
 * 两个属性的值组成的字串。
 * </pre>
 * 
 */
public class FormatMap extends FormatField {
    public static final int OBJECT_TYPE_MAP = 1;

    public static final int OBJECT_TYPE_BEAN = 2;

    /** 子单元的集合 */
    protected List<FormatField> fields = new ArrayList<FormatField>();

    /**
     * <p>
     * 取子单元集合。
     * </p>
     * 
     * @return 返回子单元集合
     */
    public List<FormatField> getFields() {
        // Returns the live list, so entries added through it skip addFormatField and get no parent
        // link.
        return this.fields;
    }

    /**
     * <p>
     * 添加子单元。
     * 
     * @param field 要添加的子单元
     */
    public void addFormatField(FormatField field) {
        this.fields.add(field);
        // Children keep insertion order, and Iso8583Formatter reads them in that order; duplicates
        // are not checked.
        field.parent = this;
    }
}
