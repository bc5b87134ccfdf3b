package com.obmerex.format;

import com.obmerex.format.define.FormatField;

/**
 * A caller's list size: always one record, whatever the data holds.
 */
public class OneRecordSize implements IListSizeProvider {

    public int getListSize(ForList forList, Object target, Object parent, FormatField field, FormatContext formatContext) {
        return 1;
    }
}
