/*
 * Deploys SIAInitialServlet in Jetty with its own projectName init parameter set to the test
 * project, while the context parameter names a project that has no configuration. The send only
 * arrives if the servlet's value was used. Init order 1 makes Jetty load the servlet, and so start
 * SIA, during deploy rather than on the first request.
 */
package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;

import com.dranevex.sia.start.SIAInitialServlet;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/** The web start by servlet, whose own projectName init parameter wins over the context's. */
public class ServletStartTest {

    @Test
    public void servletStartsSIAWithItsInitParameter() throws Exception {
        startMongo(MONGO_PORT);
        sendAndReceive(MONGO_PORT, Receiver.class.getName());
        ServletContextHandler context = webApplication();
        context.setInitParameter("projectName", "notThisProject");
        ServletHolder servlet = new ServletHolder(SIAInitialServlet.class);
        servlet.setInitParameter("projectName", PROJECT);
        servlet.setInitOrder(1);
        context.addServlet(servlet, "/sia");
        deploy(context);
        assertSendArrives();
    }
}
