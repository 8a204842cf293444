/*
 * Runs one received message on a worker thread: it calls a named public method on a handler object
 * by reflection, picking the overload by whether the message is an SIAMessage or a String, and
 * then commits or rolls back the delivery through the client. The delivery is read from the client
 * when the task is built, so commit and rollback act on that delivery even if the client has taken
 * another before run executes.
 */
package com.dranevex.sia.chain;

import com.dranevex.sia.exception.SiaDeliverRollBackException;
import com.dranevex.sia.imp.rmq.SIARecClient;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.utils.CommonException;
import com.rabbitmq.client.QueueingConsumer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Task implements Runnable {

	private SIARecClient client;
	private Object msg = null;
	private Object rmqAsynRec = null;
	private String methodName = null;
	private QueueingConsumer.Delivery delivery = null;

	public Task(Object msg, Object rmqAsynRec, String methodName, SIARecClient client) {
		this.msg = msg;
		this.rmqAsynRec = rmqAsynRec;
		this.methodName = methodName;
		this.client = client;
		this.delivery = client.getDelivery();
	}

	@Override
	public void run() {
		try {
			// A message of any other type, or null, calls nothing and still reaches the commit
			// below.
			if (msg instanceof SIAMessage) {
				Method method = rmqAsynRec.getClass().getMethod(methodName, SIAMessage.class);
				method.invoke(rmqAsynRec, msg);
			} else if (msg instanceof String) {
				Method method = rmqAsynRec.getClass().getMethod(methodName, String.class);
				method.invoke(rmqAsynRec, msg);
			}
			client.commit(delivery);
		} catch (Exception e) {
			// Only a SiaDeliverRollBackException thrown by the target leads to rollback. Any other
			// exception is printed and the delivery committed, as it is after a call that returns.
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				if(ite.getTargetException() instanceof SiaDeliverRollBackException){
					CommonException.printStackTrace(e);
					client.rollback(delivery);
					return;
				}
			}
			CommonException.printStackTrace(e);
			client.commit(delivery);
		}

	}

}
