/*
 * Builds and caches Hessian client proxies per business code, with the configuration map in
 * GlobalConstants serving as the cache. checkClientExist returns the cached config, or loads the
 * config from CommonHandlerImpl, creates a proxy for its URL and finds the target method by name
 * on the configured interface; initHessianCallClient runs this for every listed code.
 */
package com.dranevex.sia.utils;

import com.caucho.hessian.client.HessianProxyFactory;
import com.dranevex.sia.database.CommonHandlerImpl;
import com.dranevex.sia.pojo.HessianConfig;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.log4j.Logger;

public class HessianTool {

    private static Logger logger = Logger.getLogger(HessianTool.class);

    /**
     * 判断客户端缓存是否存在
     */
    public static HessianConfig checkClientExist(String businessCode) {
        HessianConfig config = null;
        // The configuration map is also the cache: a code counts as cached once its proxy is set.
        if (GlobalConstants.hessianBusinessCode.containsKey(businessCode) && GlobalConstants.hessianBusinessCode.get(businessCode).getClazz() != null) {
            config = GlobalConstants.hessianBusinessCode.get(businessCode);
        } else {
            Map<String, HessianConfig> configMap = null;
            try {
                configMap = CommonHandlerImpl.getHessianConfigMap();
                config = configMap.get(businessCode);
                // The proxy is created from the URL alone; the interface class is only used to
                // find the Method. If several overloads share the name, the last one returned by
                // getMethods is kept; if none match, clazz stays null, so the next call loads
                // again.
                HessianProxyFactory factory = new HessianProxyFactory();
                Object proxy = factory.create(config.getHessianUrl());
                Class<?> clazz = Class.forName(config.getHessianPath());
                Method[] methods = clazz.getMethods();
                for(Method m : methods){
                    if(m.getName().equals(config.getHessianMethodname())){
                        config.setMethod(m);
                        config.setClazz(proxy);
                    }
                }
            }catch (Exception e){
                logger.info("【SIA】【ERROR】初始化Hessian调用CODE："+businessCode+"时出错，异常内容如下：");
                e.printStackTrace();
                logger.info("【SIA】【INFO】以上异常只影响CODE："+businessCode);
            }
        }
        return config;
    }
    /**
     * 初始化调用方客户端
     * @throws Exception
     */
    public static void initHessianCallClient() throws Exception{
        for (String sendCode : GlobalConstants.hessianBusinessCodeList) {
            checkClientExist(sendCode);
        }
    }
}
