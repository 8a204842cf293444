/*
 * Tests connection recovery against RabbitMQ on localhost, with the configuration in MongoDB.
 * start writes every record, turns on manual commit in the siaType 1 record and starts SIA once
 * for all tests. Several tests close the whole connection pool with
 * RmqConnectorPool.closeConnectionPool, so every test depends on clients and receivers reopening
 * connections themselves.
 */
package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;
import static org.junit.Assert.*;

import com.dranevex.sia.api.SIA;
import com.dranevex.sia.imp.rmq.SIARecClient;
import com.dranevex.sia.imp.rmq.connection.RmqConnector;
import com.dranevex.sia.imp.rmq.connection.RmqConnectorPool;
import com.dranevex.sia.start.SIAInitalMain;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Connections that recover, with manual commit, and a send that fails without message.offer. */
public class ConnectionTest {

    @BeforeClass
    public static void start() throws Exception {
        startMongo(MONGO_PORT);
        DBCollection config = sendAndReceive(MONGO_PORT, Receiver.class.getName());
        // DOWN points at a host under the reserved .invalid domain, which never resolves, so every
        // send to it fails.
        code(config, "4", "DOWN", "mqServerUrl", "nobroker.invalid", "mqQueueName", "down");
        // Replaces the switchs text of the siaType 1 record with SWITCHES plus
        // "auto.commit":false, so deliveries are acknowledged only on commit.
        config.update(new BasicDBObject("siaType", "1"),
                new BasicDBObject("$set", new BasicDBObject("switchs", "{" + SWITCHES + ",\"auto.commit\":false}")));
        // CLIENT reads the queue that CLIENT_SEND writes to, and FAIL_RECV calls
        // FailingReceiver.onMessage for what FAIL_SEND sends.
        String clientQueue = queue("client"), failQueue = queue("fail");
        code(config, "2", "CLIENT", "mqServerUrl", "localhost", "mqQueueName", clientQueue);
        code(config, "4", "CLIENT_SEND", "mqServerUrl", "localhost", "mqQueueName", clientQueue);
        code(config, "2", "FAIL_RECV", "mqServerUrl", "localhost", "mqQueueName", failQueue,
                "siaClass", FailingReceiver.class.getName(), "siaMethod", "onMessage");
        code(config, "4", "FAIL_SEND", "mqServerUrl", "localhost", "mqQueueName", failQueue);
        // SIA is started last, once every record above is in MongoDB.
        SIAInitalMain.initToMain(PROJECT);
    }

    /** The seventh reconnect in a row first waits ten seconds. */
    @Test
    public void hearBeatReopensAClosedConnectionAndPausesAfterRepeatedReconnects() throws Exception {
        // Each round closes the connection and expects hearBeat to reopen it. Only the seventh
        // round is timed, from just before its hearBeat to after the isOpen check.
        RmqConnector connector = new RmqConnector("localhost");
        long start = 0;
        for (int i = 0; i < 7; i++) {
            connector.getConnection().close();
            start = System.nanoTime();
            assertTrue(connector.hearBeat());
            assertTrue(connector.getConnection().isOpen());
        }
        assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(10));
    }

    /** A commit that meets a closed channel leaves the delivery to the broker, which delivers it again. */
    @Test
    public void commitOnAClosedChannelAcksNothingOnTheNewOne() throws Exception {
        SIARecClient client = new SIARecClient("CLIENT", 1000);
        for (String text : new String[] {"m1", "m2", "m3"}) {
            SIA.send(message("CLIENT_SEND", text));
        }
        // Trace: m1 is received and committed; m2 is received but still unacknowledged when the
        // pool closes, so the broker requeues it. The new client then gets m2 and then m3.
        assertEquals("m1", client.getNextMessage());
        client.commit();
        assertEquals("m2", client.getNextMessage());
        RmqConnectorPool.closeConnectionPool();
        client.commit();
        // The pool is closed a second time, after the commit, so any connection that commit
        // reopened is gone before other starts reading.
        RmqConnectorPool.closeConnectionPool();
        SIARecClient other = new SIARecClient("CLIENT", 1000);
        assertEquals("m2", other.getNextMessage());
        assertEquals("m3", other.getNextMessage());
    }

    /** A call that throws is committed: its message doesn't come again once the connection is reopened. */
    @Test
    public void failedCallIsCommitted() throws Exception {
        // At the end exactly one failed call is expected across the three sends. A failure that
        // was redelivered after the pool closed would raise that count.
        SIA.send(message("FAIL_SEND", "bad"));
        SIA.send(message("FAIL_SEND", "good"));
        assertEquals("good", FailingReceiver.handled.poll(10, TimeUnit.SECONDS));
        RmqConnectorPool.closeConnectionPool();
        SIA.send(message("FAIL_SEND", "again"));
        String next = FailingReceiver.handled.poll(10, TimeUnit.SECONDS);
        // "good" comes once more when the pool closed before its commit went out.
        if ("good".equals(next)) {
            next = FailingReceiver.handled.poll(10, TimeUnit.SECONDS);
        }
        assertEquals("again", next);
        assertEquals(1, FailingReceiver.failures.get());
    }

    @Test
    public void receiverAndSenderRecoverAfterThePoolIsClosed() throws Exception {
        // This passes only if both the sender and the receiver reconnect on their own after the
        // pool is closed.
        RmqConnectorPool.closeConnectionPool();
        assertSendArrives();
    }

    @Test
    public void failedSendWithoutOfferReturnsFalse() {
        // DOWN's host never resolves, so send has to report false rather than throw.
        assertFalse(SIA.send(message("DOWN", "lost")));
    }
}
