/*
 * Consumes one business code's RabbitMQ queue and turns each delivery into an object or a string.
 * The constructor looks up the code's config, takes the shared connection from RmqConnectorPool,
 * opens its own channel, declares the queue and starts a QueueingConsumer. getNextMessage stores
 * each delivery in a field that commit, rollback and getDelivery later act on, so those calls must
 * follow a getNextMessage call. When the channel shuts down, each of these methods waits two
 * seconds and rebuilds connection, channel and consumer through reConnection, counting attempts in
 * reConnectTimes.
 */
package com.dranevex.sia.imp.rmq;

import com.dranevex.sia.database.CommonHandlerImpl;
import com.dranevex.sia.imp.rmq.connection.RmqConnectorPool;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.dranevex.sia.utils.CommonTool;
import com.dranevex.sia.utils.GlobalConstants;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * @description:
 *     接收mq的封装实现
 * 
 */
public class SIARecClient {

	private static Logger logger = Logger.getLogger(SIARecClient.class);

	/**
	 * Zero makes getNextMessage block until a message arrives; any other value is a wait limit in
	 * milliseconds.
	 */
	private long timeoutPeriod = 0;
	private QueueingConsumer consumer = null;
	private SIABusinessConfig config = null;
	private Connection conn = null;
	private String projectCode;
	private Channel channel;
	/**
	 * Last delivery received by getNextMessage; the no-argument commit and rollback act on it, and
	 * it stays null until the first receive.
	 */
	private QueueingConsumer.Delivery delivery = null;
	/**
	 * Counts consecutive reconnects. It is reset after any successful receive, ack or reject, and
	 * above ERR_NUM reConnection logs a possible message-loss warning.
	 */
	private int reConnectTimes = 0;
	

	/**
	 * 
	 *     构造函数
	 * 
	 * @param pCode
	 *     projectCode
	 */
	public SIARecClient(String pCode) {
		this(pCode, 0);
	}


	/**
	 * @description: 构造函数
	 * @param pCode
	 *            projectCode
	 * @param pTimeoutPeriod
	 *            超时时间(单位毫秒 默认不超时) 如果一段时间内未接收到mq消息客户端则return null 用于某些业务场景
	 */
	public SIARecClient(String pCode, long pTimeoutPeriod) {
		this.projectCode = pCode;
		this.timeoutPeriod = pTimeoutPeriod;
		this.config = CommonHandlerImpl.getSiaMqAsyncConfigMap().get(pCode);
		if (config == null) {
			throw new RuntimeException("【SIA-ERROR】消息code: " + pCode + "的配置信息不存在");
		}
		try {
			// With an empty server URL only an error is logged: consumer stays null, so
			// getNextMessage later fails inside its try and returns null.
			if (!"".equals(config.getMqServerUrl())) {
				conn = RmqConnectorPool.getConnection(config
						.getMqServerUrl());
				channel = conn.createChannel();
				// The prefetch limit only applies when acks are manual; with auto-ack the broker
				// does not wait for acknowledgements.
				if (!GlobalConstants.AUTO_ACK) {
					channel.basicQos(GlobalConstants.AUTO_ACK_COUNT);
				}
				// Declares a durable, non-exclusive, not auto-deleted queue so that it exists
				// before consuming starts.
				channel.queueDeclare(config.getMqQueueName(), true, false,
						false, null);
				consumer = new QueueingConsumer(channel);
				channel.basicConsume(config.getMqQueueName(),
						GlobalConstants.AUTO_ACK, consumer);

			} else {
				CommonLog.error(logger, null,
						"【SIA-ERROR】消息code: " + pCode
								+ "的配置信息中MQ Server IP为空");
			}

		} catch (Exception e) {
			// Failures here are logged, not thrown, so the object is still built, possibly without
			// a channel or consumer.
			CommonLog.error(logger, e, "【SIA-ERROR】"
					+ "通过projectCode查询队列信息报错");
			CommonException.printStackTrace(e);
		}
	}

	/**
	 * @description: 获取下一条消息 如果为字节流会自动转化为对象
	 * @throws InterruptedException
	 */
	public Object getNextMessage() throws Exception {
		Object objmessage = null;
		// After a reconnect the loop waits for the next message again.
		while (true) try {
			// On timeout nextDelivery returns null; the null delivery then fails in a later step
			// and the method ends by returning null.
			if (timeoutPeriod != 0) {
				delivery = consumer.nextDelivery(timeoutPeriod); // 获取新消息，此过程会自动解码RabbitMQ的协议包
			} else {
				delivery = consumer.nextDelivery();
			}

			// In auto-commit mode the message is acked on receipt, before decoding, so commit and
			// rollback do nothing afterwards and a later processing failure cannot return it to
			// the queue.
			if (!GlobalConstants.AUTO_ACK && GlobalConstants.AUTO_COMMIT) {
				channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
			}
			reConnectTimes = 0;
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						delivery.getBody());
				// resolveClass runs for each class descriptor in the stream, nested field types
				// included, so an unlisted class stops the read with InvalidClassException before
				// super.resolveClass loads it.
				ObjectInputStream ois = new ObjectInputStream(bais) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!isDeserializable(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"不支持反序列化的类型");
						}
						return super.resolveClass(desc);
					}
				};
				objmessage = ois.readObject();
				if(objmessage instanceof SIAMessage){
					CommonLog.debug(logger, null,"【SIA】"
						+ "Code:"+projectCode+ "接收消息耗时： "
						+ (System.currentTimeMillis() - ((SIAMessage) objmessage).getCurrentDate()) + "毫秒 "
					);
				}
				
				return objmessage;
			} catch (Exception e) {
				// Any read failure, whether a rejected class or a body that is not a Java
				// serialization stream, such as the plain text the text publishers send, falls
				// back to decoding the bytes as UTF-8.
				try {
					return new String(delivery.getBody(),Charset.forName("UTF-8"));
				} catch (Exception e1) {
					CommonLog.error(logger, e1, "【SIA-ERROR】"
							+ "SIARecClient.getNextMessage接收消息转换异常");
					return null;
				}
			}
		}catch (ShutdownSignalException sse) {
			// After the pause and reconnect the while loop waits again, now on the new consumer.
			CommonLog.error(logger,sse);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				CommonLog.error(logger,e1);
			}
			reConnectTimes++;
			reConnection();
		} catch (InterruptedException e) {
			// Interruption is passed on so a consumer thread can be stopped; interruptions of the
			// two-second sleeps are only logged.
			CommonLog.error(logger, e, "【SIA-ERROR】"
			+ "线程关闭向外层throw异常");
			throw e;
		}catch (Exception e) {
			// A shutdown signal can also arrive as the cause of another exception; that case
			// reconnects and loops, while any other failure returns null.
			if(e.getCause() instanceof ShutdownSignalException){
				CommonLog.error(logger,e);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					CommonLog.error(logger,e1);
				}
				reConnectTimes++;
				reConnection();
				continue;
			}
			CommonLog.error(logger, e, "【SIA-ERROR】"
					+ "获取下一条消息报错");
			return null;
		}
	}

	/**
	 * @description: 获取数据后,根据配置提交数据(自动/手动提交)
	 */
	public void commit() {
		// Uses the stored delivery; if no message was received yet, the resulting exception is
		// caught and logged.
		commit(delivery);
	}

	/**
	 * @description: 获取数据后,根据配置提交数据(自动/手动提交)
	 * @param pDelivery
	 */
	public void commit(QueueingConsumer.Delivery pDelivery) {
		try {
			// Acks only in manual-ack, manual-commit mode; in the other modes the message was
			// already acked by the broker or by getNextMessage.
			if (!GlobalConstants.AUTO_ACK && !GlobalConstants.AUTO_COMMIT) {
				channel.basicAck(pDelivery.getEnvelope().getDeliveryTag(), false);
				reConnectTimes = 0;
			}
		}  catch (ShutdownSignalException sse) {
			CommonLog.error(logger,sse);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				CommonLog.error(logger,e1);
			}
			reConnectTimes++;
			// The delivery is not acked again after a reconnect: its tag belonged to the closed
			// channel, and the broker delivers the message again on the new one.
			reConnection();
		} catch (Exception e) {
			// A wrapped shutdown signal triggers the same reconnect, and the error below is logged
			// in both cases.
			if(e.getCause() instanceof ShutdownSignalException){
				CommonLog.error(logger,e);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					CommonLog.error(logger,e1);
				}
				reConnectTimes++;
				reConnection();
			}
			CommonLog.error(logger, e, "【SIA-ERROR】"
					+ "获取下一条消息报错");
		}
	}

	/**
	 * Lets a caller keep a delivery and pass it to commit or rollback later, even after receiving
	 * further messages.
	 */
	public QueueingConsumer.Delivery getDelivery() {
		return this.delivery;
	}
	
	/**
	 * @description: 事物操作失败后,需要回滚事物(rabbitmq回滚消息,重新获取数据)
	 */
	public void rollback() {
		rollback(delivery);
	}

	/**
	 * @description: 事物操作失败后,需要回滚事物(rabbitmq回滚消息,重新获取数据) 
	 * @param pDelivery
	 */
	public void rollback(QueueingConsumer.Delivery pDelivery) {
		try {
			if (!GlobalConstants.AUTO_ACK && !GlobalConstants.AUTO_COMMIT) {
				// requeue=true puts the message back on the queue so it is delivered again, to
				// this or another consumer.
				channel.basicReject(pDelivery.getEnvelope().getDeliveryTag(),
						true);
				reConnectTimes = 0;
			}
		} catch (ShutdownSignalException sse) {
			CommonLog.error(logger,sse);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				CommonLog.error(logger,e1);
			}
			reConnectTimes++;
			// As in commit, the closed channel's delivery is not rejected on the new one; the broker
			// delivers the message again anyway.
			reConnection();
		} catch (Exception e) {
			if(e.getCause() instanceof ShutdownSignalException){
				CommonLog.error(logger,e);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					CommonLog.error(logger,e1);
				}
				reConnectTimes++;
				reConnection();
			}
			CommonLog.error(logger, e, "【SIA-ERROR】"
					+ "获取下一条消息报错");
		}
	}
	
	/**
	 * Allows classes directly in java.lang, java.util or java.math (not subpackages), under
	 * com.dranevex.sia.pojo, plus java.sql.Timestamp and java.sql.Date. Arrays are checked by
	 * element type, e.g. "[[Ljava.lang.String;" becomes "java.lang.String" and passes.
	 */
	private static boolean isDeserializable(String className) {
		String name = className;
		boolean isArray = false;
		// Each leading '[' is one array dimension; stripping them leaves the element descriptor,
		// e.g. "[[B" becomes "B".
		while (name.startsWith("[")) {
			name = name.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (name.startsWith("L") && name.endsWith(";")) {
				name = name.substring(1, name.length() - 1);
			} else {
				// A one-letter descriptor is a primitive element type, so "[I" or "[[B" passes;
				// any other non-object descriptor fails.
				return name.length() == 1;
			}
		}
		int idx = name.lastIndexOf('.');
		// A name with no dot is in the default package and is refused.
		if (idx < 0) {
			return false;
		}
		String pkg = name.substring(0, idx);
		// The pojo check is a prefix match, so its subpackages pass too, e.g.
		// "com.dranevex.sia.pojo.a.B".
		return name.startsWith("com.dranevex.sia.pojo.")
				|| "java.lang".equals(pkg) || "java.util".equals(pkg)
				|| "java.math".equals(pkg)
				|| "java.sql.Timestamp".equals(name)
				|| "java.sql.Date".equals(name);
	}

	private void reConnection(){
		try {
			// Config is read again so that a changed server URL or queue name for the code takes
			// effect on reconnect.
			this.config = CommonHandlerImpl.getSiaMqAsyncConfigMap().get(projectCode);
			// The pool returns its cached connection if still open, otherwise a new one; if
			// opening fails, the null or closed connection makes createChannel throw, which is
			// only logged below.
			conn = RmqConnectorPool.getConnection(config.getMqServerUrl());
			channel = conn.createChannel();
			if (!GlobalConstants.AUTO_ACK) {
				channel.basicQos(GlobalConstants.AUTO_ACK_COUNT);
			}
			consumer = new QueueingConsumer(channel);
			channel.basicConsume(
					config.getMqQueueName(),
					GlobalConstants.AUTO_ACK, consumer);
		} catch (Exception e) {
			CommonLog.error(logger, e, "【SIA-ERROR】"
					+ "SIARecClient调用reConnect方法出 错，请检查网络环境");
			CommonException.printStackTrace(e);
		}	
		// The warning is logged whether or not this reconnect succeeded.
		if(reConnectTimes > GlobalConstants.ERR_NUM){
			CommonLog.error(logger, null, "【SIA-ERROR】"
					+ "网络异常，可能发生消息丢失，请及时检查网络环境");
		}
	}
	
	/**
	 * Records one received message in the MQ receive history collection with the business code,
	 * text, local receive time and host IP; save inserts a new document because no _id is set.
	 */
	public void directInsertMqReceiveMessageToMongo(String messageInfo){
		DBCollection mq_receive_history = GlobalConstants
				.getDefaultMongoDB().getCollection(
						GlobalConstants.MQ_RECEIVE_HISTORY);

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("businessCode", projectCode);
		data.put("messageInfo", messageInfo);
		data.put("acceptTime", new Timestamp(new Date().getTime()));
		data.put("ip", CommonTool.getLocalIp());
		mq_receive_history.save(new BasicDBObject(data));
	}
}
