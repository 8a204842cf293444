/*
 * Tests file upload and download. start runs stubs/TuxedoFileServer.java as its own Java process,
 * reads the port it listens on from its first line of output, writes that port into the project's
 * configuration and starts SIA. roundTrip writes a file into target/upload, uploads it, compares
 * the copy in the server's directory and downloads it again. Some tests listen on
 * GlobalConstants.SOCKETSERVERPORT themselves and play the server's side, which changes that
 * shared static field for the length of the call.
 */
package com.dranevex.sia;

import static com.dranevex.sia.TestSupport.*;
import static org.junit.Assert.*;

import com.dranevex.sia.api.SIA;
import com.dranevex.sia.start.SIAInitalMain;
import com.dranevex.sia.utils.GlobalConstants;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Upload and download through the Tuxedo file-server stand-in in stubs/. */
public class FileTransferTest {

    /**
     * The result uploadFile gives for a finished transfer, checked in roundTrip.
     */
    private static final String DONE = "\u6587\u4ef6\u4f20\u8f93\u5b8c\u6210";
    private static final File UPLOADS = new File("target/upload");
    private static File SERVED;
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        SERVED = Files.createTempDirectory("tuxedo").toFile();
        // Port argument 0 lets the server pick a free port; the test learns which port from the
        // output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TuxedoFileServer.java",
                "0", SERVED.getPath()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Keeps the digits after "port ". If the line does not match, replaceAll returns the whole
        // line unchanged, and that becomes the port value.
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
        // 1,048,576 + 1,040,000 = 2,088,576 bytes. The first package is a full MiB, and the second
        // carries the remaining 1,040,000 bytes.
        byte[] data = new byte[1024 * 1024 + 1040000];
        new Random(1).nextBytes(data);
        roundTrip("large.bin", data);
    }

    /** The last package of these is a whole MiB, and it still carries the end flag. */
    @Test(timeout = 30000)
    public void filesOfWholeMebibytesEndWithTheirLastPackage() throws Exception {
        // 1 MiB and 2 MiB end exactly on a package boundary, so neither file has a short final
        // package.
        roundTrip("one.bin", new byte[1024 * 1024]);
        roundTrip("two.bin", new byte[2 * 1024 * 1024]);
    }

    @Test(timeout = 60000)
    public void concurrentTransfersKeepTheirOwnConnections() throws Exception {
        // Eight parallel transfers of 300,000 to 300,007 bytes, each with its own seed. Bytes
        // crossing from one connection into another transfer would show up as a mismatch.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Object>> transfers = new ArrayList<Future<Object>>();
        for (int i = 0; i < 8; i++) {
            byte[] data = new byte[300000 + i];
            new Random(i).nextBytes(data);
            String name = "concurrent" + i + ".bin";
            transfers.add(pool.submit(() -> {
                roundTrip(name, data);
                return null;
            }));
        }
        for (Future<Object> transfer : transfers) {
            // get rethrows any transfer's failure, wrapped in ExecutionException.
            transfer.get();
        }
    }

    /** A server that acknowledges another serial, or answers too short, gets nothing more and the connection closed. */
    @Test(timeout = 30000)
    public void uploadStopsWhenTheServerAnswersAnotherSerialOrTooShort() throws Exception {
        // 1 MiB + 100 bytes, so the upload needs a second package, and the answer to the first
        // package decides whether it is sent.
        Files.write(new File(UPLOADS, "answered.bin").toPath(), new byte[1024 * 1024 + 100]);
        // The first answer is 16 characters long and uploadFile must return ""; the second is 7
        // characters long. In both conversations the read of -1 checks that the client sends
        // nothing more.
        assertEquals("", answerFirstPackage("0000001699999999").get());
        answerFirstPackage("0000001");
    }

    @Test(timeout = 30000)
    public void headerInTwoPiecesIsReadWhole() throws Exception {
        // The reply goes out in two writes 200 ms apart, so a client that treats one read as the
        // whole header would get it cut short. The download must still be the five bytes of
        // "hello", and the client's 16-byte answer is read before closing.
        Future<byte[]> download = inPlaceOfTheServer(() -> SIA.downloadFile("split.bin"), (socket, in) -> {
            socket.getOutputStream().write("00000014".getBytes("GBK"));
            Thread.sleep(200);
            socket.getOutputStream().write("100000011hello".getBytes("GBK"));
            in.readFully(new byte[16]);
        });
        assertArrayEquals("hello".getBytes("GBK"), download.get());
    }

    @Test(timeout = 30000)
    public void missingFileComesBackEmptyAndANameOutsideTheUploadDirectoryIsRefused() {
        // A missing file gives an empty array, not null. A name that climbs out of target/upload
        // with ".." gives an empty string.
        assertEquals(0, SIA.downloadFile("missing.bin").length);
        assertEquals("", SIA.uploadFile("../x"));
    }

    /** Takes the place of the server for one upload of answered.bin, answers its first package and closes its side. */
    private static Future<String> answerFirstPackage(String answer) throws Exception {
        return inPlaceOfTheServer(() -> SIA.uploadFile("answered.bin"), (socket, in) -> {
            // Reads exactly 17 + 1,048,576 bytes, the first package the client sends after the
            // request.
            in.readFully(new byte[17 + 1024 * 1024]);
            socket.getOutputStream().write(answer.getBytes("GBK"));
            // Closing only the output side keeps input open, so the read below returns -1 only
            // once the client closes without sending anything more.
            socket.shutdownOutput();
            assertEquals(-1, in.read());
        });
    }

    interface Conversation {
        void after(Socket socket, DataInputStream in) throws Exception;
    }

    /** Runs a transfer against a server of the test's own, which echoes the request and then holds the conversation. */
    private static <T> Future<T> inPlaceOfTheServer(Callable<T> transfer, Conversation conversation) throws Exception {
        // The configured port is saved here and restored in finally, because other tests use the
        // same static field.
        String port = GlobalConstants.SOCKETSERVERPORT;
        // Port 0 gives a free loopback port with a backlog of 1. The transfer is submitted only
        // after the field points here, so it connects to this socket.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            GlobalConstants.SOCKETSERVERPORT = String.valueOf(server.getLocalPort());
            Future<T> result = Executors.newSingleThreadExecutor().submit(transfer);
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The 73-byte request is read whole and echoed unchanged as the first answer.
                byte[] request = new byte[73];
                in.readFully(request);
                socket.getOutputStream().write(request);
                conversation.after(socket, in);
            }
            // Returned after the socket has closed; the caller's get waits for the transfer's own
            // result.
            return result;
        } finally {
            GlobalConstants.SOCKETSERVERPORT = port;
        }
    }

    private static void roundTrip(String name, byte[] data) throws Exception {
        // Three checks in order: the upload result, the copy the server stored in SERVED, and the
        // downloaded bytes against the original.
        Files.write(new File(UPLOADS, name).toPath(), data);
        assertEquals(DONE, SIA.uploadFile(name));
        assertArrayEquals(data, Files.readAllBytes(new File(SERVED, name).toPath()));
        assertArrayEquals(data, SIA.downloadFile(name));
    }
}
