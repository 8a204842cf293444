/*
 * Starts a Jetty server with a Hessian adder service and reserves a free port for a CXF web
 * service. It writes configuration codes for them and starts SIA. Type 5 publishes GreeterImpl at
 * wsUrl, type 6 is a client of Greeter at the same URL, and type 7 (ADD1, ADD2) calls the adder
 * over Hessian. The tests call these through SIA.call, WebServiceTool and SIA.callHessian, and
 * check how unknown codes are handled.
 */
package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;
import static org.junit.Assert.*;

import com.caucho.hessian.server.HessianServlet;
import com.dranevex.sia.api.SIA;
import com.dranevex.sia.pojo.WebServiceConfig;
import com.dranevex.sia.start.SIAInitalMain;
import com.dranevex.sia.utils.WebServiceTool;
import com.mongodb.DBCollection;

import java.net.ServerSocket;

import javax.jws.WebService;

import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/** A web service published at start and called by code, and Hessian calls. */
public class WebServiceTest {

    @BeforeClass
    public static void start() throws Exception {
        startMongo(MONGO_PORT);
        Server hessian = new Server(0);
        ServletContextHandler handler = new ServletContextHandler();
        ServletHolder adder = new ServletHolder(new AdderServlet());
        // HessianServlet exposes the interface named by its home-api init parameter.
        adder.setInitParameter("home-api", Adder.class.getName());
        handler.addServlet(adder, "/adder");
        hessian.setHandler(handler);
        hessian.start();
        // Server(0) binds an ephemeral port, so the real port is read from the connector after
        // start.
        String hessianUrl = "http://localhost:" + ((ServerConnector) hessian.getConnectors()[0]).getLocalPort() + "/adder";

        int wsPort;
        // A port is found by binding a ServerSocket to port 0; the try block closes it again so
        // the published service can take the port.
        try (ServerSocket free = new ServerSocket(0)) {
            wsPort = free.getLocalPort();
        }
        String wsUrl = "http://localhost:" + wsPort + "/greeter";
        DBCollection config = collection(MONGO_PORT, "sia_collection");
        project(config, null);
        code(config, "5", "WS_SERVICE", "siaClass", GreeterImpl.class.getName(), "cxfUrl", wsUrl);
        // The client code uses the same URL that WS_SERVICE publishes, so its calls reach
        // GreeterImpl.
        code(config, "6", "WS", "interfaceClass", Greeter.class.getName(), "wsUrl", wsUrl, "siaMethod", "greet");
        for (String code : new String[] {"ADD1", "ADD2"}) {
            code(config, "7", code, "hessianUrl", hessianUrl, "siaClass", Adder.class.getName(), "siaMethod", "add");
        }
        SIAInitalMain.initToMain(PROJECT);
    }

    @Test
    public void publishedServiceIsCalledThroughItsClientCode() {
        assertEquals("hello bob", ((Greeter) SIA.call("WS")).greet("bob"));
        // An unknown code gives null from call and false from publish rather than an exception.
        assertNull(SIA.call("UNKNOWN"));
        assertFalse(SIA.publish("UNKNOWN"));
    }

    @Test
    public void callWithConfigSetsTimeouts() {
        WebServiceConfig wsconfig = new WebServiceConfig();
        wsconfig.setBusinessCode("WS");
        // The receive timeout is given in seconds: 5 becomes 5000 ms on the HTTP conduit.
        wsconfig.setReceiveTimeout(5L);
        Greeter greeter = (Greeter) SIA.call(wsconfig);
        assertEquals("hello ann", greeter.greet("ann"));
        HTTPConduit conduit = (HTTPConduit) ClientProxy.getClient(greeter).getConduit();
        assertEquals(5000, conduit.getClient().getReceiveTimeout());
        // No connection timeout was set in the config, and the conduit's connection timeout is
        // then 600000 ms, ten minutes.
        assertEquals(600000, conduit.getClient().getConnectionTimeout());
    }

    @Test
    public void operationIsInvokedByCode() throws Exception {
        assertEquals("hello bob", WebServiceTool.invokeMethodFromWsToObject("WS", "bob"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void operationOfACodeWithoutClientIsRefused() throws Exception {
        // A code with no configured client is refused with IllegalArgumentException.
        WebServiceTool.invokeMethodFromWsToObject("UNKNOWN", "bob");
    }

    @Test
    public void everyHessianCodeIsCalled() {
        // Each code is called with its own arguments, 2+3 and 20+30, so each result shows that
        // this code's call went through.
        assertEquals(5, SIA.callHessian("ADD1", 2, 3));
        assertEquals(50, SIA.callHessian("ADD2", 20, 30));
    }

    @WebService
    public interface Greeter {
        String greet(String name);
    }

    /**
     * The endpoint interface is named by its binary name, with $ for the nested type.
     */
    @WebService(endpointInterface = "com.dranevex.sia.WebServiceTest$Greeter")
    public static class GreeterImpl implements Greeter {
        public String greet(String name) {
            return "hello " + name;
        }
    }

    public interface Adder {
        int add(int a, int b);
    }

    /**
     * The servlet implements Adder itself, so HessianServlet answers calls on its own instance.
     */
    public static class AdderServlet extends HessianServlet implements Adder {
        public int add(int a, int b) {
            return a + b;
        }
    }
}
