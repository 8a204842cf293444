package com.dranevex.sia.chain;

import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.GlobalConstants;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps one pool of channels per server host, keyed by the exact host string passed to initQueue.
 */
public class RMQConnectionFactory {

	private Map<String, LinkedBlockingQueue<Channel>> cnlMap = new HashMap<String, LinkedBlockingQueue<Channel>>();

	private static RMQConnectionFactory factory = null;

	private RMQConnectionFactory() {

	}

	public Set<String> serverUrls() {
		return cnlMap.keySet();
	}

	public static RMQConnectionFactory getInstances() {
		if (factory == null) {
			factory = new RMQConnectionFactory();
		}
		return factory;
	}

	/**
	 * Fills the pool for a host only once; later calls for the same host do nothing. The catch
	 * sits outside the loop, so if one connection fails, the channels opened before it are still
	 * stored and the pool holds fewer than RMQ_CONN_POOL_SIZE; a connection whose channel failed is
	 * closed.
	 */
	public void initQueue(String server) {
		if (!cnlMap.containsKey(server)) {

			LinkedBlockingQueue<Channel> que = new LinkedBlockingQueue<Channel>();
			ConnectionFactory factory = new ConnectionFactory();
			factory.setHost(server);
			Connection conn = null;
			try {
				for (int i = 0; i < GlobalConstants.RMQ_CONN_POOL_SIZE; i++) {
					conn = factory.newConnection();
					Channel cnl = conn.createChannel();
					// With a prefetch of 1, the broker sends this channel at most one
					// unacknowledged message at a time.
					cnl.basicQos(1);
					que.add(cnl);
					conn = null;
				}
			} catch (IOException e) {
				CommonException.printStackTrace(e);
				if (conn != null) {
					conn.abort();
				}
			}

			cnlMap.put(server, que);
		}

	}

	/**
	 * take a channel from the queue, replace it if it is closed, and push it back to the queue
	 */
	public synchronized Channel pop(String server) {
		// initQueue must have run for this host, or the queue lookup is null. The channel is taken
		// from the head and put back at the tail, so successive calls cycle through the pool.
		Channel cnl = null;
		LinkedBlockingQueue<Channel> queue = cnlMap.get(server);
		cnl = queue.poll();
		Channel polled = cnl;
		// A missing channel or a dead connection gets a brand-new connection. A closed channel on
		// a live connection is reopened on that same connection.
		if (cnl == null || cnl.getConnection() == null || !cnl.getConnection().isOpen()) {
			cnl = createNewChannel(server);
		}else{
			if(!cnl.isOpen()){
				if(cnl.getConnection()!=null && cnl.getConnection().isOpen()){
					try {
						cnl = cnl.getConnection().createChannel();
					} catch (IOException e) {
						CommonException.printStackTrace(e);
					}
				}else{
					cnl = createNewChannel(server);
				}
			}
		}
		// The returned channel stays in the pool, so callers share it. If a caller closes it, a
		// later pop replaces it. A channel that could not be replaced keeps its place; null is
		// then returned.
		if (cnl != null || polled != null) {
			queue.add(cnl != null ? cnl : polled);
		}
		return cnl;
	}

	
	/**
	 * create new connection, and channel
	 */
	public Channel createNewChannel(String server){
		// Opens a separate connection on every call. Returns null if opening the connection or the
		// channel fails; a connection opened without its channel is closed again.
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(server);
		Connection conn = null;
		Channel cnl = null;
		try {
			conn = factory.newConnection();
			cnl = conn.createChannel();
		} catch (IOException e) {
			CommonException.printStackTrace(e);
			if (conn != null) {
				conn.abort();
			}
		}
		return cnl;
	}
	
}
