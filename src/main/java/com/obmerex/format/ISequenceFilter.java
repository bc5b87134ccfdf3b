/*
 * Per-field decision hook consulted before each inner field of a sequence is unformatted.
 */
package com.obmerex.format;

import com.obmerex.format.define.FormatField;

public interface ISequenceFilter {
    
    public static final int NEXT = 0;
    public static final int IGNORE_NEXT = 1;
    public static final int END = 2;

    public int check(int index, FormatField field, Object parentData, FormatContext formatContext);
}
