/*
 * Checks that SIAFactory picks which ISIA implementation serves the static SIA API. One test names
 * RecordingSIA in the project's sia.clazz switch, starts SIA and sees a send arrive in the shared
 * received queue. The other sets GlobalConstants.SIA_CLAZZ to a class that does not exist, clears
 * the factory and expects an IllegalStateException.
 */
package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;
import static org.junit.Assert.*;

import com.dranevex.sia.api.ISIA;
import com.dranevex.sia.api.SIA;
import com.dranevex.sia.api.impl.SIAFactory;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.start.SIAInitalMain;
import com.dranevex.sia.utils.GlobalConstants;

import org.junit.Test;

/** The sia.clazz switch makes SIAFactory hand the API's calls to another ISIA implementation. */
public class SIAFactoryTest {

    @Test
    public void siaClazzSwitchChoosesTheImplementation() throws Exception {
        startMongo(MONGO_PORT);
        project(collection(MONGO_PORT, "sia_collection"), "\"sia.clazz\":\"" + RecordingSIA.class.getName() + "\"");
        SIAInitalMain.initToMain(PROJECT);
        assertTrue(SIA.send(message("ANY", "via factory")));
        assertEquals("via factory", ((SIAMessage) next()).getMessageInfoClob());
    }

    /** The switch names a class that isn't there: every call says so, rather than failing on a null. */
    @Test(expected = IllegalStateException.class)
    public void missingImplementationIsReported() {
        GlobalConstants.SIA_CLAZZ = "com.dranevex.sia.NoSuchSIA";
        // Clearing the factory before the send makes the send go by the changed SIA_CLAZZ value.
        SIAFactory.getInstance().clear();
        SIA.send(message("ANY", "nowhere"));
    }

    /**
     * Only send records anything; the other operations return null or false.
     */
    public static class RecordingSIA implements ISIA {
        public boolean send(SIAMessage message) {
            // LinkedBlockingQueue is unbounded, so add returns true and SIA.send in the first test
            // reports true.
            return received.add(message);
        }

        public String answer(SIAMessage message) {
            return null;
        }

        public String beginSend(SIAMessage message) {
            return null;
        }

        public boolean middleSend(SIAMessage message) {
            return false;
        }

        public boolean endSend(SIAMessage message) {
            return false;
        }

        public boolean deliver(SIAMessage message) {
            return false;
        }
    }
}
