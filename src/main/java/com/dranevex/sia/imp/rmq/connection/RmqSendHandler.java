/*
 * Publishes an SIAMessage to RabbitMQ through the default exchange. Messages of type "object" are
 * sent as the serialized SIAMessage, whose class lies in the package that
 * SIARecClient.getNextMessage's filter allows; all others send messageInfoClob as UTF-8 text,
 * which that receiver returns as a String. Returns true on success and false after logging a
 * publish failure.
 */
package com.dranevex.sia.imp.rmq.connection;

import com.dranevex.sia.database.CommonHandlerImpl;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.dranevex.sia.utils.CommonPrint;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

public class RmqSendHandler {
	private static Logger logger = Logger.getLogger(RmqSendHandler.class);

	/**
	 * @Description: send the message to RabbitMQ.
	 * @param channel
	 * @param message	
	 */
	public static boolean sendMessageToMq(Channel channel, SIAMessage message) {
		// A missing or empty queue name is filled in on the message itself from the business
		// config; this lookup runs outside the try, so its exceptions reach the caller.
		if(message.getQueueName() == null || message.getQueueName().equals("")){
			SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap().get(message.getBusinessCode());
			message.setQueueName(siaConfig.getMqQueueName());
		}
		try {
			if("object".equalsIgnoreCase(message.getMessageType())){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(message);
				channel.basicPublish("", message.getQueueName(),
						MessageProperties.PERSISTENT_BASIC, baos.toByteArray());
			}else{
				byte[] messageInfo = message.getMessageInfoClob().getBytes("UTF-8");
				channel.basicPublish("", message.getQueueName(),
					MessageProperties.PERSISTENT_TEXT_PLAIN, messageInfo);
			}
			CommonPrint.print("【SIA-INFO】"+"发送消息到MQ中成功，消息code为："+message.getBusinessCode()+", 消息内容为："+message.getMessageInfoClob());
			return true;
		} catch (Exception ex) {
			CommonException.printStackTrace(ex);
			CommonLog.error(logger, ex,  "【SIA-ERROR】"+"发送消息到MQ中报错,消息code为："+message.getBusinessCode()+",消息内容为："+message.getMessageInfoClob());
			return false;
		}
	}
}
