/*
 * Sends SIAMessages to RabbitMQ over channels created from pooled connections keyed by server URL,
 * closing each channel after use. sendMessageFromFileToMq drains the in-memory persister and puts
 * a message back when its send fails. directSendMessage2MQ sends one message at once and, when
 * MESSAGE_OFFER is "1", falls back to that same persister, which the drain method later polls.
 * directDeliverMessage2MQ sends with no fallback. When a direct send is not handed to the
 * persister and SEND_MSG_LOG_SW is on, a history record is written to MongoDB.
 */
package com.dranevex.sia.imp.rmq;

import com.dranevex.sia.database.CommonHandlerImpl;
import com.dranevex.sia.imp.rmq.connection.RmqConnectorPool;
import com.dranevex.sia.imp.rmq.connection.RmqSendHandler;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.store.SIAInMemoryPersister;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.dranevex.sia.utils.GlobalConstants;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class H2MqSendImpl
{
  private static Logger logger = Logger.getLogger(H2MqSendImpl.class);

  // consecutive send failures, reset after a successful send
  private static int errNum = 0;

  /**
   * Drains the persister until poll returns null or a send fails; each message gets a new channel,
   * closed before the next one is opened. A failed send raises the message's own errorNum, puts it
   * back in the persister and ends the round. Returns false then and once the persister is empty,
   * and after exceptions as described below.
   */
  public boolean sendMessageFromFileToMq() {
    SIAMessage siaMessage = null;
    Channel channel = null;
    SIAInMemoryPersister persister = SIAInMemoryPersister.getInstance();
    boolean sign = false;
    try {
      while ((siaMessage = persister.poll()) != null) {

        CommonLog.info(logger, null, "【SIA-INFO】开始从文件取数据发送到mq服务器");
        // The channel left from the previous message is closed first, so at most one channel is
        // open at a time; the last one is closed in finally.
        if (channel != null) {
          channel.close();
        }
        // The connection is taken from the pool by the message's own serverIp, so each queued
        // message goes to the server recorded on it.
        channel = RmqConnectorPool.getConnection(siaMessage.getServerIp()).createChannel();
        sign = RmqSendHandler.sendMessageToMq(channel, siaMessage);
        if (sign) {

          // A successful send clears the shared failure count used in the catch block, so later
          // exceptions again start returning true.
          errNum = 0;
          CommonLog.info(logger, null, "【SIA-INFO】成功从文件取数据发送到mq服务器");
        } else {
          // Example: a null errorNum becomes 1, and an errorNum of 2 becomes 3.
          Long errorNum = siaMessage.getErrorNum() == null ? 1L : siaMessage.getErrorNum() + 1;
          siaMessage.setErrorNum(errorNum);
          // The message goes back into the persister and the loop stops, so it is not polled again
          // straight away in this round.
          persister.offer(siaMessage);
          break;
        }
      }
      return false;
    } catch (Exception ex) {
      // The message being sent when the exception occurred is returned to the persister.
      persister.offer(siaMessage);

      // errNum is static and shared by all callers and is compared before it is incremented. With
      // ERR_NUM = 6, the first six consecutive exceptions return true. The seventh returns false
      // and prints the network warning. Any successful send resets the count.
      if (errNum++ < GlobalConstants.ERR_NUM) {
        CommonException.printStackTrace(ex);
        CommonLog.error(logger, ex, null);
        return true;
      }  if (errNum >= GlobalConstants.ERR_NUM)
      {
        CommonException.printStackTrace(new RuntimeException("【SIA-ERROR】网络出现异常，请检查网络情况后,酌情重启服务"));
      }
      return false;
    } finally {
      CommonLog.debug(logger, null, "【SIA-INFO】从文件发送消息到mq服务器单次发送结束");
      // A close failure here is only printed and does not change the value already chosen for
      // return.
      if (channel != null && channel.isOpen()) {
        try {
          channel.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }


  /**
   * Sends one message to the MQ server configured for its business code and records that URL on
   * the message. It returns true when the broker send succeeded or, with MESSAGE_OFFER set to "1",
   * when the message was stored in the persister. It returns false when storing fails, or when the
   * send fails with the offer switch off. The channel is closed after every attempt.
   */
  public static boolean directSendMessage2MQ(SIAMessage message) {
    // The config map must hold the message's business code, because this lookup and the next line
    // run outside the try.
    SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap().get(message.getBusinessCode());
    message.setServerIp(siaConfig.getMqServerUrl());
    Channel channel = null;
    boolean sign = true;
    SIAInMemoryPersister persister = null;
    try {
      channel = RmqConnectorPool.getConnection(siaConfig.getMqServerUrl()).createChannel();
      sign = RmqSendHandler.sendMessageToMq(channel, message);

      if (!sign && "1".equals(GlobalConstants.MESSAGE_OFFER)) {
        persister = SIAInMemoryPersister.getInstance();
        // sign now reflects whether the message was stored, so a message saved for later sending
        // still returns true.
        sign = persister.offer(message);
        if (!sign) {
          CommonLog.error(logger, null, new StringBuilder("【SIA-ERROR】directSendMessage2MQ错误，code：").append(message
                .getBusinessCode()).append(",消息为：").append(message.getMessageInfoClob())
              .append(",保存到待发送也失败，消息丢失！！！！！！").toString());
        } else {
          CommonLog.error(logger, null, new StringBuilder("【SIA-ERROR】directSendMessage2MQ错误，code：").append(message
                .getBusinessCode()).append(",消息为：").append(message.getMessageInfoClob())
              .append(",保存到待发送成功").toString());
        }
      } else {
        // Any failure inside sendHisMessageToMongo is caught there and does not affect sign.
        if (GlobalConstants.SEND_MSG_LOG_SW) {
          sendHisMessageToMongo(message);
        }
        CommonLog.info(logger, null, new StringBuilder("【SIA-INFO】directSendMessage2MQ，code：").append(message
              .getBusinessCode()).append(",消息为：").append(message.getMessageInfoClob()).append("，消息发送成功！")
            .toString());
      }
    } catch (Exception e) {
      CommonLog.error(logger, e);
      if ("1".equals(GlobalConstants.MESSAGE_OFFER)) {
        persister = SIAInMemoryPersister.getInstance();
        sign = persister.offer(message);
        if (!sign) {
          CommonLog.error(logger, null, new StringBuilder("【SIA-ERROR】directSendMessage2MQ错误，code：").append(message
                .getBusinessCode()).append(",消息为：").append(message.getMessageInfoClob())
              .append(",保存到待发送也失败，消息丢失！！！！！！").toString());
        } else {
          CommonLog.error(logger, null, new StringBuilder("【SIA-INFO】directSendMessage2MQ，code：").append(message
                .getBusinessCode()).append(",消息为：").append(message.getMessageInfoClob())
              .append(",保存到待发送成功").toString());
        }
      } else {
        sign = false;
        CommonLog.error(logger, null, new StringBuilder("【SIA-ERROR】directSendMessage2MQ错误，code：").append(message
              .getBusinessCode()).append(",消息为：").append(message.getMessageInfoClob())
            .append("，消息发送失败！！！！！！").toString());
      }
    } finally {
      try {
        if (channel != null) {
          channel.close();
        }
      } catch (IOException e) {
        CommonLog.error(logger, e, new StringBuilder("【SIA-ERROR】 rabbitMQ关闭channel错误，")
            .append("directSendMessage2MQ错误，code：").append(message.getBusinessCode()).append(",消息为：")
            .append(message.getMessageInfoClob()).toString());
      }
    }
    return sign;
  }


  /**
   * Sends one message to the server configured for its business code with no persister fallback
   * and no Mongo history. An exception is logged and gives false; otherwise the broker send result
   * is returned.
   */
  public static boolean directDeliverMessage2MQ(SIAMessage message) {
    SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap().get(message.getBusinessCode());
    message.setServerIp(siaConfig.getMqServerUrl());
    Channel channel = null;
    boolean sign = true;
    try {
      channel = RmqConnectorPool.getConnection(siaConfig.getMqServerUrl()).createChannel();
      sign = RmqSendHandler.sendMessageToMq(channel, message);
    } catch (Exception e) {
      sign = false;
      CommonLog.error(logger, null, new StringBuilder("【SIA-ERROR】directDeliverMessage2MQ错误，code：").append(message
            .getBusinessCode()).append(",消息为：").append(message.getMessageInfoClob())
          .append(",消息发送失败！！！！！！").toString());
    } finally {
      try {
        if (channel != null) {
          channel.close();
        }
      } catch (IOException e) {
        CommonLog.error(logger, e, new StringBuilder("【SIA-ERROR】 rabbitMQ关闭channel错误，")
            .append("directSendMessage2MQ错误，code：").append(message.getBusinessCode()).append(",消息为：")
            .append(message.getMessageInfoClob()).toString());
      }
    }
    return sign;
  }


  /**
   * Writes one send-history document to the collection named by MONGODB_COLLECTION_NAME; a save
   * failure is logged and not rethrown.
   */
  public static void sendHisMessageToMongo(SIAMessage message) {
    SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap().get(message.getBusinessCode());
    DBCollection mq_send_history = GlobalConstants.getDefaultMongoDB().getCollection(GlobalConstants.MONGODB_COLLECTION_NAME);
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("messageId", String.valueOf(System.currentTimeMillis()));
    data.put("businessCode", message.getBusinessCode());
    data.put("errorNum", 0);
    // Messages of type "object", in any letter case, store their pojoParam serialized to JSON; all
    // other messages store the raw message text.
    if ("object".equalsIgnoreCase(message.getMessageType())) {
      data.put("messageInfo", JSONObject.fromObject(message.getPojoParam()).toString());
    } else {
      data.put("messageInfo", message.getMessageInfoClob());
    }
    // acceptTime and sendTime both hold the moment the record is built.
    data.put("acceptTime", new Timestamp(new Date().getTime()));
    data.put("sendTime", new Timestamp(new Date().getTime()));
    // serverIp and queueName come from the business config, not from the message.
    data.put("serverIp", siaConfig.getMqServerUrl());
    data.put("queueName", siaConfig.getMqQueueName());
    data.put("siaType", "3");
    data.put("lightClient", "1");
    try {
      mq_send_history.save(new BasicDBObject(data));
    } catch (Exception e) {
      CommonException.printStackTrace(e);
      logger.error(new StringBuilder("【SIA-ERROR】    code=").append(message.getBusinessCode()).append(",info=")
          .append(message.getMessageInfoClob()).append(",发送成功，但是存mongo失败").toString());
    }
  }
}
