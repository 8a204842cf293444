/*
 * Carries one message record as public fields with matching getters and setters and no validation,
 * so callers may read or write either way. The mix of boxed and primitive types decides what an
 * unset value looks like.
 */
package com.dranevex.sia.pojo;

import java.sql.Timestamp;

public class Message {
	public String messageId;//流水号
	public String messageInfo;// 消息内容
	/**
	 * java.sql.Timestamp keeps nanosecond precision, finer than the milliseconds of
	 * java.util.Date.
	 */
	public Timestamp  messageAcceptTime;//消息接收时间
    public String projectCode;//项目编号
    public String messageKey;//消息标识
    public String messageValue;//同步接口返回标识
    public String messageDescription; //状态描述
    public String mqServerIp; //发送到mq的ip
    public String mqQueueName;//消息发往的mq队列名
    public String mqReplyQueueName;//消息发往的mq回复的队列，只有同步才用到
    public Timestamp sendTime;//发送消息时间戳
    /**
     * Boxed, so it is null until set; auto-unboxing an unset value throws NullPointerException.
     */
    public Long errorNum;//异常次数
    /**
     * Starts as "object" on every new instance rather than null.
     */
    public String type = "object";
    /**
     * Primitive int, so an unset value reads as 0 and cannot be told apart from an id of 0.
     */
    public int messageHistoryId;
    

	
	public String getMessageInfo() {
		return messageInfo;
	}

	public void setMessageInfo(String messageInfo) {
		this.messageInfo = messageInfo;
	}

	public int getMessageHistoryId() {
		return messageHistoryId;
	}

	public void setMessageHistoryId(int messageHistoryId) {
		this.messageHistoryId = messageHistoryId;
	}

	public Timestamp getSendTime() {
		return sendTime;
	}

	public void setSendTime(Timestamp sendTime) {
		this.sendTime = sendTime;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getProjectCode() {
		return projectCode;
	}

	public void setProjectCode(String projectCode) {
		this.projectCode = projectCode;
	}

	
	
	public Timestamp getMessageAcceptTime() {
		return messageAcceptTime;
	}

	public void setMessageAcceptTime(Timestamp messageAcceptTime) {
		this.messageAcceptTime = messageAcceptTime;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getMessageValue() {
		return messageValue;
	}

	public void setMessageValue(String messageValue) {
		this.messageValue = messageValue;
	}

	public String getMessageDescription() {
		return messageDescription;
	}

	public void setMessageDescription(String messageDescription) {
		this.messageDescription = messageDescription;
	}



	public String getMqServerIp() {
		return mqServerIp;
	}

	public void setMqServerIp(String mqServerIp) {
		this.mqServerIp = mqServerIp;
	}

	public String getMqQueueName() {
		return mqQueueName;
	}

	public void setMqQueueName(String mqQueueName) {
		this.mqQueueName = mqQueueName;
	}

	
	public String getMqReplyQueueName() {
		return mqReplyQueueName;
	}

	public void setMqReplyQueueName(String mqReplyQueueName) {
		this.mqReplyQueueName = mqReplyQueueName;
	}

	public Long getErrorNum() {
		return errorNum;
	}

	public void setErrorNum(Long errorNum) {
		this.errorNum = errorNum;
	}

	public String getType() {
		return type;
	}

	/**
	 * Nothing checks the value, so any string, including null, replaces the default.
	 */
	public void setType(String type) {
		this.type = type;
	}
}
