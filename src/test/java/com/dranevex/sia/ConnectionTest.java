package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;
import static org.junit.Assert.*;

import com.dranevex.sia.api.SIA;
import com.dranevex.sia.imp.rmq.connection.RmqConnector;
import com.dranevex.sia.imp.rmq.connection.RmqConnectorPool;
import com.dranevex.sia.start.SIAInitalMain;
import com.mongodb.DBCollection;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 17: connections that recover, and a send that fails without message.offer. */
public class ConnectionTest {

    @BeforeClass
    public static void start() throws Exception {
        startMongo(MONGO_PORT);
        DBCollection config = sendAndReceive(MONGO_PORT, Receiver.class.getName());
        code(config, "4", "DOWN", "mqServerUrl", "nobroker.invalid", "mqQueueName", "down");
        SIAInitalMain.initToMain(PROJECT);
    }

    @Test
    public void hearBeatReopensAClosedConnection() throws Exception {
        RmqConnector connector = new RmqConnector("localhost");
        connector.getConnection().close();
        assertTrue(connector.hearBeat());
        assertTrue(connector.getConnection().isOpen());
    }

    @Test
    public void receiverAndSenderRecoverAfterThePoolIsClosed() throws Exception {
        RmqConnectorPool.closeConnectionPool();
        assertSendArrives();
    }

    @Test
    public void failedSendWithoutOfferReturnsFalse() {
        assertFalse(SIA.send(message("DOWN", "lost")));
    }
}
