/*
 * Sets up configuration in an in-memory MongoDB with the switch message.offer "1" and three type-4
 * send codes, DOWN, UP and BULK, plus a type-2 code, UP_RECV, that receives UP's queue, then
 * starts SIA once for the whole class. The tests call H2MqSendImpl.sendMessageFromFileToMq
 * directly as a resend round and read what is left in SIAInMemoryPersister. Every test shares that
 * one store and the received queue, so each test polls out what it leaves behind before finishing.
 */
package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;
import static org.junit.Assert.*;

import com.dranevex.sia.api.SIA;
import com.dranevex.sia.database.FileHandlerImpl;
import com.dranevex.sia.imp.rmq.H2MqSendImpl;
import com.dranevex.sia.pojo.Message;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.start.SIAInitalMain;
import com.dranevex.sia.store.SIAInMemoryPersister;
import com.mongodb.DBCollection;

import org.junit.BeforeClass;
import org.junit.Test;

/** With message.offer "1" failed sends are kept in memory and sent again by a resend round. */
public class ResendTest {

    @BeforeClass
    public static void start() throws Exception {
        startMongo(MONGO_PORT);
        DBCollection config = collection(MONGO_PORT, "sia_collection");
        project(config, "\"message.offer\":\"1\"");
        // The reserved .invalid domain never resolves, so every send for DOWN fails and its
        // message is kept rather than lost.
        code(config, "4", "DOWN", "mqServerUrl", "nobroker.invalid", "mqQueueName", queue("down"));
        String up = queue("up");
        code(config, "4", "UP", "mqServerUrl", "localhost", "mqQueueName", up);
        code(config, "4", "BULK", "mqServerUrl", "localhost", "mqQueueName", queue("bulk"));
        // UP_RECV listens on the same queue name as UP, so anything sent for UP reaches
        // Receiver.onMessage and lands in the shared received queue.
        code(config, "2", "UP_RECV", "mqServerUrl", "localhost", "mqQueueName", up,
                "siaClass", Receiver.class.getName(), "siaMethod", "onMessage");
        SIAInitalMain.initToMain(PROJECT);
        // The sia_rmq_asynsend thread runs its first round on the empty store, then sleeps a minute.
        Thread.sleep(500);
    }

    @Test
    public void failedSendIsKeptAndStaysKeptWhileTheBrokerIsDown() {
        // Even with no reachable broker the send reports true, because with message.offer "1" the
        // failure is absorbed by keeping the message.
        assertTrue(SIA.send(message("DOWN", "kept")));
        // The round still reports true here, yet the DOWN message comes back out of the store
        // below, which shows a failed resend puts it back.
        assertTrue(new H2MqSendImpl().sendMessageFromFileToMq());
        SIAMessage kept = SIAInMemoryPersister.getInstance().poll();
        assertEquals("kept", kept.getMessageInfoClob());
        assertEquals("nobroker.invalid", kept.getServerIp());
        // Exactly one message was kept, so a second poll finds the store empty.
        assertNull(SIAInMemoryPersister.getInstance().poll());
    }

    @Test
    public void queuedMessageIsSentByAResendRound() throws Exception {
        Message m = new Message();
        m.setProjectCode("UP");
        m.setMessageInfo("later");
        // The message goes straight into the store, without a send attempt, so only the resend
        // round can deliver it.
        assertTrue(new FileHandlerImpl().insertMqSendMessage(m));
        assertFalse(new H2MqSendImpl().sendMessageFromFileToMq());
        // The round reported false, yet the message reached UP_RECV and was taken from the store,
        // as the following null poll confirms.
        assertEquals("later", ((SIAMessage) next()).getMessageInfoClob());
        assertNull(SIAInMemoryPersister.getInstance().poll());
    }

    /** A round of more messages than a connection has channels; a message that can't be sent ends a round. */
    @Test(timeout = 30000)
    public void roundClosesEachChannelAndEndsAtAMessageThatCantBeSent() throws Exception {
        Message m = new Message();
        m.setProjectCode("BULK");
        m.setMessageInfo("bulk");
        // 2100 copies of the same message fill the store before one round; the test's timeout
        // fails it if the round hangs.
        for (int i = 0; i < 2100; i++) {
            new FileHandlerImpl().insertMqSendMessage(m);
        }
        assertFalse(new H2MqSendImpl().sendMessageFromFileToMq());
        assertNull(SIAInMemoryPersister.getInstance().poll());

        SIAMessage unsendable = message("BULK", "not serializable");
        // A plain Object cannot be serialized, so this object-type message fails however often it
        // is sent.
        unsendable.setMessageType("object");
        unsendable.setPojoParam(new Object());
        assertTrue(SIA.send(unsendable));
        assertFalse(new H2MqSendImpl().sendMessageFromFileToMq());
        // The failed message is back in the store with an error count of 1 after this one round.
        assertEquals(Long.valueOf(1), SIAInMemoryPersister.getInstance().poll().getErrorNum());
    }
}
