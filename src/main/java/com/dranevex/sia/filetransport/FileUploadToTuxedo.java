/*
 * Sends a file from the configured upload directory to a socket server and returns a success
 * string or an empty one. After checking that the name stays inside that directory, it sends a
 * 73-character request, then writes the file as packages of an 8-digit length, an 8-digit serial
 * starting at 10000001 and an end flag, each followed by up to 1 MiB of content. After each
 * package it waits for a reply whose characters 8 to 16 must equal the serial; a match advances
 * the serial and a mismatch stops sending.
 */
package com.dranevex.sia.filetransport;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class FileUploadToTuxedo {

	private static final Logger logger = Logger.getLogger(FileUploadToTuxedo.class);

	/**
	 * Returns "文件传输完成" when sending finishes, or an empty string if the path is rejected, the
	 * server acknowledges another serial or an exception is caught.
	 */
	public static String uploadFile(String fileName){
		String uploadResult = "";
		LoadConnectionArgs connectionArgs = new LoadConnectionArgs();
		String filePath = connectionArgs.getUploadFilePath() + fileName;
		// The name is joined to the upload directory, so a name such as "../x" that normalizes to
		// a path outside it is refused before any connection is made.
		if(!isInsideUploadPath(connectionArgs.getUploadFilePath(), filePath)){
			logger.info("文件路径不在上传目录内：" + fileName);
			return uploadResult;
		}
		/*
		 * 发送到tuxedo的文件包报文内容格式是：
		 *     1）前8位是报文总长度（9+文件内容长度）
		 *     2）后面接着的是流水号8位的数字
		 *     3) 后面接着的1位是结束标志（0-报文未结束，1-报文已结束）
		 *     4）后面接着的是文件内容M位，不固定
		 *     
		 * 举例：
		 *     发送一条消息  报文头+文件内容
		 *     
		 * 请求报文中的标志：  “1” 表示是文件上传的请求
		 */

		/*
		 * 第一步：socket发送接收文件请求报文
		 */
		String postMsg;
		String endTag = "0";   //是否为文件的最后一个包 1：是  0：否
		int fileNumber = 10000001;
		boolean fileNumberIsRight = true;
		Socket socket = null;
		DataOutputStream outputstream = null;
		DataInputStream inputStream = null;
		DataInputStream fis = null;
		try {
			socket = new Socket(connectionArgs.getSocketServerIP(),Integer.valueOf(connectionArgs.getSocketServerPort()));
			logger.info("连接服务器成功!");
			//创建一个输出流，把字节数组输出到套接字
			outputstream = new DataOutputStream(socket.getOutputStream());
			inputStream = new DataInputStream(socket.getInputStream());

			logger.info("文件名长度:" + fileName.length());

			//报文的末尾补空格至固定长度
			postMsg = String.format("%1$-73s", "000000731" + fileName);

			logger.info("要发送的报文内容是:" + postMsg);
			logger.info("报文总长度:" + postMsg.length());
			outputstream.write(postMsg.getBytes("gbk"));

			byte[] buf = new byte[1024];
			// This reply is only logged and does not affect the transfer.
			int len = inputStream.read(buf);
			if(len > 0){
				logger.info("收到tuxedo响应信息："+new String(buf, 0, len).trim());
			}else{
				logger.info("tuxedo无应答");
			}

			/*
			 * 第二步：socket发送文件内容
			 */
			File file = new File(filePath);
			int length = (int)file.length();
			logger.info("文件大小：" + length);
			
			int remainingSize = length;  //剩余文件内容的大小
			int msgLength = length + 9;  //报文头的第一个8个字节存放的总长度（总长度中包含8个字节的报文头和1个字节的结束标志）
			String head = "";   //报文头
			fis = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)));
			byte[] buffer;
			// Content above 1 MiB goes out in 1 MiB chunks; files up to 1 MiB are one package already
			// marked final.
			if(msgLength > (1024 * 1024) + 9){
				buffer = new byte[1024 * 1024];
			}else{
				buffer = new byte[length];
				endTag = "1";
			}

			int size = 0;
			if(remainingSize > 0 ){
				while ((size = fis.read(buffer,0,buffer.length)) > 0) {
					logger.info("读取文件大小：" + size);	
					// The header length is the remaining size plus 9, zero-padded to 8 digits: a
					// 500-byte file gives 00000509, so its header is 00000509100000011.
					if((remainingSize + 9) > 0 && (remainingSize + 9) < 100){
						head = "000000" + (remainingSize + 9) + Integer.toString(fileNumber) + endTag;
					}else if((remainingSize + 9) >= 100 && (remainingSize + 9) < 1000){
						head = "00000" + (remainingSize + 9) + Integer.toString(fileNumber) + endTag;
					}else if((remainingSize + 9) >= 1000 && (remainingSize + 9) < 10000){
						head = "0000" + (remainingSize + 9) + Integer.toString(fileNumber) + endTag;
					}else if((remainingSize + 9) >= 10000 && (remainingSize + 9) < 100000){
						head = "000" + (remainingSize + 9) + Integer.toString(fileNumber) + endTag;
					}else if((remainingSize + 9) >= 100000 && (remainingSize + 9) < 1000000){
						head = "00" + (remainingSize + 9) + Integer.toString(fileNumber) + endTag;
					}else if((remainingSize + 9) >= 1000000 && (remainingSize + 9) < 1048585){
						head = "0" + (remainingSize + 9) + Integer.toString(fileNumber) + endTag;
					}else{
						// Any value from 1048585 upward, that is at least 1 MiB of content plus 9,
						// is sent as the fixed full-chunk length.
						head = "01048585" + Integer.toString(fileNumber) + endTag;
					}

					logger.info("发送第" + fileNumber + "个文件包的报文头：" + head);
					remainingSize =  remainingSize - size;
					logger.info("剩余的文件内容大小:" + remainingSize);
					logger.info("fileNumber:" + fileNumber);
					outputstream.write(head.getBytes());		 //报文头
					// The whole buffer is written, and the next package waits for the reply read
					// below.
					outputstream.write(buffer);         //文件内容

					//等待接收方的响应
					logger.info("等待接收文件方的响应消息..........");	
					byte[] recivebuf = new byte[1024];

					int reciveLen = inputStream.read(recivebuf);
					if(reciveLen > 0){
						String reciveMsg = new String(recivebuf, 0, reciveLen).trim();
						logger.info("收到tuxedo接收文件响应：" + reciveMsg);
						logger.info("截取到的字符串为:" + reciveMsg.substring(8,16));
						//判断响应状态，如果文件的消息流水号没有问题，则流水号加1继续发送，如果消息流水号有问题，则停止发送
						if(Integer.valueOf(reciveMsg.substring(8,16)) == fileNumber){
							fileNumber = fileNumber + 1;
						}else{
							fileNumberIsRight = false;
						}
						// On a mismatch, remaining is forced to 0 so that no further package is
						// sent.
						if(!fileNumberIsRight){
							remainingSize = 0;			
						}	

						logger.info("======fileNumber=======:" + fileNumber);
						// Once at most 1 MiB is left, the next package carries end flag "1".
						if(remainingSize <= (1024 * 1024)){
							// When nothing remains the buffer has length zero, so the next read
							// returns 0 and the loop ends. A 3 MiB file goes out as 1 MiB with
							// flag 0, 1 MiB with flag 0, then the last 1 MiB with flag 1.
							buffer = new byte[remainingSize];
							endTag = "1";
						}
					}else{
						logger.info("tuxedo无文件接收响应信息！");
					}	
				}
			}

			// An empty file skips the loop and still counts as complete; a caught exception leaves
			// the empty string set at the start.
			uploadResult = fileNumberIsRight ? "文件传输完成" : "";
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(fis != null){
					fis.close();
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
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return uploadResult;
	}

	/**
	 * Both paths are made absolute and normalized before comparing; Path.startsWith matches whole
	 * name elements, so /data/up2 is not inside /data/up, and the directory itself is rejected. A
	 * path string the platform cannot parse yields false.
	 */
	private static boolean isInsideUploadPath(String basePath, String filePath) {
		try {
			Path base = Paths.get(String.valueOf(basePath)).toAbsolutePath().normalize();
			Path target = Paths.get(filePath).toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
