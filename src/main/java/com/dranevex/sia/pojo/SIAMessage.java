/*
 * Holds one message with its routing and bookkeeping values in public fields. Because the class is
 * Serializable, the whole object can be written as a stream when messageType is "object". Most
 * fields have both a getter and a setter, but messageId, acceptTime and sendTime have only
 * getters, so they can be set only through the public fields.
 */
package com.dranevex.sia.pojo;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Message handed to the SIA API; with messageType "object" it travels to the receiver serialized
 * as a whole.
 */
public class SIAMessage implements Serializable {

	/**
	 * Deserialization compares this number, so both ends of a serialized message need the same
	 * value.
	 */
	private static final long serialVersionUID = 1L;

	public String businessCode;//业务编码
	public String messageInfoClob;// 消息内容
	public String messageType;//消息类型，"object"时整个消息序列化发送
	public String queueName;//消息发往的mq队列名
	public String receiveQuenenName;//链条结束时接收应答的队列名
	public String serverIp;//mq服务器地址
	public String groupCode;//组发送的组编码
	public String messageId;//流水号
	/**
	 * errorNum is a boxed Long and stays null until set, unlike currentDate, a primitive long that
	 * starts at 0. Code that unboxes errorNum has to allow for null.
	 */
	public Long errorNum;//发送失败次数
	/**
	 * The timeout is null until set; the tests set 5 seconds for request/reply and chains.
	 */
	public Integer timeout;//等待应答的超时时间，单位秒
	public long currentDate;//发送时间，毫秒
	public Timestamp acceptTime;//消息接收时间
	public Timestamp sendTime;//发送消息时间戳
	/**
	 * pojoParam can hold any object. If it is not itself serializable, Java serialization of the
	 * whole message fails with NotSerializableException.
	 */
	public Object pojoParam;//对象参数，记录历史时存为JSON

	public String getBusinessCode() {
		return businessCode;
	}

	public void setBusinessCode(String businessCode) {
		this.businessCode = businessCode;
	}

	public String getMessageInfoClob() {
		return messageInfoClob;
	}

	public void setMessageInfoClob(String messageInfoClob) {
		this.messageInfoClob = messageInfoClob;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getReceiveQuenenName() {
		return receiveQuenenName;
	}

	public void setReceiveQuenenName(String receiveQuenenName) {
		this.receiveQuenenName = receiveQuenenName;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}

	public String getMessageId() {
		return messageId;
	}

	public Long getErrorNum() {
		return errorNum;
	}

	public void setErrorNum(Long errorNum) {
		this.errorNum = errorNum;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public long getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(long currentDate) {
		this.currentDate = currentDate;
	}

	public Timestamp getAcceptTime() {
		return acceptTime;
	}

	public Timestamp getSendTime() {
		return sendTime;
	}

	public Object getPojoParam() {
		return pojoParam;
	}

	public void setPojoParam(Object pojoParam) {
		this.pojoParam = pojoParam;
	}
}
