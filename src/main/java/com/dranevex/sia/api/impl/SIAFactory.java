/*
 * Lazy singleton that builds one ISIA by reflection and caches it. getSIA instantiates the class
 * named by GlobalConstants.SIA_CLAZZ when that is not blank, otherwise the clazz field, and
 * returns that same instance until clear() drops it.
 */
package com.dranevex.sia.api.impl;

import com.dranevex.sia.api.ISIA;
import com.dranevex.sia.utils.GlobalConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 单例工厂，通过反射创建对应的实现类的接口引用
 *
 */
public class SIAFactory {
    
    private static Logger logger = Logger.getLogger(SIAFactory.class);
    
    /**
     * Default implementation; setClazz only matters for the next creation after clear(), and a
     * non-blank SIA_CLAZZ overrides it.
     */
    private String clazz = "com.dranevex.sia.api.impl.SIARabbitMqImpl";
    
    private ISIA sia = null;
    
    private static SIAFactory sf = null;
    
    private SIAFactory() {
    
    }
    
    public static SIAFactory getInstance() {
        if (sf == null) {
            sf = new SIAFactory();
        }
        return sf;
    }
    
    public ISIA getSIA() {
        if (sia == null) {
            try {
                if (StringUtils.isNotBlank(GlobalConstants.SIA_CLAZZ)) {
                    clazz = GlobalConstants.SIA_CLAZZ;
                }
                // The class needs an accessible no-argument constructor; on failure sia stays
                // null, so the next call tries again after the IllegalStateException.
                sia = (ISIA) Class.forName(clazz).newInstance();
            } catch (InstantiationException e) {
                logger.error("【SIA-ERROR】创建SIA具体实现类失败。【" + e.getMessage() + "】");
                throw new IllegalStateException("【SIA-ERROR】创建SIA具体实现类失败：" + clazz, e);
            } catch (IllegalAccessException e) {
                logger.error("【SIA-ERROR】创建SIA具体实现类失败。【" + e.getMessage() + "】");
                throw new IllegalStateException("【SIA-ERROR】创建SIA具体实现类失败：" + clazz, e);
            } catch (ClassNotFoundException e) {
                logger.error("【SIA-ERROR】创建SIA具体实现类失败。【" + e.getMessage() + "】");
                throw new IllegalStateException("【SIA-ERROR】创建SIA具体实现类失败：" + clazz, e);
            }
            
        }
        return sia;
    }
    
    public void setClazz(String clazz) {
        this.clazz = clazz;
    }
    
    public void clear() {
        sia = null;
    }
}
