/*
 * Holds the settings of one formatting unit as plain properties: names, the class and object type
 * to build on unformat, a pattern, references to a formatter and a define, a constant value and a
 * free-form attribute map. It has no logic beyond accessors. The XML component parser fills it
 * through the setter named after each attribute, e.g. dataName="x" calls setDataName.
 */
package com.obmerex.format.define;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 格式化单元（数据域）定义。{@link FormatMap}和{@link FormatList}均是它的子类。
 * </p>
 * 
 */
public class FormatField {
    /** 域名称 */
    private String name;

    /** 数据域/对象属性名称，为空时使用域名称 */
    private String dataName;

    /** 解格式化时要创建的对象类名 */
    private String objectClass;

    /** 数据对象类型：0根据数据对象类型自动选择，1为Map，2为Bean */
    private int objectType = 0;

    /** 使用的格式名称 */
    private String pattern;

    /** 引用的Formatter名称 */
    private String refFormatter;

    /** 引用的FormatDefine名称 */
    private String refDefine;

    /** 常量值，设置后取数时使用该值代替数据对象中的值 */
    private String value;

    /** 配置属性表 */
    private Map<String, String> attributes = new HashMap<String, String>();

    /** 父格式化单元，由FormatMap和FormatList设置 */
    protected FormatField parent;

    /**
     * <p>
     * 取父格式化单元。
     * </p>
     * @return 返回父格式化单元
     */
    public FormatField getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getRefFormatter() {
        return refFormatter;
    }

    public void setRefFormatter(String refFormatter) {
        this.refFormatter = refFormatter;
    }

    public String getRefDefine() {
        return refDefine;
    }

    public void setRefDefine(String refDefine) {
        this.refDefine = refDefine;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The parser puts every XML attribute of the element into the map returned here as text, which
     * is how length="6" arrives as the string "6". The live map is returned, so changes made
     * through it show in this field.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * A map set here replaces the instance that getAttributes hands out, so entries stored earlier
     * stay only in the old map.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
