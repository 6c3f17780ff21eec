/*
 * Stand-in for the game server (the real one is not part of this project). It accepts the game
 * client on a loopback port, prints every line the client sends, and sends the client lines from
 * a script file and from standard input. It also answers the photo upload over HTTP, both direct
 * and as the network-A proxy (reading X-Online-Host), and prints what it received.
 *
 * Run: java stubs/GameServer.java SCRIPT [GAME_PORT=5000] [HTTP_PORT=5001]
 * Script lines: "=> LINE" is sent on connect; "PREFIX => LINE" is sent when a client line starts
 * with PREFIX; lines starting with '#' are comments. In the script and on standard input, \\uXXXX
 * stands for that character (for example \\u001d, the title mark).
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GameServer {
    static final List<String[]> rules = new ArrayList<>();
    static final List<OutputStream> clients = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            int arrow = line.indexOf("=> ");
            if (line.startsWith("#") || arrow < 0) continue;
            rules.add(new String[]{unescape(line.substring(0, arrow).trim()), unescape(line.substring(arrow + 3))});
        }
        int gamePort = args.length > 1 ? Integer.parseInt(args[1]) : 5000;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 5001;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket http = new ServerSocket(httpPort, 5, loopback);
        thread(() -> { while (true) upload(http.accept()); });
        ServerSocket game = new ServerSocket(gamePort, 5, loopback);
        System.out.println("game server on " + gamePort + ", photo upload on " + httpPort);
        thread(() -> { while (true) { Socket s = game.accept(); thread(() -> client(s)); } });
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            synchronized (clients) {
                for (OutputStream out : clients) write(out, unescape(line));
            }
        }
        Thread.currentThread().join();
    }

    interface Job { void run() throws Exception; }

    static void thread(Job job) {
        new Thread(() -> {
            try { job.run(); } catch (Exception e) { System.out.println("stopped: " + e); }
        }).start();
    }

    static void client(Socket s) throws Exception {
        OutputStream out = s.getOutputStream();
        synchronized (clients) { clients.add(out); }
        System.out.println("client connected");
        for (String[] rule : rules) if (rule[0].isEmpty()) write(out, rule[1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("client: " + escape(line));
            for (String[] rule : rules) {
                if (!rule[0].isEmpty() && line.startsWith(rule[0])) write(out, rule[1]);
            }
        }
        synchronized (clients) { clients.remove(out); }
        System.out.println("client left");
    }

    static void write(OutputStream out, String line) {
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            System.out.println("not sent: " + e);
        }
    }

    /** reads one HTTP POST, prints the photo's name and size, answers 200 */
    static void upload(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        String request = readLine(in), host = null;
        int length = 0;
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            String name = h.substring(0, h.indexOf(':')).trim().toLowerCase();
            String value = h.substring(h.indexOf(':') + 1).trim();
            if (name.equals("content-length")) length = Integer.parseInt(value);
            if (name.equals("x-online-host")) host = "proxy for " + value;
            if (name.equals("host") && host == null) host = value;
        }
        byte[] body = new byte[length];
        in.readFully(body);
        int nameStart = 0, nameEnd = 0;
        for (int i = 0; i < body.length; i++) {
            if (body[i] == 26 && nameStart == 0) nameStart = i + 1;
            if (body[i] == 0 && nameStart > 0) { nameEnd = i; break; }
        }
        String name = new String(body, nameStart, Math.max(0, nameEnd - nameStart), StandardCharsets.UTF_8);
        int size = nameEnd + 3 <= body.length ? (body[nameEnd + 1] & 255) + ((body[nameEnd + 2] & 255) << 8) : 0;
        System.out.println("upload " + request + " (" + host + "): name " + name + ", " + size + " bytes of photo, "
                + length + " bytes in all");
        OutputStream out = s.getOutputStream();
        out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        s.close();
    }

    static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString("ISO-8859-1");
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c < 32 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.toString();
    }
}
