/*
 * Holds one connection to a server address, opened with the client's automatic recovery and a
 * 10-second retry interval. hearBeat reports whether a connection is available, reopening it when
 * closed and throttling repeated reopen attempts.
 */
package com.dranevex.sia.imp.rmq.connection;

import com.dranevex.sia.utils.CommonLog;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class RmqConnector {
	private static Logger logger = Logger.getLogger(RmqConnector.class);
	private Connection connection = null;

	private String mqServerIp = null;
	private AtomicInteger reconnectCounter = new AtomicInteger(0);

	private static final int ATTEMPT_CONNECT_TIMES = 5;
	private static final int SLEEP_TIMES = 10000;

	public RmqConnector(String mq_server_ip) throws Exception {
		mqServerIp = mq_server_ip;
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(mqServerIp);
		factory.setAutomaticRecoveryEnabled(true);
		// 设置重连间隔为10秒
		factory.setNetworkRecoveryInterval(10000);
		connection = factory.newConnection();
	}

	public Connection getConnection() {
		return this.connection;
	}

	public String getMqServerIp() {
		return this.mqServerIp;
	}

	public final boolean hearBeat() throws Exception {
		boolean heartbeat = false;

		try {
			ConnectionFactory factory = new ConnectionFactory();
			factory.setHost(mqServerIp);
			// reconnectCounter grows only when a reopen is tried; once it exceeds five, the next
			// call sleeps 10 s and counting restarts from zero.
			if (reconnectCounter.intValue() > ATTEMPT_CONNECT_TIMES) {
				Thread.sleep(SLEEP_TIMES);
				reconnectCounter.set(0);
			}

			if (connection == null || !connection.isOpen()) {
				reconnectCounter.incrementAndGet();
				// The replacement comes from a factory with only the host set, so it lacks the
				// constructor's recovery settings.
				connection = factory.newConnection();
			}

			if (connection == null) {
				hearBeat();
			} else {
				heartbeat = true;
			}
		} catch (Exception e) {
			CommonLog.error(logger, e);
		}

		return heartbeat;
	}
	
}
