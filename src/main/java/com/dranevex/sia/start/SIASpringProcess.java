package com.dranevex.sia.start;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * @ClassName: SIASpringProcess
 * @Description: (SIA spring 方式 处理类)
 */
public class SIASpringProcess {

    /**
     * @param @param  obj
     * @param @param  beanName
     * @param @param  sc
     */
    public static Object initContext(Object obj, String beanName, ServletContext sc) {
        // Needs a Spring root context registered in sc; otherwise ac is null.
        ApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(sc);
        // The incoming obj is ignored; callers must use the return value.
        return ac.getBean(beanName);
    }
}
