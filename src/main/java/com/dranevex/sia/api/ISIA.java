package com.dranevex.sia.api;

import com.dranevex.sia.pojo.SIAMessage;

public interface ISIA {
    
    /**
     * 发送消息委托SIA发送消息
     * 
     * @param message
     * @return boolean
     */
    public boolean send(SIAMessage message);
    
    /**
     * 发送消息委托SIA发送消息并同步等待应答
     * 
     * @return String 返回消息
     */
    public String answer(SIAMessage message);
    
    /**
     *  开始发送消息委托SIA发送消息
     * 
     * @param message
     * @return
     */
    public String beginSend(SIAMessage message);
    
    /**
     * 中间发送消息委托SIA发送消息
     * 
     * @param message
     * @return
     */
    public boolean middleSend(SIAMessage message);
    
    /**
     * 完成发送消息委托SIA发送消息
     * 
     * @param message
     * @return
     */
    public boolean endSend(SIAMessage message);

    
    /**
     * 只发送不接受
     * @param message
     * @return
     */
    public boolean deliver(SIAMessage message);
    
}
