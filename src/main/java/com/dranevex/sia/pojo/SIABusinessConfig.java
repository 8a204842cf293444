/*
 * Stores one business code's configuration as a mutable bean. Every field is public and has a
 * setter, but only the business code, queue name and server URL have getters, so other code reads
 * the rest through the fields directly. No setter checks or converts anything: each stores what it
 * is given, null included.
 */
package com.dranevex.sia.pojo;

import java.sql.Timestamp;

/**
 * Configuration of one business code as read from MongoDB: its queue, its MQ server and its
 * bookkeeping fields.
 */
public class SIABusinessConfig {

	public String businessId;//业务ID
	public String businessCode;//业务编码
	public String businessName;//业务名称
	public String mqQueueName;//mq队列名
	public String mqServerUrl;//mq服务器地址
	/**
	 * The MQ user, password and flag are plain Strings. mqFlag is text rather than a boolean, so
	 * any value passes through unchecked.
	 */
	public String mqUserName;
	public String mqPwd;
	public String mqFlag;
	/**
	 * The JMS settings are also kept as text, jmsTimeOut included. Nothing here parses the timeout
	 * as a number, so a malformed value is stored as it is.
	 */
	public String jmsConnfacJndi;
	public String jmsTimeOut;
	public String jmsQueueJndi;
	public String jmsServerUrl;
	public String ackType;
	public String jmsFlag;
	public String creater;//创建人
	/**
	 * The two timestamps are mutable java.sql.Timestamp objects, and their setters store the
	 * reference they are given.
	 */
	public Timestamp createTime;//创建时间
	public String updater;//修改人
	public Timestamp updateTime;//修改时间
	/**
	 * Names of the sending and receiving systems, each with a short form; none of them has a
	 * getter.
	 */
	public String sendSystemName;
	public String sendSystemShort;
	public String receiveSystemName;
	public String receiveSystemShort;

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getBusinessCode() {
		return businessCode;
	}

	public void setBusinessCode(String businessCode) {
		this.businessCode = businessCode;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	public String getMqQueueName() {
		return mqQueueName;
	}

	public void setMqQueueName(String mqQueueName) {
		this.mqQueueName = mqQueueName;
	}

	public String getMqServerUrl() {
		return mqServerUrl;
	}

	public void setMqServerUrl(String mqServerUrl) {
		this.mqServerUrl = mqServerUrl;
	}

	public void setMqUserName(String mqUserName) {
		this.mqUserName = mqUserName;
	}

	public void setMqPwd(String mqPwd) {
		this.mqPwd = mqPwd;
	}

	public void setMqFlag(String mqFlag) {
		this.mqFlag = mqFlag;
	}

	public void setJmsConnfacJndi(String jmsConnfacJndi) {
		this.jmsConnfacJndi = jmsConnfacJndi;
	}

	public void setJmsTimeOut(String jmsTimeOut) {
		this.jmsTimeOut = jmsTimeOut;
	}

	public void setJmsQueueJndi(String jmsQueueJndi) {
		this.jmsQueueJndi = jmsQueueJndi;
	}

	public void setJmsServerUrl(String jmsServerUrl) {
		this.jmsServerUrl = jmsServerUrl;
	}

	public void setAckType(String ackType) {
		this.ackType = ackType;
	}

	public void setJmsFlag(String jmsFlag) {
		this.jmsFlag = jmsFlag;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public void setUpdater(String updater) {
		this.updater = updater;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public void setSendSystemName(String sendSystemName) {
		this.sendSystemName = sendSystemName;
	}

	public void setSendSystemShort(String sendSystemShort) {
		this.sendSystemShort = sendSystemShort;
	}

	public void setReceiveSystemName(String receiveSystemName) {
		this.receiveSystemName = receiveSystemName;
	}

	public void setReceiveSystemShort(String receiveSystemShort) {
		this.receiveSystemShort = receiveSystemShort;
	}
}
