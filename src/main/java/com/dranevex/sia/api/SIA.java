/*
 * Static entry point for the library. It returns cached WebService client proxies and invokes
 * Hessian methods looked up in GlobalConstants maps, and publishes WebService endpoints from
 * CommonHandlerImpl configuration. Every message operation is forwarded to the single ISIA that
 * SIAFactory creates and reuses. File transfers are passed to the Tuxedo helpers, and RabbitMQ
 * channels from RmqConnectorPool are opened directly to count or purge the queue configured for a
 * business code. Lookups that find no configuration return null, false or 0, or only log, rather
 * than throwing.
 */
package com.dranevex.sia.api;

import com.dranevex.sia.api.impl.SIAFactory;
import com.dranevex.sia.database.CommonHandlerImpl;
import com.dranevex.sia.filetransport.FileDownloadFromTuxedo;
import com.dranevex.sia.filetransport.FileUploadToTuxedo;
import com.dranevex.sia.imp.rmq.connection.RmqConnectorPool;
import com.dranevex.sia.pojo.HessianConfig;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.pojo.WebServiceConfig;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.dranevex.sia.utils.GlobalConstants;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Endpoint;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.log4j.Logger;

public class SIA {
    
    private static Logger logger = Logger.getLogger(SIA.class);
    
    /**
     * 传入businessCode，查询是否有WebService客户端的缓存对象
     * 
     * @param businessCode
     * @return
     */
    public static Object call(String businessCode) {
        // Returns null when the code is absent, its entry is null, or the lookup throws; unlike
        // the overload below, no timeout policy is set here.
        try {
            WebServiceConfig config = null;
            if (GlobalConstants.clients.containsKey(businessCode)) {
                config = GlobalConstants.clients.get(businessCode);
            }
            if (config == null) {
                return null;
            }
            
            return config.getObj();
        } catch (Exception e) {
            CommonException.printStackTrace(e);
            return null;
        }
        
    }
    
    /**
     * 
     * 传入cxf动态代理的wsconfig，查询是否有WebService客户端的缓存对象，并设置超时时间
     * 
     * @param wsconfig
     * @return
     */
    public static Object call(WebServiceConfig wsconfig) {
        try {
            WebServiceConfig config = null;
            if (GlobalConstants.clients.containsKey(wsconfig.getBusinessCode())) {
                config = GlobalConstants.clients.get(wsconfig.getBusinessCode());
            }
            if (config == null) {
                return null;
            }
            // 默认超时时间为10分钟
            if (wsconfig.getConnectionTimeout() == null) {
                wsconfig.setConnectionTimeout(600L);
            }
            if (wsconfig.getReceiveTimeout() == null) {
                wsconfig.setReceiveTimeout(600L);
            }
            // The policy goes on the HTTP conduit of the cached proxy itself, which is the same
            // object returned below and the one the other call overload hands out for this code.
            Client proxy = ClientProxy.getClient(config.getObj());
            HTTPConduit conduit = (HTTPConduit) proxy.getConduit();
            HTTPClientPolicy policy = new HTTPClientPolicy();
            policy.setConnectionTimeout(1000 * wsconfig.getConnectionTimeout());
            policy.setReceiveTimeout(1000 * wsconfig.getReceiveTimeout());
            conduit.setClient(policy);
            
            return config.getObj();
        } catch (Exception e) {
            CommonException.printStackTrace(e);
            return null;
        }
        
    }
    
    /**
     * 传入hessianBusinessCode，查询Hessian配置并调用其远程方法
     * 
     * @param businessCode
     * @return
     */
    public static Object callHessian(String businessCode, Object... params) {
        // Returns null when the code has no HessianConfig, its Method is null, or invocation
        // throws; otherwise the Method is invoked reflectively with getClazz() as the target and
        // params as the arguments.
        try {
            HessianConfig config = null;
            if (GlobalConstants.hessianBusinessCode.containsKey(businessCode)) {
                config = GlobalConstants.hessianBusinessCode.get(businessCode);
            }
            if (config == null) {
                return null;
            }
            
            Method method = config.getMethod();
            if (method == null) {
                return null;
            }
            
            return method.invoke(config.getClazz(), params);
        } catch (Exception e) {
            CommonException.printStackTrace(e);
            return null;
        }
        
    }
    
    /**
     * 提供webservice发布
     * 
     * @param businessCode
     * @return false when the code is unknown or publishing fails
     */
    public static boolean publish(String businessCode) {
        // An unknown code gives a null config whose dereference is caught, so false is returned.
        // The implementation class is loaded by name and built through its no-argument
        // constructor; cxfUrl is used when non-empty, otherwise wsUrl.
        try {
            // 获取配置对象
            Map<String, WebServiceConfig> configMap = CommonHandlerImpl.getWebServiceConfigMap();
            WebServiceConfig config = configMap.get(businessCode);
            
            Class implementClazz = Class.forName(config.getImplementClass());
            if (StringUtils.isNotEmpty(config.getCxfUrl())) {
                Endpoint.publish(config.getCxfUrl(), implementClazz.newInstance());
            } else {
                Endpoint.publish(config.getWsUrl(), implementClazz.newInstance());
            }
            return true;
        } catch (Exception e) {
            CommonException.printStackTrace(e);
            return false;
        }
        
    }
    
    /**
     * 接受参数，获取单例的ISIA引用，只发送不接受
     * 
     * @param message
     * @return
     */
    public static boolean deliver(SIAMessage message) {
        // This method and the other message methods below all resolve the same cached ISIA, so a
        // new SIA_CLAZZ value only takes effect after SIAFactory.clear().
        return SIAFactory.getInstance().getSIA().deliver(message);
    }
    
    /**
     * 接受参数，获取单例的ISIA引用，然后请求该接口的发送方法
     * 
     * @param message
     * @return
     */
    public static boolean send(SIAMessage message) {
        return SIAFactory.getInstance().getSIA().send(message);
    }
    
    /**
     * 接受参数，获取单例的ISIA引用，然后请求该接口的接收方法
     * 
     * @param message
     * @return
     */
    @Deprecated
    public static String answer(SIAMessage message) {
        return SIAFactory.getInstance().getSIA().answer(message);
    }
    
    /**
     * 接受参数，获取单例的ISIA引用，然后请求该接口的开始发送方法
     * 
     * @param message
     * @return
     */
    public static String beginSend(SIAMessage message) {
        // With SIARabbitMqImpl this blocks until endSend answers on the reply queue or the message
        // timeout passes, and returns null on most failures.
        return SIAFactory.getInstance().getSIA().beginSend(message);
    }
    
    /**
     * 接受参数，获取单例的ISIA引用，然后请求该接口的中间发送方法
     * 
     * @param message
     * @return
     */
    public static boolean middleSend(SIAMessage message) {
        return SIAFactory.getInstance().getSIA().middleSend(message);
    }
    
    /**
     * 接受参数，获取单例的ISIA引用，然后请求该接口的结束发送方法
     * 
     * @param message
     * @return
     */
    public static boolean endSend(SIAMessage message) {
        return SIAFactory.getInstance().getSIA().endSend(message);
    }
    
    /**
     * 上传文件到Tuxedo
     * 
     * @param fileName
     * @return
     */
    public static String uploadFile(String fileName) {
        return FileUploadToTuxedo.uploadFile(fileName);
    }
    
    /***
     * 从Tuxedo 下载文件
     *
     * @return byte[]
     */
    public static byte[] downloadFile(String fileName) {
        return FileDownloadFromTuxedo.downloadFile(fileName);
    }
    
    /**
     * 从Map中获取配置信息 返回相应队列中的消息数，未找到配置或出错时返回0
     *
     */
    public static int getMessageCount(String businessCode) {
        // Stays 0 when the code has no configuration or both declarations fail; queueDeclare
        // creates the queue if absent and otherwise reports its count of ready messages.
        int cnt = 0;
        SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap()
                .get(businessCode);
        if (siaConfig == null) {
            CommonLog.error(logger, null, "【SIA-ERROR】未查询到projectCode为" + businessCode + "的配置信息。消息发送失败，请检查code是否正确 ");
        } else {
            Connection connection = RmqConnectorPool.getConnection(siaConfig.getMqServerUrl());
            // The first declaration is durable; declaring an existing queue with different
            // properties fails and RabbitMQ closes that channel, so the retry opens a new channel
            // and declares it non-durable.
            try {
                // 在消息队列不存时就创建队列
                Channel channel = connection.createChannel();
                cnt = channel
                        .queueDeclare(siaConfig.getMqQueueName(), true, false, false, null)
                        .getMessageCount();
                channel.close();
            } catch (IOException e) {
                try {
                    Channel channel = connection.createChannel();
                    cnt = channel
                            .queueDeclare(siaConfig.getMqQueueName(), false, false, false, null)
                            .getMessageCount();
                    channel.close();
                } catch (IOException e1) {
                    CommonLog.error(logger, e1);
                }
            }
        }
        return cnt;
    }
    
    /**
     * 清空MQ中的指定工程队列消息
     *
     */
    public static void queuePurge(String businessCode) {
        // A missing configuration or an IOException is only logged, so the caller cannot tell
        // whether the purge happened.
        SIABusinessConfig siaConfig = CommonHandlerImpl.getSiaConfigMap()
                .get(businessCode);
        if (siaConfig == null) {
            CommonLog.error(logger, null, "【SIA-ERROR】未查询到projectCode为" + businessCode + "的配置信息。消息发送失败，请检查code是否正确 ");
        } else {
            try {
                Connection connection = RmqConnectorPool.getConnection(siaConfig.getMqServerUrl());
                Channel channel = connection.createChannel();
                channel.queuePurge(siaConfig.getMqQueueName());
                channel.close();
            } catch (IOException e) {
                CommonLog.error(logger, e);
            }
        }
    }
    
    /**
     * 发送组消息。按groupCode获取配置，发送到多个工程 如果不存在groupCode就不进行消息发送
     *
     */
    public static void sendGroup(SIAMessage message) {
        // Each code listed for the group gets a new message holding only the original
        // messageInfoClob, so fields such as timeout are not carried over; each send result is
        // ignored, so one failing code does not stop the rest.
        List<String> codeList = GlobalConstants.siaMqSendGroupConfigMap
                .get(message.getGroupCode());
        if (codeList != null && codeList.size() != 0) {
            for (String code : codeList) {
                SIAMessage m = new SIAMessage();
                m.setBusinessCode(code);
                m.setMessageInfoClob(message.getMessageInfoClob());
                send(m);
            }
        } else {
            CommonLog.error(logger, null,
                    "【SIA-ERROR】未查询到GroupCode为" + message.getGroupCode() + "的配置信息。消息发送失败，请检查GroupCode是否正确 ");
        }
    }
}
