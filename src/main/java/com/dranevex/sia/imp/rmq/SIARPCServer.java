/*
 * Serves RPC requests from the RabbitMQ queue configured for a project code in the sync config
 * map. The constructor opens a channel on the pooled connection and binds a ProcessRpcServer to
 * that queue. Each request is answered by calling, through reflection, the method named methodName
 * on the receiver rmqSynRec. Both must be set before requests are handled.
 */
package com.dranevex.sia.imp.rmq;

import com.dranevex.sia.database.CommonHandlerImpl;
import com.dranevex.sia.imp.rmq.connection.RmqConnectorPool;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.RpcServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SIARPCServer
{
  private static Logger logger = Logger.getLogger(SIARPCServer.class);

  private SIABusinessConfig config = null;
  private Connection conn = null;
  private Channel channel = null;
  /**
   * Receiver object whose public method, taking one String and returning a String, answers each
   * request.
   */
  private Object rmqSynRec;
  private String methodName;
  public ProcessRpcServer rpcProcess;

  public String getMethodName() {
    return this.methodName;
  }
  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }
  public Object getRmqSynRec() {
    return this.rmqSynRec;
  }
  public void setRmqSynRec(Object rmqSynRec) {
    this.rmqSynRec = rmqSynRec;
  }


  public SIARPCServer(String projectCode) throws Exception {
    CommonLog.info(logger, "【SIA-INFO】获取mq服务器的内容");
    this.config = CommonHandlerImpl.getSiaMqSyncConfigMap().get(projectCode);

    try {
      // If no config exists for the project code, this call throws inside the try; the error is
      // logged and rpcProcess stays null.
      this.conn = RmqConnectorPool.getConnection(this.config.getMqServerUrl());
      this.channel = this.conn.createChannel();
      this.rpcProcess = new ProcessRpcServer(this.channel, this.config.getMqQueueName());
    } catch (Exception e) {
      CommonLog.error(logger, e, "【SIA-ERROR】获取mq服务器的内容报错");
      CommonException.printStackTrace(e);
    }
  }


  /**
   * Being an inner class, it reads the outer rmqSynRec and methodName on each call, so changing
   * them affects the next request.
   */
  public class ProcessRpcServer
    extends RpcServer
  {
    public ProcessRpcServer(Channel channel, String queueName) throws IOException {
      super(channel, queueName);
    }


    // passes the request to the configured receiver method and returns its result as UTF-8
    public byte[] handleCall(byte[] requestBody, AMQP.BasicProperties replyProperties) {
      String request = "";
      String response = "";

      if (requestBody != null) {
        try {
          request = new String(requestBody, "UTF-8");
          Method method = rmqSynRec.getClass().getMethod(methodName, String.class);
          // A null or empty result becomes "", which is sent back as an empty byte array.
          response = StringUtils.defaultIfEmpty((String)method.invoke(rmqSynRec, request), "");
          return response.getBytes("UTF-8");
        } catch (SecurityException e) {
          CommonException.printStackTrace(e);
        } catch (NoSuchMethodException e) {
          CommonException.printStackTrace(e);
        } catch (IllegalArgumentException e) {
          CommonException.printStackTrace(e);
        } catch (IllegalAccessException e) {
          CommonException.printStackTrace(e);
        } catch (InvocationTargetException e) {
          CommonException.printStackTrace(e);
        } catch (UnsupportedEncodingException e) {
          CommonException.printStackTrace(e);
        } catch (Exception e) {
          CommonException.printStackTrace(e);
        }
      }

      // Reached for a null request body or after any exception, which is printed and not passed
      // on.
      return null;
    }
  }
}
