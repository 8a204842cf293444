package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;
import static org.junit.Assert.*;

import com.dranevex.sia.api.SIA;
import com.dranevex.sia.start.SIAInitalMain;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 7: the main-program start, then a send that a receiver of the same queue gets. */
public class StartAndSendTest {

    private static DBCollection config;

    @BeforeClass
    public static void start() throws Exception {
        startMongo(MONGO_PORT);
        config = collection(MONGO_PORT, "sia_collection");
        String queue = queue("send");
        project(config, null);
        code(config, "4", "SEND", "mqServerUrl", "localhost", "mqQueueName", queue);
        code(config, "2", "RECV", "mqServerUrl", "localhost", "mqQueueName", queue,
                "siaClass", Receiver.class.getName(), "siaMethod", "onMessage");
        SIAInitalMain.initToMain(PROJECT);
    }

    @Test
    public void sentMessageReachesReceiverAndHistory() throws Exception {
        assertTrue(SIA.send(message("SEND", "hello")));
        assertEquals("hello", next());
        DBObject history = config.findOne(new BasicDBObject("siaType", "3"));
        assertEquals("SEND", history.get("businessCode"));
        assertEquals("hello", history.get("messageInfo"));
    }
}
