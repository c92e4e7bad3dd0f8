// Stand-in for a Wi-Fi receipt or label printer (a device, not rebuilt here): it listens on a
// loopback TCP port and appends every byte that it receives to a file.
// Start: java stubs/StandInPrinter.java PORT FILE
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInPrinter {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
             OutputStream file = new FileOutputStream(args[1], true)) {
            System.out.println("printer listening on 127.0.0.1:" + port + ", writing to " + args[1]);
            while (true) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        file.write(buffer, 0, n);
                        file.flush();
                    }
                }
            }
        }
    }
}
