/*
 * Starts SIA once from the main program with the SEND and RECV configuration, then checks the
 * results of a send in several ways. One test checks delivery and the siaType "3" history records.
 * Another checks thread-pool status and the printed configuration. Others check that a
 * configuration load is retried and how CommonTool.threadSleep handles an interrupt. All tests
 * share the one configuration collection held in config.
 */
package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;
import static org.junit.Assert.*;

import com.dranevex.sia.api.SIA;
import com.dranevex.sia.database.CommonHandlerImpl;
import com.dranevex.sia.database.CommonMongodbHandlerImpl;
import com.dranevex.sia.start.SIAInitalMain;
import com.dranevex.sia.threadpool.ThreadPool;
import com.dranevex.sia.utils.CommonTool;
import com.dranevex.sia.utils.ConfInfoUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main-program start, a send that a receiver of its queue gets, records and status. */
public class StartAndSendTest {

    private static DBCollection config;

    @BeforeClass
    public static void start() throws Exception {
        startMongo(MONGO_PORT);
        config = sendAndReceive(MONGO_PORT, Receiver.class.getName());
        SIAInitalMain.initToMain(PROJECT);
    }

    @Test
    public void sentMessageReachesReceiverAndHistory() throws Exception {
        assertSendArrives();
        // History records are siaType "3" documents in the same collection as the configuration.
        DBObject history = config.findOne(new BasicDBObject("siaType", "3").append("messageInfo", "hello"));
        assertEquals("SEND", history.get("businessCode"));
    }

    @Test
    public void sendHistoryInsertWritesARecord() throws Exception {
        CommonMongodbHandlerImpl handler = new CommonMongodbHandlerImpl();
        assertTrue(handler.insertSIASendedMessageHis(config, message("SEND", "recorded")));
        DBObject history = config.findOne(new BasicDBObject("messageInfo", "recorded"));
        assertEquals("3", history.get("siaType"));
        // A null message is refused with false rather than an exception.
        assertFalse(handler.insertSIASendedMessageHis(config, null));
    }

    @Test
    public void statusShowsTheReceiverThreadAndTheConfiguration() throws Exception {
        assertTrue(ThreadPool.getThreadStatus().containsKey("sia_rmq_RECV"));
        // After start only one pooled thread is active, the RECV receiver; reStartThread then
        // brings the count to 2 within 200 ms.
        assertEquals(1, ThreadPool.getActiveCount());
        assertTrue(ThreadPool.getThreadPoolStatus().contains("activeCount:1"));
        ThreadPool.reStartThread();
        Thread.sleep(200);
        assertEquals(2, ThreadPool.getActiveCount());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer to capture what outPutConfInfo prints. The
        // finally block restores it even if printing throws, so later output is not lost.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ConfInfoUtil.outPutConfInfo();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("Code: SEND, IP: localhost"));
    }

    /** A load that fails on a document is tried again by the next call. */
    @Test
    public void configurationLoadIsTriedAgainAfterAFailure() {
        // A createTime that is not a date makes this document's load fail, so LATER is missing
        // from the first lookup.
        code(config, "1", "LATER", "mqServerUrl", "localhost", "mqQueueName", "later", "createTime", "not a date");
        assertNull(CommonHandlerImpl.getSiaMqSyncConfigMap().get("LATER"));
        config.update(new BasicDBObject("businessCode", "LATER"),
                new BasicDBObject("$set", new BasicDBObject("createTime", new Date())));
        // Once createTime is a real Date the next lookup loads LATER, which shows the earlier
        // failure was not cached.
        assertNotNull(CommonHandlerImpl.getSiaMqSyncConfigMap().get("LATER"));
    }

    @Test
    public void interruptedSleepKeepsTheInterrupt() {
        Thread.currentThread().interrupt();
        // With the interrupt flag set, the sleep returns at once instead of after 10 seconds.
        CommonTool.threadSleep(10000);
        // Thread.interrupted also clears the flag, so it doesn't carry over to later tests run on
        // this thread.
        assertTrue(Thread.interrupted());
    }
}
