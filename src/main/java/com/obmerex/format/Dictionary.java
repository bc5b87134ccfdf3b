/*
 * Holds field definitions keyed by field name and merges a define's field with the same-named
 * dictionary entry. The define's values win and the dictionary fills in what the define leaves
 * unset. Map and list fields, and fields with no dictionary entry, are returned unchanged.
 */
package com.obmerex.format;

import com.obmerex.format.define.FormatField;
import com.obmerex.format.define.FormatList;
import com.obmerex.format.define.FormatMap;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 数据字典类，主要用于记录所有的格式化数据排列配置域
 * 
 */
public class Dictionary {
    
    /**数据字典中的配置域映射表（Map对象）*/
    private Map<String, FormatField> fields = new HashMap<String, FormatField>();
    
    /**
     * 合并格式域定义配置设置与数据字典中的对应配置域定义
     * <p>重要说明：
     * <br>如果FormatMap和FormatList节点采用名称引用方式进行定义（<map name="mp2"></map>），是不支持合并方式的。</p>
     * @param fieldInDefine
     * @return
     */
    public FormatField mergeFormatField(FormatField fieldInDefine) {
    	// The same instance is returned, so map and list nodes never receive dictionary defaults.
    	if(fieldInDefine instanceof FormatMap || fieldInDefine instanceof FormatList) {
    		//构成FormatMap、FormatList节点时不进行数据字典中域的合并
    		return fieldInDefine;
    	}
    	// Lookup is by the define's field name; when there is no match, the define's own object is
    	// returned rather than a copy.
    	final FormatField fieldInDic = this.fields.get(fieldInDefine.getName());
    	if(fieldInDic==null) {
    		//数据字典中不存在对应域配置
    		return fieldInDefine;
    	}
    	// The merged result is a new FormatField with a new attribute map, so neither the define's
    	// field nor the dictionary entry is modified by the merge.
    	FormatField field = new FormatField();
    	field.setName(fieldInDefine.getName());
    	//以下属性优先使用格式域定义中的配置
    	field.setDataName(fieldInDefine.getDataName()==null?fieldInDic.getDataName():fieldInDefine.getDataName());
    	field.setObjectClass(fieldInDefine.getObjectClass()==null?fieldInDic.getObjectClass():fieldInDefine.getObjectClass());
    	field.setPattern(fieldInDefine.getPattern()==null?fieldInDic.getPattern():fieldInDefine.getPattern());
    	// An object type of 0 counts as unset; for example, define 0 and dictionary 3 give 3,
    	// while define 2 and dictionary 3 give 2.
    	field.setObjectType(fieldInDefine.getObjectType()==0?fieldInDic.getObjectType():fieldInDefine.getObjectType());
    	field.setRefFormatter(fieldInDefine.getRefFormatter()==null?fieldInDic.getRefFormatter():fieldInDefine.getRefFormatter());
    	field.setRefDefine(fieldInDefine.getRefDefine()==null?fieldInDic.getRefDefine():fieldInDefine.getRefDefine());
    	field.setValue(fieldInDefine.getValue()==null?fieldInDic.getValue():fieldInDefine.getValue());
    	
    	//以下属性采用合并方式，且格式域定义中的配置属性优先
    	Map<String, String> attributes = new HashMap<String, String>();
    	field.setAttributes(attributes);
    	
    	// Dictionary attributes are copied first and the define's second, so same keys take the
    	// define's value: dictionary {len=10, pad=0} with define {len=8} yields {len=8, pad=0}.
    	Map<String, String> attrsInDefine = fieldInDefine.getAttributes();
    	Map<String, String> attrsInDic = fieldInDic.getAttributes();
    			
    	//优先添加数据字典中的配置属性
    	attributes.putAll(attrsInDic);
    	//再添加格式域定义中的配置属性（同名属性将会覆盖数据字典中的配置属性）
    	attributes.putAll(attrsInDefine);
    	
    	return field;
    }
    
    /**
     * 获取数据字典中的配置域映射表（Map对象）
     * @return
     */
    public Map<String, FormatField> getFields() {
        return this.fields;
    }
    
    /**
     * 设置数据字典中的配置域映射表（Map对象）
     * @param fields
     */
    public void setFields(Map<String, FormatField> fields) {
        // The supplied map is used as is, so later addFormatField calls write into the caller's
        // map.
        this.fields = fields;
    }
    
    public void addFormatField(FormatField field) {
        // A field whose name is already present replaces the earlier entry.
        this.fields.put(field.getName(), field);
    }
}
