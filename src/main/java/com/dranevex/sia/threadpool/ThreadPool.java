package com.dranevex.sia.threadpool;

import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.dranevex.sia.utils.GlobalConstants;

import java.lang.Thread.State;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * @ClassName: ThreadPool
 * @Description: (线程池)
 */
public class ThreadPool {

    private static Logger logger = Logger.getLogger(ThreadPool.class);
    /**
     * Registry keyed by thread name and kept sorted, so status listing and restarts walk it in
     * name order; it may be walked while threads are registered.
     */
    private static Map<String, Thread> threadMap = new ConcurrentSkipListMap<String, Thread>();
    /**
     * Built during class loading, after logger exists, so the GlobalConstants pool settings must
     * be in place before ThreadPool is first touched.
     */
    private static ThreadPoolExecutor producerPool = builtThreadPool();

    /**
     * @Title: builtThreadPool
     * @Description: (创建线程池)
     * @param @return
     * @return ThreadPoolExecutor
     * @throws
     */
    private synchronized static ThreadPoolExecutor builtThreadPool() {
        try {
            // Still null if an earlier attempt threw, for example with a maximum size or queue
            // capacity of 0; creation is then tried again.
            if (producerPool != null)
                return producerPool;
            // With all threads busy and the queue full, the oldest queued task is dropped silently
            // to admit the new one.
            producerPool = new ThreadPoolExecutor(GlobalConstants.CORE_POOL_SIZE, GlobalConstants.MAXIMUM_POOL_SIZE,
                    GlobalConstants.KEEP_ALIVE_TIME, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(GlobalConstants.WORK_QUEUE),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
            CommonLog.info(logger,"\u3010SIA-INFO\u3011\u7ebf\u7a0b\u6c60\u521d\u59cb\u5316\u5b8c\u6210");
        } catch (Exception e) {
            CommonException.printStackTrace(e);
        }
        return producerPool;
    }

    /**
     * @Title: getThreadPoolStatus
     * @Description: (获取线程池状态描述)
     * @param @return
     * @return String
     * @throws Exception
     */
    public static String getThreadPoolStatus() throws Exception {
        StringBuffer poolInfo = new StringBuffer();
        builtThreadPool();
        long completedTaskCount = producerPool.getCompletedTaskCount();
        int corePoolSize = producerPool.getCorePoolSize();
        int activeCount = producerPool.getActiveCount();
        int poolSize = producerPool.getPoolSize();
        long taskCount = producerPool.getTaskCount();
        poolInfo.append("\u3010SIA-INFO\u3011CMQ\u7ebf\u7a0b\u6c60\u72b6\u6001\u2014\u2014activeCount:").append(activeCount);
        poolInfo.append("\u2014\u2014taskCount:").append(taskCount);
        poolInfo.append("\u2014\u2014poolSize:").append(poolSize);
        poolInfo.append("\u2014\u2014CompletedTaskCount\uff1a").append(completedTaskCount);
        poolInfo.append("\u2014\u2014corePoolSize\uff1a").append(corePoolSize);
        return poolInfo.toString();
    }

    /**
     * @Title: reStartThread
     * @Description: (将所有已登记的线程重新提交到线程池执行)
     * @param
     * @return void
     * @throws Exception
     */
    public static void reStartThread() throws Exception {
        Iterator<String> iterators = threadMap.keySet().iterator();
        while (iterators.hasNext()) {
            String name = iterators.next();
            Thread thread = threadMap.get(name);
            execute(thread);
        }
    }

    /**
     * @Title: getActiveCount
     * @Description: (激活的线程数)
     * @param @return
     * @return int
     * @throws Exception
     */
    public static int getActiveCount() throws Exception {
        return producerPool.getActiveCount();

    }

    /**
     * @Title: getThreadStatus
     * @Description: (获取当前线程池中所有线程状态)
     * @param @return
     * @return Map<String,Object>
     */
    public static Map<String, Object> getThreadStatus() {
        Map<String, Object> map = new TreeMap<String, Object>();
        Iterator<String> iterators = threadMap.keySet().iterator();
        while (iterators.hasNext()) {
            String name = iterators.next();
            Thread thread = threadMap.get(name);
            // The pool calls only run(), so this is the Thread object's own state, NEW unless it
            // was started elsewhere.
            State state = thread.getState();
            map.put(name, state);
        }
        return map;
    }

    /**
     * @param @param thread
     * @return void
     * @throws
     * @Title: execute
     * @Description: (执行线程)
     */
    public static void execute(Thread thread) {
        // A name already registered keeps its first Thread object; a newer one with that name
        // still runs but is not tracked.
        if (!threadMap.containsKey(thread.getName())) {
            threadMap.put(thread.getName(), thread);
        }
        thread.setPriority(Thread.MAX_PRIORITY);
        builtThreadPool();
        producerPool.execute(thread);
    }
}
