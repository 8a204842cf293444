/*
 * Registers Receiver as the bean receiverBean in a Spring GenericWebApplicationContext. It then
 * deploys that context through ContextLoaderListener, followed by SIAInitialListener, and checks
 * that a send reaches the bean named by RECV.
 */
package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;

import com.dranevex.sia.start.SIAInitialListener;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.GenericWebApplicationContext;

/** A receiver that is a bean of the web application's Spring root context (springFlag "2"). */
public class SpringStartTest {

    @Test
    public void springBeanReceives() throws Exception {
        startMongo(MONGO_PORT);
        sendAndReceive(MONGO_PORT, "receiverBean", "springFlag", "2");
        GenericWebApplicationContext spring = new GenericWebApplicationContext();
        spring.registerBean("receiverBean", Receiver.class);
        ServletContextHandler context = webApplication();
        // Servlet containers call context listeners in the order they were added, so the Spring
        // root context is ready before SIAInitialListener starts SIA and looks up receiverBean.
        context.addEventListener(new ContextLoaderListener(spring));
        context.addEventListener(new SIAInitialListener());
        deploy(context);
        assertSendArrives();
    }
}
