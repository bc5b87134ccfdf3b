/*
 * Expands one map-type field definition into its inner fields and runs the child format elements
 * over each of them. Formatting reads each inner field's value out of the given value and passes
 * it, with the inner field, to every child in order. Unformatting builds a map object from the
 * parent and fills it by letting the first child parse each inner field. Both directions save the
 * shared context's field index, field count and last-field flag, replace them with the inner
 * fields' own counters, and restore the saved values afterwards, so nested elements see positions
 * relative to this map.
 */
package com.obmerex.format;

import com.obmerex.format.define.FormatField;
import com.obmerex.format.define.FormatMap;
import com.obmerex.format.utils.DataAccessUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ForMap implements IFormatElement {

    /**
     * Elements applied for each inner field; while null, format does nothing and unformat returns
     * null.
     */
    protected List<IFormatElement> childNodes;
    /**
     * Controls how unformat reads its source; AUTO decides on each call from the source's runtime
     * type.
     */
    protected int sourceType = SOURCE_TYPE_AUTO;

    /**
     * AUTO resolves to ITERABLE for any Iterable source and to UNKNOWN otherwise; UNKNOWN gives
     * the whole source to every inner field.
     */
    public static final int SOURCE_TYPE_AUTO = 0;
    public static final int SOURCE_TYPE_ITERABLE = 1;
    public static final int SOURCE_TYPE_UNKNOWN = 2;
    
    public void format(Object target, Object parent, Object value, FormatField field, FormatContext formatContext) throws FormatException {
        if (null == childNodes) return ;
        
        if (field instanceof FormatMap) {
            FormatMap formatMap = (FormatMap)field;
            List<FormatField> innerFields = formatMap.getFields();
            // Saved so the enclosing element's position survives this nested walk.
            int currentFieldIndex = formatContext.currentFieldIndex;
            int totalFieldsCount = formatContext.totalFieldsCount;
            boolean isLastField = formatContext.isLastField;
            formatContext.totalFieldsCount =innerFields.size();
            formatContext.isLastField = false;
            Dictionary dictionary = formatContext.formatter.getDictionary();
            
            for (int i=0;i<innerFields.size();i++) {
                //formatMap中有特殊字典，那么字典中的格式域定义覆盖默认定义
                FormatField innerField = innerFields.get(i);
                // When the formatter has a dictionary, its definition of the field is merged over
                // the inline one before use.
                if (dictionary != null)
                    innerField = dictionary.mergeFormatField(innerField);
                
                formatContext.currentFieldIndex = i;
                // With three inner fields only index 2 sets the flag; the other fields see false
                // because it was cleared before the loop.
                if (i == formatContext.totalFieldsCount - 1)
                    formatContext.isLastField = true;

                // Children receive this extracted inner value, not the whole map value.
                Object inner = DataAccessUtils.getData(value, innerField, formatContext); 
                for (int j=0;j<childNodes.size();j++) {
                    IFormatElement child = childNodes.get(j);
                    child.format(target, parent, inner, innerField, formatContext);
                }
            }
            formatContext.isLastField = isLastField;
            formatContext.currentFieldIndex = currentFieldIndex;
            formatContext.totalFieldsCount = totalFieldsCount;
        } else {
            // Any field type other than FormatMap is a configuration error.
            throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "ForMap对应的格式化域定义应当是FormatMap！而传入的格式化域" +
                field.getName()+ "的类型却是" + field.getClass().getSimpleName());
        }

    }

    public Object unformat(Object source, Object parent, FormatField field, FormatContext formatContext) throws FormatException {
        if (null == childNodes) return null;
        // Every parsed inner value is stored into this object, which is also passed to the child
        // as its parent and returned at the end.
        Object map = DataAccessUtils.getOrCreateData(parent, field, formatContext);
        if (field instanceof FormatMap) {
            FormatMap formatMap = (FormatMap)field;
            List<FormatField> innerFields = formatMap.getFields();
            int currentFieldIndex = formatContext.currentFieldIndex;
            int totalFieldsCount = formatContext.totalFieldsCount;
            boolean isLastField = formatContext.isLastField;
            formatContext.totalFieldsCount = innerFields.size();
            formatContext.isLastField = false;
            Dictionary dictionary = formatContext.formatter.getDictionary();

            // A local copy, so resolving AUTO never changes the configured sourceType.
            int sourceType = this.sourceType;
            if (sourceType == SOURCE_TYPE_AUTO) {
                if (source instanceof Iterable<?>) {
                    sourceType = SOURCE_TYPE_ITERABLE;
                } else {
                    sourceType = SOURCE_TYPE_UNKNOWN;
                }
            }
            // In UNKNOWN mode each inner field is parsed from the same whole source, and only the
            // first child is used.
            if (sourceType == SOURCE_TYPE_UNKNOWN) {
                for (int i=0;i<innerFields.size();i++) {
    
                    //formatMap中有特殊字典，那么字典中的格式域定义覆盖默认定义
                    FormatField innerField = innerFields.get(i);
                    
                    if (dictionary != null)
                        innerField = dictionary.mergeFormatField(innerField);
                    
                    formatContext.currentFieldIndex = i;
                    if (i == formatContext.totalFieldsCount - 1)
                        formatContext.isLastField = true;
                    
                    
                    if (childNodes.size() > 0) {
                        IFormatElement child = childNodes.get(0);
                        try {
                            Object value = child.unformat(source, map, innerField, formatContext);
                            DataAccessUtils.putData(map, value, innerField, formatContext);
                        } catch (FormatException e) {
                            // Only the ignored-field code is swallowed, leaving that field without
                            // a value; every other error propagates.
                            if (e.getErrorCode() != FormatException.ERRORCODE_FORMATFIELD_IGNORED)
                                throw e;
                            //忽略掉的格式域无需处理！
                        }
                    }
                }
            } else if (sourceType == SOURCE_TYPE_ITERABLE){
                // AUTO only picks ITERABLE for an Iterable, so this check matters when ITERABLE
                // was set explicitly.
                if (source instanceof Iterable<?>) {
                    Iterable<?> iterable = (Iterable)source;
                    Iterator<?> iterator = iterable.iterator();
                    int i = 0;
                    formatContext.currentFieldIndex = 0;
                    // Elements and fields are paired by position and the walk stops when either
                    // runs out; with three fields and two elements only the first two fields are
                    // filled.
                    while (iterator.hasNext() && i < formatContext.totalFieldsCount) {
                        Object innerSource = iterator.next();
                        FormatField innerField = innerFields.get(i);
                        if (dictionary != null)
                            innerField = dictionary.mergeFormatField(innerField);
                        
                        // Either the final field or the final element marks the last pair; in the
                        // example above the second element sets the flag.
                        if (i + 1 == formatContext.totalFieldsCount || !iterator.hasNext()) {
                            formatContext.isLastField = true;
                        } 
                        
                        if (childNodes.size() > 0) {
                            IFormatElement child = childNodes.get(0);
                            try {
                                Object value = child.unformat(innerSource, map, innerField, formatContext);
                                DataAccessUtils.putData(map, value, innerField, formatContext);
                            } catch (FormatException e) {
                                if (e.getErrorCode() != FormatException.ERRORCODE_FORMATFIELD_IGNORED)
                                    throw e;
                                //忽略掉的格式域无需处理！
                            }
                        }
                        
                        i++;
                        // Kept in step with i so each child sees the index of the field it parses.
                        formatContext.currentFieldIndex++;
                    } 
                    
                } else {
                    throw new FormatException(FormatException.ERRORCODE_INVALID_UNFORMAT_SOURCE, "ForMap被指定格式化来源为Iterable类型，但实际的类型却是" + source.getClass().getName());
                }
            }
            // A sourceType other than the three constants skips both branches, and the map comes
            // back with nothing parsed into it.
            formatContext.isLastField = isLastField;
            formatContext.currentFieldIndex = currentFieldIndex;
            formatContext.totalFieldsCount = totalFieldsCount;

            return map;
        } else {
            throw new FormatException(FormatException.ERRORCODE_INVALID_CONFIGURATION, "ForMap对应的格式化域定义应当是FormatMap！而传入的格式化域" +
                field.getName()+ "的类型却是" + field.getClass().getSimpleName());
        }
    }
    
    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }
    
    public List<IFormatElement> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<IFormatElement> childNodes) {
        this.childNodes = childNodes;
    }
    
    /**
     * Creates the list on first use, so elements can be added one at a time without calling
     * setChildNodes.
     */
    public void addIFormatElement(IFormatElement formatElement) {
        if (null == childNodes)
            childNodes = new ArrayList<>();
        childNodes.add(formatElement);
    }

}
