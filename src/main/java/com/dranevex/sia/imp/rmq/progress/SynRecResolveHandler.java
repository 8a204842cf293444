package com.dranevex.sia.imp.rmq.progress;

import com.dranevex.sia.imp.rmq.SIARPCServer;
import com.dranevex.sia.utils.CommonException;

/**
 * Gives the RPC server its handler object and method name, then keeps its mainloop running.
 */
public class SynRecResolveHandler implements Runnable{
	
	private SIARPCServer client;
	private Object rmqSynRec;
	private String methodName;
	
	
	public SIARPCServer getClient() {
		return client;
	}
	public void setClient(SIARPCServer client) {
		this.client = client;
	}
	public Object getRmqSynRec() {
		return rmqSynRec;
	}
	public void setRmqSynRec(Object rmqSynRec) {
		this.rmqSynRec = rmqSynRec;
	}
	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}


	@Override
	public void run() {
		// Copied onto the server before mainloop is entered.
		client.setMethodName(this.methodName);
		client.setRmqSynRec(this.rmqSynRec);

		while(true){
			try{
				// mainloop 返回时即为连接关闭信号，抛出以进入休眠重试
				throw client.rpcProcess.mainloop();
			}catch(Exception ex){
				try {
					CommonException.printStackTrace(new Exception("网络异常，可能发生消息丢失，请及时检查网络环境", ex));
					// After any exception, prints it as the cause, waits one minute and re-enters
					// mainloop; an interrupt during the wait ends the loop.
					Thread.sleep(1*60*1000);
				} catch (Exception e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		
		}
		
	}

}
