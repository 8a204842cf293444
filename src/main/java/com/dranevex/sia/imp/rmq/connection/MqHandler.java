/*
 * Publishes a Message's text, encoded as UTF-8, to its queue through the default exchange (empty
 * name, routed by queue name) with persistent text/plain properties. Failures are logged and
 * reported as false instead of being thrown.
 */
package com.dranevex.sia.imp.rmq.connection;

import com.dranevex.sia.pojo.Message;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

import org.apache.log4j.Logger;

public class MqHandler {

	private static Logger logger = Logger.getLogger(MqHandler.class);

	/**
	 * @Description: send the message to RabbitMQ.
	 * @param channel
	 * @param message
	 * @throws Exception
	 */
	public static boolean sendMessageToMq(Channel channel, Message message)
			throws Exception {
		try {
			byte[] messageInfo = message.getMessageInfo()
					.getBytes("UTF-8");
			channel.basicPublish("", message.getMqQueueName(),
					MessageProperties.PERSISTENT_TEXT_PLAIN, messageInfo);
			return true;
		} catch (Exception ex) {
			CommonLog.error(logger, ex, "【SIA-ERROR】"+"发送消息到MQ中报错");
			CommonException.printStackTrace(ex);
			return false;
		}
	}
}
