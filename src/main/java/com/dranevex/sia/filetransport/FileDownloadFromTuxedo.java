/*
 * Fetches a named file from a socket server in one blocking call and returns its bytes, or null on
 * failure. It sends a fixed 73-character request, then repeatedly reads a 17-byte header, appends
 * the body bytes that follow to one buffer and acknowledges each package by its serial. Reading
 * stops at a header with a nonzero end flag or a blank length. Host and port come from a fresh
 * LoadConnectionArgs.
 */
package com.dranevex.sia.filetransport;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class FileDownloadFromTuxedo {
	private static final Logger logger = Logger.getLogger(FileDownloadFromTuxedo.class);
	
	public static byte[] downloadFile(String fileName){
		byte[] data = null;
		LoadConnectionArgs connectionArgs = new LoadConnectionArgs();
		// A port string that is not a number throws NumberFormatException, which is caught below
		// so the method returns null.
		try (Socket socket = new Socket(connectionArgs.getSocketServerIP(),Integer.valueOf(connectionArgs.getSocketServerPort()))) {
			logger.info("连接服务器成功!");
			//创建一个输出流，把字节数组输出到套接字
			DataOutputStream outputstream = new DataOutputStream(socket.getOutputStream());
			DataInputStream inputStream = new DataInputStream(socket.getInputStream());
			
			logger.info("文件名长度:" + fileName.length());
			
			/*
			 * 发送到tuxedo的请求报文内容格式是：
			 *     1）前8位是报文总长度（固定73）
			 *     2) 后面接着的1位是请求标志：“2” 表示是文件下载的请求
			 *     3）后面接着的是文件名，后面补空格至报文总长度
			 */
			
			/*
			 * 第一步：socket发送接收文件请求报文
			 */
			//报文的末尾补空格至固定长度
			String postMsg = String.format("%1$-73s", "000000732" + fileName);

			logger.info("要发送的报文内容是:" + postMsg);
			// The request is the length 00000073, the flag 2 and the name, padded with spaces to
			// 73 characters and sent as GBK bytes.
			outputstream.write(postMsg.getBytes("gbk"));
			
			byte[] buf = new byte[1024];
			// This reply is read for at most 73 bytes and only logged; its content decides
			// nothing.
			int len = inputStream.read(buf,0,73);
			if(len > 0){
				String reciveResponse = new String(buf, 0, len).trim();
				logger.info("收到tuxedo响应信息：" + reciveResponse);
			}else{
				logger.info("tuxedo无应答");
			}
			
			/*
			 * 第二步：socket接收文件内容
			 */
			String sendMsg = null;
			String packageLength = null;
			String serialNumber = null;
			int endTag = 0;
			ByteArrayOutputStream baos = null;
			
			try {
				logger.info("开始接收文件!");
				//报文头：8位报文长度 + 8位流水号 + 1位结束标志
				byte[] headBuf = new byte[17];
				
				baos = new ByteArrayOutputStream();
				do {
					//读取tuxedo的报文头
					inputStream.readFully(headBuf);
					packageLength =  new String(headBuf,0,8);
					logger.info("tuxedo报文头中告知的报文长度：" + packageLength);
					// Inside a do-while, continue jumps to the loop condition, so setting endTag
					// to 1 ends the loop.
					if(packageLength.trim().length() == 0){
						logger.info("服务器上没有该文件！");
						endTag = 1;
						continue;
					}
					serialNumber = new String(headBuf,8,8);
					logger.info("serialNumber:" + serialNumber);
					endTag = Integer.valueOf(new String(headBuf,16,1));
					logger.info("endTag:" + endTag);
					
					//读取报文体
					int readLen = 0;
					int total = 0;
					byte[] bodyBuf = new byte[1024 * 1024];
					while ((readLen = inputStream.read(bodyBuf,0,bodyBuf.length)) != -1) {
						baos.write(bodyBuf, 0, readLen);
						baos.flush();
						total += readLen;
						// The header length counts the 8-digit serial and the flag, so the body is
						// that length minus 9: "00001033" means 1024 body bytes.
						if(total >= (Integer.parseInt(packageLength) - 9)) break;
					}
					
					// Each package is acknowledged with 00000016 and its 8-character serial before
					// the next header is read.
					sendMsg = "00000016" + serialNumber;
					logger.info("发送接收文件的响应报文:" + sendMsg + "\n");
					outputstream.write(sendMsg.getBytes("gbk"));
				} while (endTag == 0);
				data = baos.toByteArray();
			} catch (Exception e) {
				logger.info("接收消息错误");
				e.printStackTrace();
				data = null;
			}finally{
				if (baos != null) {
					baos.close();
				}
				if(outputstream != null){
					outputstream.close();
				}
				if(inputStream != null){
					inputStream.close();
				}
				if(socket != null){
					socket.close();
				}
			}
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
			data = null;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			data = null;
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		}
		
		return data;
	}
}
