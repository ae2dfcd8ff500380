// Stands in for the film-cutting machine that the cut screens drive over Wi-Fi (a TCP port) or Bluetooth
// (a pair of streams): it answers GETVER; and GETVF;, takes THCF/THCV/THCT, checks each framed cut file
// (length and HPGL), counts its strokes and keeps it.
package phonecut.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CuttingMachine {
    static final String VERSION = "2.3.1";
    private static final Pattern HEADER = Pattern.compile("DSZ:(\\d{1,9});");
    private static final Pattern HPGL = Pattern.compile("IN|SP\\d+|P[UD](-?\\d+[, ]-?\\d+([, ]-?\\d+[, ]-?\\d+)*)?");

    private final int port;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger filesCut = new AtomicInteger(), testCuts = new AtomicInteger();
    private volatile String lastFile, lastCommand, force = "300", speed = "50";
    private volatile int strokes;
    private ServerSocket server;

    public CuttingMachine(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    open(s.getInputStream(), s.getOutputStream(), s);
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }, "machine-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        dropLinks();
    }

    /** Runs one session over the given streams (the Bluetooth link under test). */
    public void serve(InputStream fromApp, OutputStream toApp) {
        open(fromApp, toApp, null);
    }

    /** Closes every link, as when the machine is switched off. */
    public void dropLinks() {
        for (Session s : sessions) {
            s.drop();
        }
    }

    public String getLastFile() { return lastFile; }
    public int getStrokes() { return strokes; }
    public int getFilesCut() { return filesCut.get(); }
    public int getTestCuts() { return testCuts.get(); }
    public String getForce() { return force; }
    public String getSpeed() { return speed; }
    public String getLastCommand() { return lastCommand; }

    public static void main(String[] args) throws Exception {
        CuttingMachine machine = new CuttingMachine(args.length > 0 ? Integer.parseInt(args[0]) : 9014);
        machine.start();
        System.out.println("Cutting machine on 127.0.0.1:" + machine.getPort());
        Thread.currentThread().join();
    }

    private void open(InputStream in, OutputStream out, Socket socket) {
        Session s = new Session(in, out, socket);
        sessions.add(s);
        s.thread.setDaemon(true);
        s.thread.start();
    }

    private final class Session {
        final InputStream in;
        final OutputStream out;
        final Socket socket;
        final Thread thread = new Thread(this::run, "machine-session");
        volatile boolean dropped;

        Session(InputStream in, OutputStream out, Socket socket) {
            this.in = in;
            this.out = out;
            this.socket = socket;
        }

        void run() {
            StringBuilder buf = new StringBuilder();
            byte[] chunk = new byte[4096];
            try {
                for (int n = read(chunk); n >= 0; n = read(chunk)) {
                    buf.append(new String(chunk, 0, n, StandardCharsets.ISO_8859_1));
                    take(buf);
                }
            } catch (IOException e) {
                // the link is gone
            } finally {
                drop();
            }
        }

        // Every write of a piped link must come from this thread: a piped reader calls the link broken once
        // its last writer has ended. For the same reason "Write end dead" from the app's side (its writing
        // thread has ended) is no drop: wait for its next write.
        private int read(byte[] chunk) throws IOException {
            while (true) {
                try {
                    return in.read(chunk);
                } catch (IOException e) {
                    boolean writerGone = "Write end dead".equals(e.getMessage()) || "Pipe broken".equals(e.getMessage());
                    if (dropped || !(in instanceof PipedInputStream) || !writerGone) {
                        throw e;
                    }
                    pause(20);
                }
            }
        }

        /** Answers each whole command at the front of buf; a part of one waits for the next read. */
        private void take(StringBuilder buf) throws IOException {
            while (true) {
                int start = 0;
                while (start < buf.length() && Character.isWhitespace(buf.charAt(start))) {
                    start++;
                }
                buf.delete(0, start);
                boolean file = buf.indexOf("DSZ:") == 0;
                int end = buf.indexOf(file ? "@" : ";");
                if (end < 0) {
                    return;
                }
                String text = buf.substring(0, end + 1);
                buf.delete(0, end + 1);
                if (file) {
                    cut(text);
                } else {
                    command(text);
                }
            }
        }

        private void command(String cmd) throws IOException {
            lastCommand = cmd;
            if (cmd.equals("GETVER;")) {
                reply("VER:" + VERSION + ";");
            } else if (cmd.equals("GETVF;")) {
                reply("V" + speed + ";F" + force + ";");
            } else if (cmd.matches("THCF\\d{1,6};")) {
                force = String.valueOf(Integer.parseInt(cmd.substring(4, cmd.length() - 1)));
            } else if (cmd.matches("THCV\\d{1,6};")) {
                speed = String.valueOf(Integer.parseInt(cmd.substring(4, cmd.length() - 1)));
            } else if (cmd.equals("THCT;")) {
                testCuts.incrementAndGet();
            }
        }

        /** A file of the wrong length is refused at once; one with bad HPGL is taken in and fails when cut. */
        private void cut(String file) throws IOException {
            lastFile = file;
            strokes = 0;
            Matcher m = HEADER.matcher(file);
            String rest = m.lookingAt() ? file.substring(m.end()) : null;
            if (rest == null || Integer.parseInt(m.group(1)) != rest.length() - 3) {
                reply("FAIL;");
                return;
            }
            reply("OK;");
            int count = countStrokes(rest);
            pause(300);
            if (count < 0) {
                reply("FAIL;");
            } else {
                strokes = count;
                filesCut.incrementAndGet();
                reply("OK;");
            }
        }

        private void reply(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        private void pause(long ms) throws IOException {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        void drop() {
            dropped = true;
            sessions.remove(this);
            close(socket);
            close(in);
            close(out);
            if (Thread.currentThread() != thread) {
                thread.interrupt();
            }
        }
    }

    /** The PD moves of "XSR;IN;<body>@", or -1 when it is not plot text. */
    static int countStrokes(String rest) {
        if (!rest.startsWith("XSR;IN;") || !rest.endsWith("@")) {
            return -1;
        }
        String[] cmds = rest.substring(7, rest.length() - 1).split(";", -1);
        int count = 0;
        for (int i = 0; i < cmds.length; i++) {
            String c = cmds[i].strip();
            if (i == cmds.length - 1 ? !c.isEmpty() : !HPGL.matcher(c).matches()) {
                return -1;
            }
            if (c.startsWith("PD") && c.length() > 2) {
                count += c.substring(2).split("[, ]").length / 2;
            }
        }
        return count;
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
