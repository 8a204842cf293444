/*
 * Tests the messaging API against RabbitMQ on localhost. start writes one MongoDB record per
 * business code, mostly pairing a type "4" code with a type "2" code on the same queue, adds RPC,
 * chain, group, client, count and purge codes, and then starts SIA once. Receivers put what they
 * get into the shared received queue, which each test clears first and reads with next().
 */
package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;
import static org.junit.Assert.*;

import com.dranevex.sia.api.SIA;
import com.dranevex.sia.chain.RMQConnectionFactory;
import com.dranevex.sia.exception.SiaDeliverRollBackException;
import com.dranevex.sia.exception.SiaTimeoutException;
import com.dranevex.sia.imp.rmq.SIARPCClient;
import com.dranevex.sia.imp.rmq.SIARecClient;
import com.dranevex.sia.imp.rmq.connection.MqHandler;
import com.dranevex.sia.imp.rmq.connection.RmqConnectorPool;
import com.dranevex.sia.pojo.Message;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.start.SIAInitalMain;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.rabbitmq.client.Channel;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RabbitMQ calls behind one start with chain.switch 1, worker threads and manual commit:
 * deliver, receive, request/reply, chain, group, queue depth and purge, plain-text send.
 */
public class MessagingTest {

    /**
     * Shared by start, receiver and the history checks in the tests.
     */
    private static DBCollection config;
    private static String textQueue, clientQueue, countQueue, purgeQueue;

    @BeforeClass
    public static void start() throws Exception {
        startMongo(MONGO_PORT);
        config = collection(MONGO_PORT, "sia_collection");
        // These switches apply to every receiver started by this one start: chain.switch 1, worker
        // threads, and manual commit.
        project(config, "\"chain.switch\":1,\"use.worker.threads\":1,\"auto.commit\":false");
        textQueue = queue("text");
        code(config, "4", "SEND", "mqServerUrl", "localhost", "mqQueueName", textQueue);
        receiver("RECV", textQueue, Receiver.class, "onMessage");

        String rollQueue = queue("roll");
        code(config, "4", "ROLL_SEND", "mqServerUrl", "localhost", "mqQueueName", rollQueue);
        receiver("ROLL_RECV", rollQueue, RollbackReceiver.class, "onMessage");
        String failQueue = queue("fail");
        code(config, "4", "FAIL_SEND", "mqServerUrl", "localhost", "mqQueueName", failQueue);
        receiver("FAIL_RECV", failQueue, FailingReceiver.class, "onMessage");

        // SIARPCServer consumes an existing queue: declared first, as the broker's administrator would.
        String rpcQueue = queue("rpc");
        // Declared non-durable, non-exclusive and auto-delete, so the broker removes it once its
        // last consumer leaves.
        RmqConnectorPool.getConnection("localhost").createChannel().queueDeclare(rpcQueue, false, false, true, null);
        code(config, "1", "RPC_SERVER", "mqServerUrl", "localhost", "mqQueueName", rpcQueue,
                "siaClass", Echo.class.getName(), "siaMethod", "answer");
        code(config, "8", "RPC", "mqServerUrl", "localhost", "mqQueueName", rpcQueue);

        // Both hops use ChainReceiver, so a "hop:" message on CHAIN1 moves on to CHAIN2 and is
        // answered there.
        for (String hop : new String[] {"CHAIN1", "CHAIN2"}) {
            String q = queue(hop);
            code(config, "4", hop, "mqServerUrl", "localhost", "mqQueueName", q);
            receiver(hop + "_RECV", q, ChainReceiver.class, "onMessage");
        }
        // NOBODY has no receiving record, so a chain started there never gets an answer.
        code(config, "4", "NOBODY", "mqServerUrl", "localhost", "mqQueueName", queue("nobody"));

        String g1 = queue("g1"), g2 = queue("g2");
        receiver("G1_RECV", g1, Receiver.class, "onMessage");
        receiver("G2_RECV", g2, Receiver.class, "onMessage");
        // The type "9" record lists G1 and G2 in businessGroupInfo. Their queues have receivers,
        // but G1 and G2 have no records of their own.
        code(config, "9", "GROUP_CODES", "groupCode", "GROUP", "businessGroupInfo",
                "[{businessCode:'G1',mqQueueName:'" + g1 + "',mqServerUrl:'localhost'},"
                + "{businessCode:'G2',mqQueueName:'" + g2 + "',mqServerUrl:'localhost'}]");

        clientQueue = queue("client");
        code(config, "2", "CLIENT", "mqServerUrl", "localhost", "mqQueueName", clientQueue);
        code(config, "4", "CLIENT_SEND", "mqServerUrl", "localhost", "mqQueueName", clientQueue);
        countQueue = queue("count");
        code(config, "4", "COUNT", "mqServerUrl", "localhost", "mqQueueName", countQueue);
        purgeQueue = queue("purge");
        code(config, "4", "PURGE", "mqServerUrl", "localhost", "mqQueueName", purgeQueue);

        SIAInitalMain.initToMain(PROJECT);
    }

    /**
     * Writes a type "2" record that calls method on clazz for each message on queue.
     */
    private static void receiver(String code, String queue, Class<?> clazz, String method) {
        code(config, "2", code, "mqServerUrl", "localhost", "mqQueueName", queue,
                "siaClass", clazz.getName(), "siaMethod", method);
    }

    @Before
    public void clear() {
        // received is static and shared by all tests; clearing it stops a late message from an
        // earlier test being read here.
        received.clear();
    }

    @Test
    public void deliverSendsWithoutHistory() throws Exception {
        // deliver leaves no siaType "3" record for its text, and an unknown code makes it return
        // false.
        assertTrue(SIA.deliver(message("SEND", "delivered")));
        assertEquals("delivered", next());
        assertNull(config.findOne(new BasicDBObject("siaType", "3").append("messageInfo", "delivered")));
        assertFalse(SIA.deliver(message("UNKNOWN", "x")));
    }

    @Test
    public void serializedMessageReachesSIAMessageMethodWithHistory() throws Exception {
        SIAMessage m = message("SEND", "obj");
        // With messageType "object" the receiver gets the SIAMessage itself, and the receive
        // history stores pojoParam as the JSON {"id":7}.
        m.setMessageType("object");
        m.setPojoParam(Collections.singletonMap("id", 7));
        assertTrue(SIA.send(m));
        Object got = next();
        assertTrue(got instanceof SIAMessage);
        assertEquals("obj", ((SIAMessage) got).getMessageInfoClob());
        DBObject history = collection(MONGO_PORT, "mq_receive_history").findOne(new BasicDBObject("businessCode", "RECV"));
        assertEquals("{\"id\":7}", history.get("messageInfo"));
    }

    @Test
    public void rollbackInWorkerThreadRedelivers() throws Exception {
        // RollbackReceiver throws on its first call, so the message is redelivered. The second
        // call records it, which makes calls equal 2.
        assertTrue(SIA.send(message("ROLL_SEND", "twice")));
        assertEquals("twice", next());
        assertEquals(2, RollbackReceiver.calls.get());
    }

    /** Failed calls are committed, so more of them than the prefetch of 1000 don't stop the receiver. */
    @Test(timeout = 60000)
    public void failedCallsInWorkerThreadsAreCommitted() throws Exception {
        // 1,000 failing messages match the prefetch. If any were left unacknowledged, the broker
        // would hold back "good", the 1,001st.
        for (int i = 0; i < 1000; i++) {
            SIA.deliver(message("FAIL_SEND", "bad"));
        }
        SIA.deliver(message("FAIL_SEND", "good"));
        assertEquals("good", FailingReceiver.handled.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void recClientWaitsCommitsAndRollsBack() throws Exception {
        // Trace: nothing waiting gives null. c1 arrives; after rollback c1 comes again; after
        // commit the queue is empty and null returns.
        SIARecClient client = new SIARecClient("CLIENT", 1000);
        assertNull(client.getNextMessage());
        SIA.send(message("CLIENT_SEND", "c1"));
        assertEquals("c1", client.getNextMessage());
        client.rollback();
        assertEquals("c1", client.getNextMessage());
        client.commit();
        assertNull(client.getNextMessage());
    }

    @Test
    public void answerReturnsWhatTheServerMethodReturns() throws Exception {
        SIAMessage m = message("RPC", "ping");
        m.setTimeout(5);
        assertEquals("pong:ping", SIA.answer(m));
        // An unknown code gives null from answer, not an exception.
        assertNull(new SIARPCClient("NO_SUCH_CODE", 1).answer("ping"));
    }

    @Test
    public void beginSendGetsTheEndSendReplyAlsoAfterAMiddleHop() {
        // CHAIN2 answers "x" directly. CHAIN1 strips "hop:" from "hop:y" and passes "y" on with
        // middleSend, and CHAIN2's endSend reply still reaches this beginSend.
        assertEquals("reply:x", SIA.beginSend(chain("CHAIN2", "x", 5)));
        assertEquals("reply:y", SIA.beginSend(chain("CHAIN1", "hop:y", 5)));
    }

    @Test(expected = SiaTimeoutException.class)
    public void beginSendWithoutReplyTimesOut() {
        // With a timeout of 1 and no receiver, beginSend has to throw SiaTimeoutException.
        SIA.beginSend(chain("NOBODY", "x", 1));
    }

    @Test
    public void channelPoolOfAnUnreachableHostGivesNull() {
        // initQueue for a host that never resolves leaves nothing to pop, so pop gives null.
        RMQConnectionFactory.getInstances().initQueue("nobroker.invalid");
        assertNull(RMQConnectionFactory.getInstances().pop("nobroker.invalid"));
    }

    @Test
    public void groupSendReachesEveryCodeOfTheGroup() throws Exception {
        // The business code is null, so the targets come from the group code alone. The two next()
        // calls take the copies for G1 and G2, and an unknown group sends nothing within 500 ms.
        SIAMessage m = message(null, "to all");
        m.setGroupCode("GROUP");
        SIA.sendGroup(m);
        assertEquals("to all", next());
        assertEquals("to all", next());
        m.setGroupCode("NO_GROUP");
        SIA.sendGroup(m);
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void messageCountShowsQueueDepth() throws Exception {
        // Checked relative to the depth before sending; awaitCount polls because the depth can lag
        // the sends.
        int before = SIA.getMessageCount("COUNT");
        SIA.send(message("COUNT", "1"));
        SIA.send(message("COUNT", "2"));
        assertEquals(before + 2, awaitCount("COUNT", before + 2));
    }

    @Test
    public void queuePurgeEmptiesTheQueue() throws Exception {
        SIA.getMessageCount("PURGE");
        SIA.send(message("PURGE", "1"));
        // Waits until the message shows in the depth, so the purge has something to remove.
        awaitCount("PURGE", 1);
        SIA.queuePurge("PURGE");
        assertEquals(0, SIA.getMessageCount("PURGE"));
    }

    /** More calls than a connection has channels. */
    @Test
    public void messageCountAndPurgeCloseTheirChannels() {
        // 2,200 calls in all; if either call left its channel open, the connection would run out
        // of channels before the loop ends.
        for (int i = 0; i < 1100; i++) {
            SIA.queuePurge("PURGE");
            assertEquals(0, SIA.getMessageCount("PURGE"));
        }
    }

    @Test
    public void mqHandlerSendsPlainText() throws Exception {
        // A raw channel from the pool; MqHandler writes the text to textQueue, where RECV's
        // Receiver picks it up.
        Channel channel = RmqConnectorPool.getConnection("localhost").createChannel();
        Message m = new Message();
        m.setMqQueueName(textQueue);
        m.setMessageInfo("plain");
        assertTrue(MqHandler.sendMessageToMq(channel, m));
        assertEquals("plain", next());
    }

    /**
     * Counts up to 51 times, 100 ms apart, about 5 s in all. It returns the last count whether or
     * not it matched and leaves the assertion to the caller.
     */
    private static int awaitCount(String code, int expected) throws InterruptedException {
        int count = SIA.getMessageCount(code);
        for (int i = 0; i < 50 && count != expected; i++) {
            Thread.sleep(100);
            count = SIA.getMessageCount(code);
        }
        return count;
    }

    private static SIAMessage chain(String code, String text, int timeout) {
        SIAMessage m = message(code, text);
        m.setTimeout(timeout);
        return m;
    }

    /**
     * The RPC server method; answer expects "pong:" followed by the request.
     */
    public static class Echo {
        public String answer(String request) {
            return "pong:" + request;
        }
    }

    public static class RollbackReceiver {
        static final AtomicInteger calls = new AtomicInteger();

        public void onMessage(String text) {
            // Only the first call in the whole class throws, because calls is static and never
            // reset; later sends to ROLL_SEND would not roll back.
            if (calls.incrementAndGet() == 1) {
                throw new SiaDeliverRollBackException("first call rolls back");
            }
            received.add(text);
        }
    }

    /** Passes "hop:" messages on to CHAIN2 with middleSend; answers any other with endSend. */
    public static class ChainReceiver {
        public void onMessage(SIAMessage m) {
            String text = m.getMessageInfoClob();
            if (text.startsWith("hop:")) {
                // The same message object is changed in place, so middleSend carries its other
                // fields, timeout included, on to CHAIN2; substring(4) drops "hop:".
                m.setBusinessCode("CHAIN2");
                m.setMessageInfoClob(text.substring(4));
                SIA.middleSend(m);
            } else {
                m.setMessageInfoClob("reply:" + text);
                SIA.endSend(m);
            }
        }
    }
}
