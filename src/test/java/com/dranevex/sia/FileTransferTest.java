package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;
import static org.junit.Assert.*;

import com.dranevex.sia.api.SIA;
import com.dranevex.sia.start.SIAInitalMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 23 and 24: upload and download through the Tuxedo file-server stand-in in stubs/. */
public class FileTransferTest {

    private static final String DONE = "\u6587\u4ef6\u4f20\u8f93\u5b8c\u6210";
    private static final File UPLOADS = new File("target/upload");
    private static final File SERVED = new File("target/tuxedo");
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TuxedoFileServer.java",
                "0", SERVED.getPath()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        String port = line.replaceAll(".*port (\\d+).*", "$1");
        startMongo(MONGO_PORT);
        project(collection(MONGO_PORT, "sia_collection"),
                "\"filetransport.ip\":\"localhost\",\"filetransport.port\":\"" + port + "\"");
        SIAInitalMain.initToMain(PROJECT);
        UPLOADS.mkdirs();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @Test(timeout = 30000)
    public void smallFileComesBackByteForByte() throws Exception {
        roundTrip("small.txt", "hello tuxedo".getBytes("UTF-8"));
    }

    /** Two packages, the last of them between 1,000,000 and 1,048,584 bytes long with its header. */
    @Test(timeout = 30000)
    public void fileOfSeveralPackagesComesBackByteForByte() throws Exception {
        byte[] data = new byte[1024 * 1024 + 1040000];
        new Random(1).nextBytes(data);
        roundTrip("large.bin", data);
    }

    @Test(timeout = 30000)
    public void missingFileComesBackEmptyAndANameOutsideTheUploadDirectoryIsRefused() {
        assertEquals(0, SIA.downloadFile("missing.bin").length);
        assertEquals("", SIA.uploadFile("../x"));
    }

    private static void roundTrip(String name, byte[] data) throws Exception {
        Files.write(new File(UPLOADS, name).toPath(), data);
        assertEquals(DONE, SIA.uploadFile(name));
        assertArrayEquals(data, Files.readAllBytes(new File(SERVED, name).toPath()));
        assertArrayEquals(data, SIA.downloadFile(name));
    }
}
