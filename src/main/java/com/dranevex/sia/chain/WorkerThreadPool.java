/*
 * Shares one lazily built executor with WORKER_THREAD_POOL_SIZE threads and a queue bounded by
 * WORKER_THREAD_QUEUE_SIZE; when the queue is full, CallerRunsPolicy makes the submitting thread
 * run the task itself instead of rejecting it.
 */
package com.dranevex.sia.chain;

import com.dranevex.sia.utils.GlobalConstants;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WorkerThreadPool {

	private static WorkerThreadPool wtp = null;

	private ThreadPoolExecutor tpe = null;

	private WorkerThreadPool(){
	   tpe = new ThreadPoolExecutor(
			GlobalConstants.WORKER_THREAD_POOL_SIZE,
			GlobalConstants.WORKER_THREAD_POOL_SIZE,
			1, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(GlobalConstants.WORKER_THREAD_QUEUE_SIZE),
			new ThreadPoolExecutor.CallerRunsPolicy());
	   
	   initWtp();		
	}
	
	/**
	 * Each submit below the core size starts a new thread, so these no-op tasks start every core
	 * thread at construction.
	 */
	private void initWtp(){
		for(int i=0;i<GlobalConstants.WORKER_THREAD_POOL_SIZE;i++){
			this.submit(new Runnable(){
				public void run(){
					
				}
			});
		}
	}
	 
	public static WorkerThreadPool  getInstance(){
		if(wtp==null){
			wtp = new WorkerThreadPool();
		}
		
		return wtp;
	}
	
	public void submit(Runnable task){
		tpe.submit(task);
	}
	
	public int getQueueSize(){
		return tpe.getQueue().size();
	}
	
}
