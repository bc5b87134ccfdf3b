/*
 * Adds only a message type string to Dictionary, read and written through the two accessors below,
 * with no other state.
 */
package com.obmerex.format.iso8583;

import com.obmerex.format.Dictionary;

/**
 * <p>
 * ISO8583数据字典。设置了交易代码时只用于该交易，否则作为默认数据字典。
 * </p>
 * 
 */
public class Iso8583Dictionary extends Dictionary {

    /** 交易代码 */
    private String messageType;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }
}
