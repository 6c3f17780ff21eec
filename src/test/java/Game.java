/*
 * Boots the game once inside a headless MicroEmulator and wires it to two loopback listeners. The
 * first listener carries the game's line protocol over its single accepted connection, and the
 * second is left for tests to accept HTTP on. A daemon reader thread queues every line the game
 * writes into sent, which received polls, while serverSends writes lines back to the game. Key and
 * pointer input goes through callSerially on the display thread, and waitFor polls a condition for
 * up to 5 s. Every test calls start first; after the first launch it only resets the shared
 * AppContext state, so all tests share one running game.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Starts the game once in MicroEmulator against a loopback server the tests play. */
final class Game {
    /**
     * Both listeners bind only to this address.
     */
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Its port replaces 5001 in the jad; start never accepts on it, tests do.
     */
    static ServerSocket http;
    static final LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<>();
    private static OutputStream out;

    static synchronized void start() throws Exception {
        if (out != null) {
            reset();
            return;
        }
        ServerSocket server = new ServerSocket(0, 5, LOOPBACK);
        // Port 0 lets the system pick a free port; the backlog is 5.
        http = new ServerSocket(0, 5, LOOPBACK);
        File jad = File.createTempFile("game", ".jad");
        String settings = new String(Files.readAllBytes(Paths.get("src/main/jad/game.jad")), StandardCharsets.UTF_8)
                .replace("127.0.0.1:5000", "127.0.0.1:" + server.getLocalPort())
                .replace("127.0.0.1:5001", "127.0.0.1:" + http.getLocalPort());
        try (FileOutputStream f = new FileOutputStream(jad)) {
            f.write(settings.getBytes(StandardCharsets.UTF_8));
        }
        // The arguments ask for in-memory record storage and the system class loader, read
        // properties from the rewritten jad, and name AppContext as the class to run.
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "AppContext"});
        // If the game never dials in, accept throws after 20 s instead of hanging the suite.
        server.setSoTimeout(20000);
        Socket client = server.accept();
        out = client.getOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        // Daemon, so it never keeps the JVM alive; it ends quietly when the stream closes or
        // fails.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) sent.add(line);
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // start returns only once the game has reached MenuState.
        waitFor(() -> AppContext.screen instanceof MenuState);
    }

    /** back to the world screen with nothing open */
    static void reset() {
        // Lets queued messages from the previous test act first, so they cannot change screens
        // after the clearing below.
        waitFor(() -> AppContext.messages.isEmpty());
        if (!(AppContext.screen instanceof MenuState)) AppContext.screen = new MenuState();
        AppContext.autoFight = false;
        AppContext.screenManager.screens.removeAllElements();
        AppContext.screenManager.activeWidget = null;
        AppContext.screenManager.pendingMenu = null;
        AppContext.groupItems.removeAllElements();
        AppContext.setScreen(AppContext.canvas);
        waitFor(() -> shown() == AppContext.canvas);
        // Cleared last, so lines sent while resetting do not reach the next test's received.
        sent.clear();
    }

    static void serverSends(String line) throws Exception {
        // The appended newline makes each call deliver exactly one line, and flush pushes it out
        // at once.
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** the next line the game sent the server */
    static String received() throws Exception {
        // A null from the 5 s poll means a timeout and fails the test.
        String line = sent.poll(5, TimeUnit.SECONDS);
        assertTrue("the game sent nothing", line != null);
        return line;
    }

    static void key(int code) throws Exception {
        serially(() -> {
            AppContext.canvas.keyPressed(code);
            AppContext.canvas.keyReleased(code);
        });
        // The 200 ms pause gives the game's loop time to act on the key before the test checks
        // state.
        Thread.sleep(200);
    }

    static void tap(int x, int y) throws Exception {
        serially(() -> {
            AppContext.canvas.pointerPressed(x, y);
            AppContext.canvas.pointerReleased(x, y);
        });
        Thread.sleep(200);
    }

    /** runs on the display's event thread between paints, as the device delivers keys and taps */
    static void serially(Runnable input) throws Exception {
        // A one-element array lets the lambda hand its throwable back to this thread.
        Throwable[] thrown = new Throwable[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(AppContext.midlet).callSerially(() -> {
            try {
                input.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        // Fails if the event thread has not run the input within 5 s.
        assertTrue("the input was not handled", done.await(5, TimeUnit.SECONDS));
        // Rethrows on the test thread, so a failure inside the event thread fails the test.
        if (thrown[0] instanceof Exception) throw (Exception) thrown[0];
        if (thrown[0] != null) throw (Error) thrown[0];
    }

    static javax.microedition.lcdui.Displayable shown() {
        return javax.microedition.lcdui.Display.getDisplay(AppContext.midlet).getCurrent();
    }

    /** the command listener of the screen shown */
    static javax.microedition.lcdui.CommandListener listener() throws Exception {
        // Displayable has no public getter for its listener, so the private field named listener
        // is read by reflection.
        java.lang.reflect.Field listener = javax.microedition.lcdui.Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        return (javax.microedition.lcdui.CommandListener) listener.get(shown());
    }

    /** works the command of that label on the screen shown, as its key would */
    static void command(String label) throws Exception {
        javax.microedition.lcdui.Displayable d = shown();
        // getCommands is not public either; it returns a Vector of Command.
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector) commands.invoke(d)) {
            if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) {
                // The first matching label wins, and the listener runs on the test thread, not
                // through callSerially.
                listener().commandAction((javax.microedition.lcdui.Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** the colour at x, y once the screen has painted itself on a fresh canvas-sized image */
    static int paintedPixel(MenuScreen screen, int x, int y) {
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(AppContext.screenWidth, AppContext.screenHeight);
        screen.paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so callers compare plain RGB values such as 0xffe080.
        return pixel[0] & 0xffffff;
    }

    static Object top() {
        java.util.Vector s = AppContext.screenManager.screens;
        // Returns null when the stack is empty.
        return s.isEmpty() ? null : s.lastElement();
    }

    static void waitFor(BooleanSupplier done) {
        // The deadline is 5 s with 50 ms polls; a condition that is already true returns at once.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
