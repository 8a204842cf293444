/*
 * Runs example/run.sh with bash and checks that it exits with 0 and prints both "received:" lines
 * of SendExample.
 */
package com.dranevex.sia;

import static org.junit.Assert.*;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** The README's command runs the example against the MongoDB stand-in. */
public class ExampleTest {

    @Test(timeout = 300000)
    public void exampleReceivesBothMessages() throws Exception {
        Process run = new ProcessBuilder("bash", "example/run.sh").redirectErrorStream(true).start();
        String output = IOUtils.toString(run.getInputStream(), "UTF-8");
        // The output is read to its end before waitFor, so the child process cannot block on a
        // full pipe. The output is also the assertion's message.
        assertEquals(output, 0, run.waitFor());
        assertTrue(output.contains("received: first message"));
        assertTrue(output.contains("received: second message"));
    }
}
