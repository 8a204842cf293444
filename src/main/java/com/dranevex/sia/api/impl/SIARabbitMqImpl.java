/*
 * Implements ISIA on RabbitMQ. send and deliver check that the business code has configuration and
 * hand the message to H2MqSendImpl, while answer uses SIARPCClient. beginSend, middleSend and
 * endSend form a chain: beginSend names a temporary reply queue on the message, publishes it and
 * blocks for a reply. Middle stages republish the message, still carrying that queue name, to the
 * next business queue. endSend publishes the final message straight to the reply queue. Messages
 * travel as Java-serialized SIAMessage bytes, and each chain step may log them through
 * sendHisMsgToMongo.
 */
package com.dranevex.sia.api.impl;

import com.dranevex.sia.api.ISIA;
import com.dranevex.sia.chain.RMQConnectionFactory;
import com.dranevex.sia.database.CommonHandlerImpl;
import com.dranevex.sia.exception.SiaTimeoutException;
import com.dranevex.sia.imp.rmq.H2MqSendImpl;
import com.dranevex.sia.imp.rmq.SIARPCClient;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.dranevex.sia.utils.CommonPrint;
import com.dranevex.sia.utils.GlobalConstants;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class SIARabbitMqImpl implements ISIA {
    
    private static Logger logger = Logger.getLogger(SIARabbitMqImpl.class);
    
    @Override
    public boolean send(SIAMessage message) {
        // currentDate is stamped before the configuration check, so the caller's message changes
        // even when false is returned.
        message.setCurrentDate(System.currentTimeMillis());
        SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap()
                .get(message.getBusinessCode());
        if (siaConfig == null) {
            CommonLog.error(logger, null,
                    "【SIA-ERROR】未查询到projectCode为" + message.getBusinessCode() + "的配置信息。消息发送失败，请检查code是否正确 ");
            return false;
        }
        return H2MqSendImpl.directSendMessage2MQ(message);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public String answer(SIAMessage message) {
        // A TimeoutException is rethrown unchecked so callers can tell it apart from other
        // failures, which only print and return null.
        try {
            SIARPCClient client = new SIARPCClient(message.getBusinessCode(),
                    message.getTimeout());
            return client.answer(message.getMessageInfoClob());
        } catch (Exception e) {
            CommonException.printStackTrace(e);
            if (e instanceof TimeoutException) {
                throw new RuntimeException(e);
            }
            return null;
        }
        
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public String beginSend(SIAMessage message) {
        // Returns the reply's messageInfoClob. It returns null for a missing configuration or any
        // non-timeout failure, and throws SiaTimeoutException when no reply arrives in time or the
        // channel shuts down.
        message.setCurrentDate(System.currentTimeMillis());
        String retVal = null;
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap()
                    .get(message.getBusinessCode());
            if (siaConfig == null) {
                CommonPrint
                        .print("【SIA-ERROR】未查询到projectCode为" + message.getBusinessCode() + "的配置信息。消息发送失败，请检查code是否正确" );
                return null;
            }
            // 从连接池获取一个rabbit的连接
            Channel channel = RMQConnectionFactory.getInstances().pop(siaConfig.getMqServerUrl());
            
            // MQ没有配置接收队列 接收队列名称使用UUID生成
            message.setReceiveQuenenName(UUID.randomUUID().toString());
            
            // The reply queue name is set before serialising, so it travels inside the published
            // bytes and later stages read it from the deserialised message.
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(message);
            
            Map arguments = new HashMap();
            // 设置队列的有效期为30秒 到期后删除此队列 节省资源。
            arguments.put("x-expires", 30000);
            // While the consumer below is attached, the queue counts as in use; once it is
            // cancelled, the queue is removed 30000 ms later, after which endSend's passive
            // declare fails.
            channel.queueDeclare(message.getReceiveQuenenName(), false, false, false,
                    arguments);
            
            // 向Rabbitmq的队列中写入内容
            channel.basicPublish("", siaConfig.getMqQueueName(),
                    MessageProperties.BASIC, baos.toByteArray());
            CommonPrint.print("【SIA-INFO】SIA发送消息链条起始发送-发送消息内容为 "
                    + message.getMessageInfoClob() + " 结束时接收队列名为：   " + message.getReceiveQuenenName());
            sendHisMsgToMongo(message);
            // 设置消费者接收
            QueueingConsumer consumer = new QueueingConsumer(channel);
            // 开始消费
            channel.basicConsume(message.getReceiveQuenenName(), true, consumer);
            CommonPrint.print("【SIA-INFO】阻塞等待消息链条结束时发送的消息内容，等待接收消息的队列名为："
                            + message.getReceiveQuenenName());
            // 等待此消息的返回内容，随后取消消费者
            QueueingConsumer.Delivery delivery = consumer.nextDelivery(
                    message.getTimeout().intValue() * 1000);
            // The timeout is in seconds: 30 waits 30 * 1000 = 30000 ms before nextDelivery returns
            // null. A null timeout throws before waiting and ends in the generic catch with null.
            // The consumer is cancelled before the null check, so it is removed in both cases.
            channel.basicCancel(consumer.getConsumerTag());
            if (delivery == null) {
                throw new SiaTimeoutException("链条请求超时！");
            }
            
            // Classes rejected by isAcceptedClass are refused before loading; the
            // InvalidClassException falls to the generic catch, so such a reply yields null.
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(delivery.getBody())) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!isAcceptedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "不支持的消息类型");
                    }
                    return super.resolveClass(desc);
                }
            };
            SIAMessage siamessage = (SIAMessage) ois.readObject();
            // The elapsed time is measured from the currentDate that endSend stamped, so when
            // endSend ran on another host its clock offset is included.
            CommonLog.debug(logger, null,
                    "【SIA】Code:" + message.getReceiveQuenenName() + "接收消息耗时： "
                            + (System.currentTimeMillis() - siamessage.getCurrentDate())
                            + "毫秒 ");
            
            retVal = siamessage.getMessageInfoClob();
            
            CommonPrint.print("【SIA-INFO】接收消息或超时，发送方法结束");
        } catch (SiaTimeoutException e) {
            // This handler must come before the generic Exception handler so the timeout reaches
            // the caller instead of becoming null; a channel ShutdownSignalException is reported
            // as the same timeout.
            throw e;
        } catch (ShutdownSignalException e) {
            throw new SiaTimeoutException("链条请求超时！");
        } catch (Exception e) {
            CommonException.printStackTrace(e);
            return retVal;
        } finally {
            IOUtils.closeQuietly(baos);
            IOUtils.closeQuietly(oos);
        }
        
        return retVal;
    }
    
    @Override
    public boolean middleSend(SIAMessage message) {
        // The message is published unchanged apart from currentDate, so beginSend's reply queue
        // name passes on to the next stage; false means missing configuration or any exception.
        message.setCurrentDate(System.currentTimeMillis());
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap()
                    .get(message.getBusinessCode());
            if (siaConfig == null) {
                CommonPrint
                        .print("【SIA-ERROR】未查询到projectCode为" + message.getBusinessCode() + "的配置信息。消息发送失败，请检查code是否正确 ");
                return false;
            }
            // 获取一个RMQ Channel
            Channel channel = RMQConnectionFactory.getInstances().pop(siaConfig.getMqServerUrl());
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(message);
            // 向Rabbitmq的队列中写入内容
            channel.basicPublish("", siaConfig.getMqQueueName(),
                    MessageProperties.BASIC, baos.toByteArray());
            sendHisMsgToMongo(message);
            CommonPrint.print("【SIA-INFO】SIA发送消息链条中间发送-发送消息内容为 "
                            + message.getMessageInfoClob() + " 结束时接收队列名为："
                            + message.getReceiveQuenenName());
        } catch (Exception e) {
            CommonException.printStackTrace(e);
            return false;
        } finally {
            IOUtils.closeQuietly(baos);
            IOUtils.closeQuietly(oos);
        }
        return true;
    }
    
    @Override
    public boolean endSend(SIAMessage message) {
        // The configuration only picks the server; the message goes through the default exchange,
        // which routes by queue name, to the reply queue named on the message.
        message.setCurrentDate(System.currentTimeMillis());
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap()
                    .get(message.getBusinessCode());
            if (siaConfig == null) {
                CommonPrint
                        .print("【SIA-ERROR】未查询到projectCode为" + message.getBusinessCode() + "的配置信息。消息发送失败，请检查code是否正确 ");
                return false;
            }
            // 从链接池里面获取一个channel
            Channel channel = RMQConnectionFactory.getInstances().pop(siaConfig.getMqServerUrl());
            // 传递数据
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(message);
            // A missing or expired reply queue makes the passive declare close the channel. The
            // client reports this as an exception caused by ShutdownSignalException, which the
            // catch below turns into SiaTimeoutException; any other failure returns false.
            String rqname = message.getReceiveQuenenName();
            // 被动声明接收队列以检查其是否存在 队列已过期删除则会抛出异常
            channel.queueDeclarePassive(rqname);
            // 向Rabbitmq的队列中写入内容
            channel.basicPublish("", message.getReceiveQuenenName(),
                    MessageProperties.BASIC, baos.toByteArray());
            sendHisMsgToMongo(message);
            CommonPrint.print("【SIA-INFO】SIA发送消息链条结束发送-发送消息内容为 "
                    + message.getMessageInfoClob());
            
        } catch (Exception e) {
            if (e.getCause() instanceof ShutdownSignalException) {
                throw new SiaTimeoutException("链条请求超时！");
            } else {
                CommonException.printStackTrace(e);
                return false;
            }
        } finally {
            IOUtils.closeQuietly(baos);
            IOUtils.closeQuietly(oos);
        }
        
        return true;
    }
    
    @Override
    public boolean deliver(SIAMessage message) {
        // Has the same date stamp and configuration check as send; only the H2MqSendImpl method
        // called differs.
        message.setCurrentDate(System.currentTimeMillis());
        SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap()
                .get(message.getBusinessCode());
        if (siaConfig == null) {
            CommonLog.error(logger, null,
                    "【SIA-ERROR】未查询到projectCode为" + message.getBusinessCode() + "的配置信息。消息发送失败，请检查code是否正确 ");
            return false;
        }
        return H2MqSendImpl.directDeliverMessage2MQ(message);
    }
    
    /**
     * 发送消息链条日志信息到Mongo中
     *
     */
    private void sendHisMsgToMongo(SIAMessage msg) {
        // The history record is written only while SEND_MSG_LOG_SW is on; each chain step calls
        // this after publishing.
        if (GlobalConstants.SEND_MSG_LOG_SW) {
            H2MqSendImpl.sendHisMessageToMongo(msg);
        }
    }
    
    /**
     * 判断应答消息中的类型是否为消息对象及其常用字段类型
     *
     */
    private static boolean isAcceptedClass(String name) {
        // Names follow ObjectStreamClass form: each leading '[' is one array level, a single
        // remaining letter is a primitive element type, and 'L…;' wraps an object element type.
        // For example, '[[B' reduces to 'B' and is accepted, '[Ljava.lang.String;' reduces to
        // 'java.lang.String' and is accepted, and 'a.b.C' is rejected.
        String n = name;
        while (n.startsWith("[")) {
            n = n.substring(1);
        }
        if (n.length() == 1) {
            return true;
        }
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        }
        // Besides SIAMessage and the other pojo classes, classes under java.lang., java.util. and
        // java.math. are accepted, so string, collection and number field values can be read.
        return n.equals(SIAMessage.class.getName())
                || n.startsWith("com.dranevex.sia.pojo.")
                || n.startsWith("java.lang.")
                || n.startsWith("java.util.")
                || n.startsWith("java.math.");
    }
}
