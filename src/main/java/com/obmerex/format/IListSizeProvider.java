package com.obmerex.format;

import com.obmerex.format.define.FormatField;

//
//ForList列表长度决策者
//
public interface IListSizeProvider {

    //返回list循环的次数
    public int getListSize(ForList forList, Object target, Object parent, FormatField field, FormatContext formatContext);
}
