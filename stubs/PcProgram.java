/*
 * Stand-in for the PC program that the app drives over TCP port 5100: a plain loopback server,
 * not the real program. One line per connection:
 *   "chkconmbapp" -> "ok:<id>:<name>" (with --old, the outdated reply "ok:<id>")
 *   "chkconmbapc" -> the version number
 *   anything else (the "me:..." mouse and keyboard commands) is printed, one per line.
 * Usage: java stubs/PcProgram.java [--port 5100] [--id 7] [--name "Stand-in PC"] [--version 2.0] [--old]
 * An id with a '-' in it (e.g. 7-1) marks a paid PC.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PcProgram {
    public static void main(String[] args) throws IOException {
        int port = 5100;
        String id = "7", name = "Stand-in PC", version = "2.0";
        boolean old = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--id": id = args[++i]; break;
                case "--name": name = args[++i]; break;
                case "--version": version = args[++i]; break;
                case "--old": old = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            System.out.println("PC stand-in listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    String line = in.readLine();
                    if (line == null)
                        continue;
                    if (line.equals("chkconmbapp"))
                        out.println(old ? "ok:" + id : "ok:" + id + ":" + name);
                    else if (line.equals("chkconmbapc"))
                        out.println(version);
                    else
                        System.out.println(line);
                } catch (IOException e) {
                    System.err.println("connection failed: " + e);
                }
            }
        }
    }
}
