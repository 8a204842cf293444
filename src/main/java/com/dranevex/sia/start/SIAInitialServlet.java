/*
 * Starts SIA from a servlet's init, passing the resolved project name and the servlet context to
 * SIAProcess.initProcessMain.
 */
package com.dranevex.sia.start;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import org.apache.commons.lang.StringUtils;

/**
 * @ClassName: SIAInitialServlet
 * @Description: (SIA启动入口，Servlet方式，web启动时调用)
 */
public class SIAInitialServlet extends HttpServlet {
    private static final long serialVersionUID = 8659061342981467598L;

    public void init(ServletConfig config) {
        ServletContext sc = config.getServletContext();
        String projectName = config.getInitParameter("projectName");
        // The servlet's own projectName wins; if it is null, empty or blank, the context-wide
        // parameter is used.
        if(StringUtils.isBlank(projectName)){
        	projectName = sc.getInitParameter("projectName");
        }
        SIAProcess.initProcessMain(projectName, sc);
    }
}
