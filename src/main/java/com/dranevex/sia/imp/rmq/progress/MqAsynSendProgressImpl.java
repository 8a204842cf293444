/*
 * Drains outgoing messages by calling H2MqSendImpl.sendMessageFromFileToMq on a single instance
 * forever. A true result repeats the call at once, and false sleeps one minute. Any exception is
 * printed and followed by a one-minute sleep before the inner loop resumes with the same instance.
 */
package com.dranevex.sia.imp.rmq.progress;

import com.dranevex.sia.imp.rmq.H2MqSendImpl;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonPrint;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MqAsynSendProgressImpl implements Runnable {
	/* 线程休眠1分钟 */
	public void siaSleep(){
		try {
			// An interrupt ends the sleep early and is only printed, so the caller's loop goes on.
			Thread.sleep(1000 * 60);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	// 取得系统当前时间的时间戳Timestamp
	public static Timestamp getCurrentTimestamp() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Formatting to whole seconds and parsing back drops the fraction: 10:15:30.789 becomes
		// 10:15:30.0.
		return Timestamp.valueOf(formatter.format(new Date()));
	}
	

	@Override
	public void run() {
		H2MqSendImpl ms = new H2MqSendImpl();	
		while (true) {
			
			try {
				while (true) {
					boolean b = ms.sendMessageFromFileToMq();
					if (b) {
						continue;
					} else {
						CommonPrint.print("【SIA-INFO】RMQ异步发送线程开始睡眠，时间为" + getCurrentTimestamp());
						siaSleep();
						CommonPrint.print("【SIA-INFO】RMQ异步发送线程结束睡眠，时间为" + getCurrentTimestamp());	
					}
				}
			} catch (Exception ex) {
				CommonException.printStackTrace(ex);
				try {
					
					 //线程出错时，休眠后重试
					CommonPrint.print("【SIA-ERROR】【JMS】异步发送线程出错开始睡眠，时间为" + getCurrentTimestamp());
					siaSleep();
					CommonPrint.print("【SIA-ERROR】【JMS】异步发送线程出错结束睡眠，时间为" + getCurrentTimestamp());

				} catch (Exception e) {
					CommonException.printStackTrace(e);
				}
			}
		}
	}
	
	
}
