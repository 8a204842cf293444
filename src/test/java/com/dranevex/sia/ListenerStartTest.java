/*
 * Starts SIA through SIAInitialListener in a web application from TestSupport, with the
 * configuration written to MongoDB before deploy, then checks that a send arrives.
 */
package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;

import com.dranevex.sia.start.SIAInitialListener;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/** The web start by listener, projectName a context parameter. */
public class ListenerStartTest {

    @Test
    public void listenerStartsSIA() throws Exception {
        startMongo(MONGO_PORT);
        sendAndReceive(MONGO_PORT, Receiver.class.getName());
        ServletContextHandler context = webApplication();
        // The listener is added before deploy, so it runs when the context starts.
        context.addEventListener(new SIAInitialListener());
        deploy(context);
        assertSendArrives();
    }
}
