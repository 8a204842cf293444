/*
 * Starts SIA with a project document only. One thread registers 2000 threads with ThreadPool while
 * the test thread keeps reading getThreadStatus. After registration ends, the status must list all
 * 2000, so reading during registration neither throws nor loses any entry.
 */
package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;
import static org.junit.Assert.*;

import com.dranevex.sia.start.SIAInitalMain;
import com.dranevex.sia.threadpool.ThreadPool;

import org.junit.Test;

/** In a start of its own, the thread status is read while threads are being registered. */
public class ThreadPoolStatusTest {

    @Test(timeout = 30000)
    public void statusIsReadWhileThreadsAreRegistered() throws Exception {
        startMongo(MONGO_PORT);
        project(collection(MONGO_PORT, "sia_collection"), null);
        SIAInitalMain.initToMain(PROJECT);
        Thread registering = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                // Each thread has its own name and an empty body, so every one of the 2000 counts
                // as a separate entry.
                ThreadPool.execute(new Thread(() -> { }, "sia_test_" + i));
            }
        });
        registering.start();
        while (registering.isAlive()) {
            ThreadPool.getThreadStatus();
        }
        assertEquals(2000, ThreadPool.getThreadStatus().size());
    }
}
