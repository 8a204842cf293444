/*
 * Prints a one-off report of the SIA setup to standard output: configuration values, the
 * async-send and sync-send business codes with their MQ server URLs, the web service clients, and
 * the state of each thread registered in ThreadPool. Every line goes through CommonPrint.print,
 * which prints only when GlobalConstants.PRINT_SWITCH is "true", so start forces that switch on
 * and end puts back the value saved in printSw. Because of that saved value, start must run first
 * and end last, and writeSwitch reports the caller's setting rather than the forced one.
 */
package com.dranevex.sia.utils;

import com.dranevex.sia.database.CommonHandlerImpl;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.pojo.WebServiceConfig;
import com.dranevex.sia.threadpool.ThreadPool;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

public class ConfInfoUtil {
	/**
	 * MessageFormat templates; numeric arguments are formatted with locale grouping, so a
	 * WORKER_THREAD_QUEUE_SIZE of 2000 prints as "2,000" in an English locale, and null arguments
	 * print as "null".
	 */
	private static String MSG_SWITCH = "{0}: {1}";
	private static String MSG_CODE = "Code: {0}, IP: {1}";
	private static String MSG_WEB_SERVICE = "Code: {0}, CxfUrl: {1}, WxUrl: {2}, OsbUrl: {3}, ProxyObject: {4}";
	private static String MSG_THREAD = "ThreadName: {0}, ThreadStatus: {1}";
	/**
	 * Caller's PRINT_SWITCH, saved by start, shown by writeSwitch and restored by end.
	 */
	private static String printSw = "";
	
	/**
	 * The call order sets the order of sections; start and end must stay first and last so
	 * printing is on for every section and the switch is restored afterwards.
	 */
	public static void outPutConfInfo() {
		start();
		writeSwitch();
		writeAsynSendCode();
		writeSynSendCode();
		writeCallWs();
		writeThreadPoolStatus();
		end();
	}
	
	private static void start() {
		printSw = GlobalConstants.PRINT_SWITCH;
		GlobalConstants.PRINT_SWITCH = "true";
		writeEmpty();
		CommonPrint.print("*************************************SIA Init Config Info Start*************************************");
	}

	private static void end() {
		CommonPrint.print("*************************************SIA Init Config Info End***************************************");
		writeEmpty();
		// Restores the caller's switch so printing after the report follows the configured setting
		// again.
		GlobalConstants.PRINT_SWITCH = printSw;
	}
	
	private static void writeThreadPoolStatus() {
		// A sorted copy keyed by thread name, so threads print in name order.
		Map<String, Object> map = ThreadPool.getThreadStatus();
		CommonPrint.print("Thread Pool Status: ");
        Iterator<String> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            // The cast holds because ThreadPool.getThreadStatus stores only Thread.State values.
            Thread.State s = (Thread.State) map.get(key);
            CommonPrint.print(MessageFormat.format(MSG_THREAD, key, s));
        }
	}
	
	private static void writeSynSendCode() {
		CommonPrint.print("Syn Call Code Info: ");
		Map<String, SIABusinessConfig> map = CommonHandlerImpl.getSiaMqSyncSendConfigMap();
        writeCode(map);
	}
	
	private static void writeAsynSendCode() {
		CommonPrint.print("Asyn Send Code Info: ");
		Map<String, SIABusinessConfig> map = CommonHandlerImpl.getSiaConfigMap();
		writeCode(map);
	}
	
	private static void writeCode(Map<String, SIABusinessConfig> map) {
        Iterator<String> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            SIABusinessConfig bc = map.get(key);
            // One line per entry, with the business code and MQ server URL read from the config
            // object rather than the map key.
            CommonPrint.print(MessageFormat.format(MSG_CODE, bc.getBusinessCode(), bc.getMqServerUrl()));
        }
        writeEmpty();
	}
	
	private static void writeCallWs() {
		CommonPrint.print("Call Web Service Info: ");
		// GlobalConstants.clients is a HashMap, so web service lines come out in no fixed order.
		Map<String, WebServiceConfig> map = GlobalConstants.clients;
		Iterator<String> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            WebServiceConfig bc = map.get(key);
            // Prints the runtime class of each client's proxy object, not the object itself.
            CommonPrint.print(MessageFormat.format(MSG_WEB_SERVICE, bc.getBusinessCode(), bc.getCxfUrl(), bc.getWsUrl(), bc.getOsbUrl(), bc.getObj().getClass()));
        }
        writeEmpty();
	}
	
	private static void writeSwitch() {
		CommonPrint.print("Switch Info: ");
        // Values print as stored; a MONGODB_HOST not yet resolved prints as "null".
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.MONGODB_HOST", GlobalConstants.MONGODB_HOST));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.UPLOADFILEPATH", GlobalConstants.UPLOADFILEPATH));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.FILE_NAME", GlobalConstants.FILE_NAME));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.LOG_SWITCH", GlobalConstants.LOG_SWITCH));
        // Uses printSw because PRINT_SWITCH itself reads "true" while the report runs.
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.PRINT_SWITCH", printSw));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.EXCEPTION_SWITCH", GlobalConstants.EXCEPTION_SWITCH));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.CORE_POOL_SIZE", GlobalConstants.CORE_POOL_SIZE));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.MAXIMUM_POOL_SIZE", GlobalConstants.MAXIMUM_POOL_SIZE));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.KEEP_ALIVE_TIME", GlobalConstants.KEEP_ALIVE_TIME));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.WORK_QUEUE", GlobalConstants.WORK_QUEUE));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.LIGHT_CLIENT", GlobalConstants.LIGHT_CLIENT));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.CHAIN_SWITCH", GlobalConstants.CHAIN_SWITCH));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.WORKER_THREAD_POOL_SIZE", GlobalConstants.WORKER_THREAD_POOL_SIZE));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.WORKER_THREAD_QUEUE_SIZE", GlobalConstants.WORKER_THREAD_QUEUE_SIZE));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.RMQ_CONN_POOL_SIZE", GlobalConstants.RMQ_CONN_POOL_SIZE));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.USE_WORKER_THREADS", GlobalConstants.USE_WORKER_THREADS));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.CHAIN_SEND_NODE", GlobalConstants.CHAIN_SEND_NODE));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.SOCKETSERVERIP", GlobalConstants.SOCKETSERVERIP));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.SOCKETSERVERPORT", GlobalConstants.SOCKETSERVERPORT));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.SIA_CLAZZ", GlobalConstants.SIA_CLAZZ));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.MESSAGE_OFFER", GlobalConstants.MESSAGE_OFFER));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.AUTO_ACK", GlobalConstants.AUTO_ACK));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.AUTO_COMMIT", GlobalConstants.AUTO_COMMIT));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.SEND_MSG_LOG_SW", GlobalConstants.SEND_MSG_LOG_SW));
        CommonPrint.print(MessageFormat.format(MSG_SWITCH, "GlobalConstants.RECIVE_MSG_LOG_SW", GlobalConstants.RECIVE_MSG_LOG_SW));
        writeEmpty();
	}
	
	private static void writeEmpty() {
		CommonPrint.print("");
	}
}
