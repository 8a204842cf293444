package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;

import com.dranevex.sia.start.SIAInitalMain;

import org.junit.Test;

/** The MongoDB host given to initToMain is used instead of parameter.properties' mongodb.host. */
public class MongoHostStartTest {

    @Test
    public void givenMongoHostHoldsTheConfiguration() throws Exception {
        int port = MONGO_PORT + 1;
        startMongo(port);
        sendAndReceive(port, Receiver.class.getName());
        SIAInitalMain.initToMain(PROJECT, "127.0.0.1:" + port);
        assertSendArrives();
    }
}
