package com.obmerex.format.define;

import com.obmerex.format.ISequenceFilter;

/**
 * <p>
 * 该类表示一个序列的格式定义。
 * </p>
 * 
 */
public class SequenceDefine extends FormatDefine {
    /** 序列过滤器 */
    protected ISequenceFilter filter;

    /**
     * <p>
     * 取序列过滤器。
     * </p>
     * @return 返回序列过滤器
     */
    public ISequenceFilter getFilter() {
        return filter;
    }

    /**
     * <p>
     * 设置序列过滤器。
     * </p>
     * @param filter 序列过滤器
     */
    public void setFilter(ISequenceFilter filter) {
        // Replaces any earlier filter; null is stored as given.
        this.filter = filter;
    }
}
