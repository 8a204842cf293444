/*
 * Stand-in for the Tuxedo file server, which can't be had here. It speaks the protocol of
 * com.dranevex.sia.filetransport (FileUploadToTuxedo, FileDownloadFromTuxedo) and stores and serves
 * real files in a directory. No dependencies; run it as:
 *
 *     java stubs/TuxedoFileServer.java <port> <directory>
 *
 * A request is 73 bytes (GBK): "00000073", a flag ("1" upload, "2" download), the file name, spaces
 * to 73; it is answered with the same 73 bytes. A package is a 17-byte header (8-digit length =
 * body + 9, 8-digit serial from 10000001, end flag "1" on the last) and its body; whoever receives a
 * package answers "00000016" and its serial. A file that isn't there is answered with a blank header.
 * An upload is stored under its name only once its last package has come; a package followed by
 * more bytes than its length declares is refused unanswered.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TuxedoFileServer {

    private static final Charset GBK = Charset.forName("GBK");
    private static final int PACKAGE_SIZE = 1024 * 1024;

    public static void main(String[] args) throws IOException {
        File directory = new File(args[1]);
        directory.mkdirs();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("TuxedoFileServer listening on port " + server.getLocalPort() + ", directory " + directory);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, directory)).start();
            }
        }
    }

    private static void serve(Socket socket, File directory) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] request = new byte[73];
            in.readFully(request);
            String text = new String(request, GBK);
            File file = new File(directory, text.substring(9).trim());
            out.write(request);
            if (text.charAt(8) == '1') {
                receive(in, out, file);
            } else {
                send(in, out, file);
            }
        } catch (EOFException e) {
            // the client went away
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void receive(DataInputStream in, OutputStream out, File file) throws IOException {
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream target = new FileOutputStream(part)) {
            byte[] header = new byte[17];
            do {
                in.readFully(header);
                byte[] body = new byte[Integer.parseInt(new String(header, 0, 8, GBK)) - 9];
                in.readFully(body);
                if (in.available() > 0) {
                    System.out.println("refused " + file.getName() + ": bytes beyond the declared length");
                    return;
                }
                target.write(body);
                if (header[16] == '1') {
                    target.close();
                    Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                out.write(("00000016" + new String(header, 8, 8, GBK)).getBytes(GBK));
            } while (header[16] != '1');
        }
    }

    private static void send(DataInputStream in, OutputStream out, File file) throws IOException {
        if (!file.isFile()) {
            out.write("                 ".getBytes(GBK));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int serial = 10000001;
        int offset = 0;
        boolean last;
        do {
            int size = Math.min(PACKAGE_SIZE, data.length - offset);
            last = offset + size == data.length;
            byte[] header = String.format("%08d%08d%s", size + 9, serial++, last ? "1" : "0").getBytes(GBK);
            byte[] pkg = new byte[17 + size];
            System.arraycopy(header, 0, pkg, 0, 17);
            System.arraycopy(data, offset, pkg, 17, size);
            out.write(pkg);
            offset += size;
            in.readFully(new byte[16]);
        } while (!last);
    }
}
