/*
 * Starts SIA as a servlet context listener: on startup it reads the context init parameter
 * projectName and passes it, with the servlet context, to SIAProcess.initProcessMain; shutdown
 * does nothing.
 */
package com.dranevex.sia.start;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * @ClassName: SIAInitialListener
 * @Description: (SIA启动入口，监听器方式，web启动时调用)
 */
public class SIAInitialListener  implements ServletContextListener {
    /**
     * 程序初始化方法，监听器实现方式。
     *
     * @param sce
     */
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext sc = sce.getServletContext();
        SIAProcess.initProcessMain(sc.getInitParameter("projectName"), sc);
    }

    public void contextDestroyed(ServletContextEvent sce) {
    }

}
