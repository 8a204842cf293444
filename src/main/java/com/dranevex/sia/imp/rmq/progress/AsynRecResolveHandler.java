/*
 * Runs a never-ending consumer loop over an SIARecClient. Each pass takes the next message and may
 * pass its text to the client's Mongo insert for logging. A non-empty message then goes to the
 * public method named methodName on rmqAsynRec, either called in place by reflection and
 * committed, or wrapped in a Task for WorkerThreadPool. client, rmqAsynRec and methodName must all
 * be set through the setters before run starts. Each failure chooses commit or rollback and adds
 * to a per-thread-name count in GlobalConstants.errorMap.
 */
package com.dranevex.sia.imp.rmq.progress;

import com.dranevex.sia.chain.Task;
import com.dranevex.sia.chain.WorkerThreadPool;
import com.dranevex.sia.exception.SiaDeliverRollBackException;
import com.dranevex.sia.exception.SiaTimeoutException;
import com.dranevex.sia.imp.rmq.SIARecClient;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.dranevex.sia.utils.CommonPrint;
import com.dranevex.sia.utils.GlobalConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class AsynRecResolveHandler  implements Runnable{

	private static Logger logger = Logger.getLogger(AsynRecResolveHandler.class);
	private SIARecClient client;
	private Object rmqAsynRec;
	/**
	 * Looked up with getMethod for every message, so it must name a public method taking exactly
	 * SIAMessage or String; if none exists, NoSuchMethodException takes the reflective-failure
	 * path and the delivery is committed.
	 */
	private String methodName;
	
	
	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	public SIARecClient getClient() {
		return client;
	}
	public void setClient(SIARecClient client) {
		this.client = client;
	}
	public Object getRmqAsynRec() {
		return rmqAsynRec;
	}
	public void setRmqAsynRec(Object rmqAsynRec) {
		this.rmqAsynRec = rmqAsynRec;
	}

	
	@Override
	public void run() {

		String threadName = Thread.currentThread().getName();
		while(true){
			Object objMessage = null;
			try {
				
				objMessage = client.getNextMessage();
				// Logging has its own try so that a failure here is only logged and the message is
				// still dispatched; a payload that is neither SIAMessage nor String fails the
				// String cast here.
				try{
					if(objMessage!=null){
						if(GlobalConstants.RECIVE_MSG_LOG_SW){
							if(objMessage instanceof SIAMessage){
								SIAMessage msgObj = (SIAMessage) objMessage;
								String msg = msgObj.getMessageInfoClob();
								// For object-type messages the clob text is replaced by the pojo
								// parameter serialized as JSON.
								if("object".equalsIgnoreCase(msgObj.getMessageType())){
									msg = JSONObject.fromObject(msgObj.getPojoParam()).toString();
								}
								client.directInsertMqReceiveMessageToMongo(msg);
							}else{
								client.directInsertMqReceiveMessageToMongo((String)objMessage);
							}
						}
					}
				}catch(Exception e){
					CommonLog.error(logger, e, "【SIA-ERROR】 SIA接收到消息保存日志失败");
				}
				
				// Null and empty-string messages skip dispatch but still reach the counter reset
				// below.
				if(objMessage!=null && !objMessage.equals("")){
					if(GlobalConstants.USE_WORKER_THREADS == 0){
						if (objMessage instanceof SIAMessage) {
							Method method = rmqAsynRec.getClass().getMethod(this.methodName, SIAMessage.class);					
							method.invoke(rmqAsynRec, objMessage);
						}else if(objMessage instanceof String){
							Method method = rmqAsynRec.getClass().getMethod(this.methodName, String.class);					
							method.invoke(rmqAsynRec, objMessage);
						}
						// Commit runs after the handler returns normally; a handler exception other
						// than a rollback commits in the catch below.
						client.commit();
					}
					else{						
						// In pool mode nothing here commits; the Task is given the client instead.
						Task task = new Task(objMessage, rmqAsynRec, this.methodName, client);
						WorkerThreadPool.getInstance().submit(task);
					}
				}
				// A pass with no exception resets this thread's count to 0, so the pause below
				// needs consecutive failures.
				GlobalConstants.errorMap.put(threadName, 0);
				
			}catch(Exception ex){
				if(ex instanceof InvocationTargetException){
					InvocationTargetException e = (InvocationTargetException)ex;
					// A handler timeout is printed and committed, and the loop continues without
					// counting a failure.
					if(e.getTargetException() instanceof SiaTimeoutException){
						CommonException.printStackTrace(e);
						client.commit();
						continue;
					}
					
				}
				if(ex instanceof InvocationTargetException){
					InvocationTargetException e = (InvocationTargetException)ex;
					if(e.getTargetException() instanceof SiaDeliverRollBackException){
						CommonException.printStackTrace(e);
						client.rollback();
						continue;
					}
					
				}
				// The handler's call failed: its delivery is committed, so it holds no place in
				// the prefetch.
				if(ex instanceof ReflectiveOperationException){
					client.commit();
				}
				
				// ++count updates the local value too, so the check below uses the new count.
				// Example: the seventh consecutive failure stores 7, and 7 > ERR_NUM (6) triggers the
				// one-minute pause.
				Integer count = GlobalConstants.errorMap.get(threadName);
				// A first failure stores 1 but leaves the local count null, so it never pauses.
				GlobalConstants.errorMap.put(threadName, count==null ? 1:++count);
				if(count!=null && count>GlobalConstants.ERR_NUM){
					try {
						CommonPrint.print("【SIA-ERROR】 网络异常，可能发生消息丢失，请及时检查网络环境");
						// The pause does not reset the count, so each further failure pauses again
						// until a pass succeeds.
						Thread.sleep(1*60*1000);
					} catch (Exception e) {
						CommonException.printStackTrace(ex);
					}
				}else{
					CommonException.printStackTrace(ex);
				}
			}
	
		}
		
	}
}
