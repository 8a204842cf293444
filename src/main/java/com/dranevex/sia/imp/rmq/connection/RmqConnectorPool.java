/*
 * Shares one RabbitMQ connection per server address across clients. getConnection returns the
 * cached connection while it is open and otherwise opens and caches a new one; closeConnectionPool
 * closes every cached connection at shutdown.
 */
package com.dranevex.sia.imp.rmq.connection;

import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

public class RmqConnectorPool {
	private static Logger logger = Logger.getLogger(RmqConnectorPool.class);
	/**
	 * One connection per server address. Each client opens its own channel on the shared
	 * connection. Threads that reconnect at once take turns, so they share one new connection.
	 */
	private static Map<String, Connection> connectionMap = new HashMap<String, Connection>();

	private RmqConnectorPool() {
	}

	/**
	 * 
	 *     下线时关闭对外的连接
	 * 
	 */
	@PreDestroy
	public static synchronized void closeConnectionPool() {
		Iterator<String> iterator = connectionMap.keySet().iterator();
		while(iterator.hasNext()){
			String serverIp = iterator.next();
			try {
					connectionMap.get(serverIp).close();
					CommonLog.info(logger, "正常关闭" + serverIp + "的连接");
			} catch (Exception e) {
				CommonLog.error(logger, e, "【SIA-ERROR】" + "关闭与" + serverIp
						+ "的链接出错");
				CommonException.printStackTrace(e);
			}
		}
	}
	
	/**
	 * 
	 * @Description: 创建与指定服务器的连接
	 * @param mqServerIp
	 *            MQ服务器IP
	 */
	public static synchronized Connection getConnection(String mqServerIp) {
		Connection conn = connectionMap.get(mqServerIp);
		// A closed connection counts as missing, so after closeConnectionPool or a broker drop the
		// next call opens a new one.
		if (conn == null || !conn.isOpen()) {
			try {
				ConnectionFactory factory = new ConnectionFactory();
				factory.setHost(mqServerIp);
				// 关闭自动重连
				factory.setAutomaticRecoveryEnabled(false);
				// The 100 ms connect timeout bounds how long the class lock is held, since all
				// getConnection and closeConnectionPool calls wait on it.
				factory.setConnectionTimeout(100);
				conn = factory.newConnection();
				connectionMap.put(mqServerIp, conn);
			} catch (Exception e) {
				// On failure the old value, null or a closed connection, is returned to the
				// caller.
				CommonLog.error(logger, e, "【SIA-ERROR】" + "连接RabbitMQ服务器出错，请检查网络是否正常");
			}
		}
		return conn;
	}
}
