/*
 * Holds the socket host, port and upload directory copied from GlobalConstants at construction,
 * with getters and setters; the save path stays null unless set.
 */
package com.dranevex.sia.filetransport;

import com.dranevex.sia.utils.GlobalConstants;

public class LoadConnectionArgs {

	public String getSocketServerIP() {
		return socketServerIP;
	}

	public void setSocketServerIP(String socketServerIP) {
		this.socketServerIP = socketServerIP;
	}

	public String getSocketServerPort() {
		return socketServerPort;
	}

	public void setSocketServerPort(String socketServerPort) {
		this.socketServerPort = socketServerPort;
	}

	public String getFileSavePath() {
		return fileSavePath;
	}

	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}

	public String getUploadFilePath() {
		return uploadFilePath;
	}

	public void setUploadFilePath(String uploadFilePath) {
		this.uploadFilePath = uploadFilePath;
	}

	private String socketServerIP;
	private String socketServerPort;
	private String fileSavePath;
	private String uploadFilePath;

	/**
	 * The download and upload methods each build their own instance, so setters called on another
	 * instance do not reach them.
	 */
	public LoadConnectionArgs() {
		socketServerIP = GlobalConstants.SOCKETSERVERIP;
		socketServerPort = GlobalConstants.SOCKETSERVERPORT;
		uploadFilePath = GlobalConstants.UPLOADFILEPATH;
	}

	@Override
	public String toString() {
		return "ip:" + getSocketServerIP() + "  port:" + getSocketServerPort() + "  fileSavePath:" + getFileSavePath() + "  uploadFilePath:" + getUploadFilePath();
	}

	/**
	 * Prints the loaded settings through toString.
	 */
	public static void main(String[] args) {
		System.out.println(new LoadConnectionArgs());
	}
}
