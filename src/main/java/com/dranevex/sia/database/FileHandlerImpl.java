/*
 * Wraps a Message as an SIAMessage and hands it to the SIAInMemoryPersister singleton, returning
 * whether the offer was accepted. The project code is looked up in the type "4" configuration map
 * to set serverIp to the configured MQ server URL, and the error count starts at 0. Any exception
 * inside the try, such as a project code with no configuration, is logged and gives false.
 */
package com.dranevex.sia.database;

import com.dranevex.sia.pojo.Message;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.store.SIAInMemoryPersister;
import com.dranevex.sia.utils.CommonLog;

import org.apache.log4j.Logger;

public class FileHandlerImpl{

    private static Logger logger = Logger.getLogger(FileHandlerImpl.class);


	/**
      * 消息保存至文件
      * @param message 消息
      */
    public boolean insertMqSendMessage(Message message){
		// This lookup sits outside the try, so a null message throws to the caller instead of
		// returning false.
		SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap().get(message.getProjectCode());
        CommonLog.info(logger,null,"【SIA-INFO】消息保存至文件开始,消息内容为:" + message.getMessageInfo());
        boolean flg = false;

		try{
			//组装SiaMessage
            String messageInfo = message.getMessageInfo();
            String projectCode = message.getProjectCode();
            String type = message.getType();

            SIAMessage msg = new SIAMessage();
            msg.setMessageInfoClob(messageInfo);
            msg.setBusinessCode(projectCode);
			msg.setMessageType(type);
            msg.setErrorNum(Long.valueOf(0));
            msg.setServerIp(siaConfig.getMqServerUrl());

			//保存至内存队列
            SIAInMemoryPersister persister = SIAInMemoryPersister.getInstance();
            flg = persister.offer(msg);

            return flg;
		}catch(Exception ex){
			CommonLog.error(logger,ex,"【SIA-ERROR】消息保存至文件报错");
			return flg;
		}
	
    }
	
}
