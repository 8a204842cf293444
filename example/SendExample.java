import com.dranevex.sia.api.SIA;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.start.SIAInitalMain;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SIA's example: starts SIA for the project "example" of config.json, sends two messages with the
 * type-4 code EXAMPLE_SEND and prints what the receiver of the type-2 code EXAMPLE_RECEIVE gets.
 */
public class SendExample {

    private static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    /** The receiver that EXAMPLE_RECEIVE names as its siaClass. */
    public static class Printer {
        public void onMessage(String text) {
            System.out.println("received: " + text);
            received.add(text);
        }
    }

    public static void main(String[] args) throws Exception {
        SIAInitalMain.initToMain("example");
        for (String text : new String[] {"first message", "second message"}) {
            SIAMessage message = new SIAMessage();
            message.setBusinessCode("EXAMPLE_SEND");
            message.setMessageInfoClob(text);
            System.out.println("sent: " + text + " (" + SIA.send(message) + ")");
        }
        for (int i = 0; i < 2; i++) {
            if (received.poll(10, TimeUnit.SECONDS) == null) {
                System.out.println("nothing more received");
                System.exit(1);
            }
        }
        System.out.println("messages left in the queue: " + SIA.getMessageCount("EXAMPLE_SEND"));
        System.exit(0);
    }
}
