package com.dranevex.sia.store;

import com.dranevex.sia.pojo.SIAMessage;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps, in memory and in arrival order, the messages whose send failed until the resend thread
 * takes them again.
 */
public class SIAInMemoryPersister {

	private static final SIAInMemoryPersister instance = new SIAInMemoryPersister();

	private ConcurrentLinkedQueue<SIAMessage> queue = new ConcurrentLinkedQueue<SIAMessage>();

	private SIAInMemoryPersister() {
	}

	public static SIAInMemoryPersister getInstance() {
		return instance;
	}

	/**
	 * 保存待发送消息
	 */
	public boolean offer(SIAMessage message) {
		return queue.offer(message);
	}

	/**
	 * 取出最早的待发送消息，没有时返回null
	 */
	public SIAMessage poll() {
		return queue.poll();
	}
}
