package com.obmerex.format;

import com.obmerex.format.define.FormatField;

import java.util.Map;

/**
 * A caller's sequence filter: after the header, kind "none" skips the body and kind "end" stops.
 */
public class KindFilter implements ISequenceFilter {

    public int check(int index, FormatField field, Object parentData, FormatContext formatContext) {
        Object kind = ((Map<?, ?>) parentData).get("kind");
        if ("end".equals(kind)) {
            return END;
        }
        if ("none".equals(kind) && "body".equals(field.getName())) {
            return IGNORE_NEXT;
        }
        return NEXT;
    }
}
