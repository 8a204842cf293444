/*
 * Creates and caches Apache CXF JAX-WS clients per business code in GlobalConstants.clients and
 * invokes their configured operation. checkClientExist returns the cached entry or builds one from
 * CommonHandlerImpl's config map; invokeMethodFromWsToObject calls it first, so a client is
 * created on first use unless initWebServiceCallClient has already built all listed codes.
 */
package com.dranevex.sia.utils;

import com.dranevex.sia.database.CommonHandlerImpl;
import com.dranevex.sia.pojo.WebServiceConfig;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.log4j.Logger;

public class WebServiceTool {
    private static Logger logger = Logger.getLogger(WebServiceTool.class);

    /**
     * 判断客户端缓存是否存在，不存在初始化
     */
    public static WebServiceConfig checkClientExist(String businessCode) {
        WebServiceConfig config = null;
        if (GlobalConstants.clients.containsKey(businessCode)) {
            config = GlobalConstants.clients.get(businessCode);
        } else {
            Map<String, WebServiceConfig> configMap = null;
            try {
                configMap = CommonHandlerImpl.getWebServiceConfigMap();
                config = configMap.get(businessCode);
                String wsUrl = config.getOsbUrl();
                // The OSB address takes precedence; wsUrl is used only when osbUrl is blank or
                // holds the literal text "null", e.g. osbUrl "null" with a set wsUrl makes the
                // proxy target wsUrl.
                if (StringUtils.isBlank(wsUrl) || StringUtils.equals("null", wsUrl)) {
                    wsUrl = config.getWsUrl();
                    JaxWsProxyFactoryBean factoryBean = new JaxWsProxyFactoryBean();
                    factoryBean.setServiceClass(Class.forName(config.getInterfaceClass()));
                    factoryBean.setAddress(wsUrl);
                    config.setObj(factoryBean.create());
                } else {
                    JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
                    factory.setServiceClass(Class.forName(config.getInterfaceClass()));
                    factory.setAddress(wsUrl);
                    config.setObj(factory.create());
                }
                // The dynamic CXF Client behind the typed proxy is kept so calls can be made by
                // operation name; the entry is cached only after this succeeds, so a failed build
                // is tried again on the next call.
                config.setClient(ClientProxy.getClient(config.getObj()));
                GlobalConstants.clients.put(businessCode, config);
            } catch (Exception e) {
                logger.info("【SIA】【ERROR】初始化WebService调用CODE：" + businessCode + "时出错，异常内容如下：", e);
                logger.info("【SIA】【INFO】以上异常只影响CODE：" + businessCode);
                // A code without a working client gives null, never a half-built config.
                config = null;
            }
        }
        return config;
    }

    /**
     * 提供具体的请求接口，供后续调用
     */
    public static Object invokeMethodFromWsToObject(String projectCode, Object... params) throws Exception {
        WebServiceConfig config = checkClientExist(projectCode);
        if (config == null) {
            throw new IllegalArgumentException("【SIA】【ERROR】WebService调用CODE：" + projectCode + "没有可用的客户端");
        }
        Client client = config.getClient();
        // Dispatches by the configured operation name with the caller's arguments; only the first
        // returned element is passed back, and a null result array gives null.
        Object[] res = client.invoke(config.getMethodName(), params);
        if (res != null) {
            return res[0];
        }
        return res;
    }

    /**
     * 初始化调用方客户端
     *
     * @throws Exception
     */
    public static void initWebServiceCallClient() throws Exception {
        for (String sendCode : GlobalConstants.webserviceBusinessCodeList) {
            // The returned config is ignored, and the log line below is written whether or not the
            // client was built.
            checkClientExist(sendCode);
            logger.info("【SIA】【INFO】读取SIA同步接收的CODE是" + sendCode);
        }
    }

}
