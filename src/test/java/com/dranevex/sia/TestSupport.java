package com.dranevex.sia;

import static org.junit.Assert.*;

import com.dranevex.sia.api.SIA;
import com.dranevex.sia.pojo.SIAMessage;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared test setup: an in-memory MongoDB on the port that src/test/resources/parameter.properties
 * names, the configuration documents SIA reads, and a receiver that records what it gets.
 */
public class TestSupport {

    public static final int MONGO_PORT = 27117;
    public static final String PROJECT = "testProject";
    public static final String SWITCHES = "\"corePoolSize\":10,\"maximumPoolSize\":20,\"keepAliveTime\":60,\"workQueue\":10";

    public static final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

    public static void startMongo(int port) {
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
    }

    public static DBCollection collection(int port, String name) throws Exception {
        return new MongoClient("127.0.0.1", port).getDB("sia_db").getCollection(name);
    }

    /** The project document; extra switches are JSON members such as "\"chain.switch\":1". */
    public static void project(DBCollection c, String extraSwitches) {
        String switches = "{" + SWITCHES + (extraSwitches == null ? "" : "," + extraSwitches) + "}";
        c.insert(new BasicDBObject("siaType", "1").append("projectName", PROJECT).append("switchs", switches));
    }

    /** A business-code document with its type, code and further fields given as name, value pairs. */
    public static void code(DBCollection c, String type, String businessCode, String... fields) {
        BasicDBObject doc = new BasicDBObject("siaType", "2").append("projectName", PROJECT)
                .append("type", type).append("businessCode", businessCode);
        for (int i = 0; i < fields.length; i += 2) {
            doc.append(fields[i], fields[i + 1]);
        }
        c.insert(doc);
    }

    /**
     * The project with a type-4 code SEND and the type-2 code RECV that receives its queue through
     * the given class, or Spring bean with springFlag "2"; extra fields go to the RECV document.
     */
    public static DBCollection sendAndReceive(int port, String receiver, String... receiverFields) throws Exception {
        DBCollection c = collection(port, "sia_collection");
        project(c, null);
        String q = queue("send");
        code(c, "4", "SEND", "mqServerUrl", "localhost", "mqQueueName", q);
        String[] fields = {"mqServerUrl", "localhost", "mqQueueName", q, "siaClass", receiver, "siaMethod", "onMessage"};
        String[] all = Arrays.copyOf(fields, fields.length + receiverFields.length);
        System.arraycopy(receiverFields, 0, all, fields.length, receiverFields.length);
        code(c, "2", "RECV", all);
        return c;
    }

    /** A sent message reaches the receiver of RECV. */
    public static void assertSendArrives() throws Exception {
        assertTrue(SIA.send(message("SEND", "hello")));
        assertEquals("hello", next());
    }

    /** A web application whose context parameter projectName names the test project. */
    public static ServletContextHandler webApplication() {
        ServletContextHandler context = new ServletContextHandler();
        context.setInitParameter("projectName", PROJECT);
        return context;
    }

    /** Starts the web application in Jetty, as a servlet container would. */
    public static void deploy(ServletContextHandler context) throws Exception {
        Server server = new Server(0);
        server.setHandler(context);
        server.start();
    }

    /** A queue name of its own for each run, so that durable queues left in the broker don't interfere. */
    public static String queue(String name) {
        return "sia_test_" + name + "_" + UUID.randomUUID();
    }

    public static SIAMessage message(String businessCode, String text) {
        SIAMessage m = new SIAMessage();
        m.setBusinessCode(businessCode);
        m.setMessageInfoClob(text);
        return m;
    }

    public static Object next() throws InterruptedException {
        return received.poll(10, TimeUnit.SECONDS);
    }

    /** The receiver that type-2 codes name as their siaClass. */
    public static class Receiver {
        public void onMessage(String text) {
            received.add(text);
        }

        public void onMessage(SIAMessage message) {
            received.add(message);
        }
    }

    /** A receiver whose method throws for the text "bad" and records any other in its own queue. */
    public static class FailingReceiver {
        public static final AtomicInteger failures = new AtomicInteger();
        public static final BlockingQueue<String> handled = new LinkedBlockingQueue<String>();

        public void onMessage(String text) {
            if ("bad".equals(text)) {
                failures.incrementAndGet();
                throw new IllegalStateException("cannot handle " + text);
            }
            handled.add(text);
        }
    }
}
