package com.obmerex.format;

import com.obmerex.format.define.FormatDefine;

/**
 * 格式化时的资源集合
 */
public interface IFormatResourceCollection {

    /**
     * 根据名字获取formatter资源对象
     */
    public AbstractFormatter getFormatter(String formatterName);

    /**
     * 根据名字获取格式定义对象
     */
    public FormatDefine getFormatDefine(String defineName);

}
