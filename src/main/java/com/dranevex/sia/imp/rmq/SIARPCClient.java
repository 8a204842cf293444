package com.dranevex.sia.imp.rmq;

import com.dranevex.sia.database.CommonHandlerImpl;
import com.dranevex.sia.imp.rmq.connection.RmqConnectorPool;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.RpcClient;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Makes one synchronous request/reply call over RabbitMQ for a project code.
 */
public class SIARPCClient {
  private static Logger logger = Logger.getLogger(SIARPCClient.class);

  private Channel channel = null;
  private SIABusinessConfig config = null;
  public boolean flag = true;
  private Connection conn = null;

  private RpcClient client = null;

  /**
   * Failures here are only logged. If the project code has no config, the null config throws
   * inside the try, so client and channel stay null.
   */
  public SIARPCClient(String projectCode, int timeout) throws Exception {
    this.config = CommonHandlerImpl.getSiaMqSyncSendConfigMap().get(projectCode);

    if (this.config == null) {
      CommonLog.error(logger, null, new StringBuilder("【SIA-ERROR】未查询到projectCode为").append(projectCode).append("的配置信息。SIARPCClient初始化失败，请检查code是否正确 ").toString());
    }
    try {
      this.conn = RmqConnectorPool.getConnection(this.config.getMqServerUrl());
      this.channel = this.conn.createChannel();
      // timeout is given in seconds
      this.client = new RpcClient(this.channel, "", this.config.getMqQueueName(), timeout * 1000);
    } catch (Exception e) {
      CommonLog.error(logger, e, "【SIA-ERROR】通过projectCode查询队列信息报错");
      CommonException.printStackTrace(e);
    }
  }

  /**
   * The channel is closed after the call, so an instance serves a single request. Errors other
   * than timeouts return null, also when the constructor could not open a channel.
   */
  public String answer(String message) throws Exception {
    String response = null;
    try {
      response = this.client.stringCall(message);
    } catch (Exception e) {
      CommonException.printStackTrace(e);

      // only timeouts are passed on to the caller
      if (e instanceof TimeoutException) {
        throw e;
      }
    } finally {
      if (this.channel != null) {
        this.channel.close();
      }
    }

    return response;
  }
}
