// Part of the test stand-in for the native SIP core (library "sip_core_bindings"), which is not
// rebuilt: SIP over UDP and TCP sockets, shared by the stand-in user agent and the PBX stand-in.
package sipcore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sockets carrying SIP messages; every received message goes to the Receiver on a reader thread. */
public final class SipTransport implements Closeable {

    public interface Receiver {
        void onMessage(SipMessage m, Flow from);
        default void onClosed(Flow flow) {}
    }

    /** Where a message came from and where replies go: a UDP peer address or a TCP connection. */
    public abstract static class Flow {
        public abstract void send(SipMessage m) throws IOException;
        public abstract String transport();
        public abstract InetSocketAddress local();
    }

    private final Receiver rx;
    private final String name;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private final List<TcpFlow> conns = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    public SipTransport(Receiver rx, String name) { this.rx = rx; this.name = name; }

    /** Opens the UDP socket (port 0: any free port); returns the bound port. */
    public int openUdp(InetAddress bind, int port) throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(bind, port));
        DatagramSocket s = udp;
        thread(name + "-udp", () -> {
            byte[] buf = new byte[65535];
            while (!closed) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { s.receive(p); } catch (IOException e) { if (closed || s.isClosed()) return; continue; }
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (text.trim().isEmpty()) continue; // keep-alive
                SipMessage m;
                try { m = SipMessage.parse(text); } catch (RuntimeException e) { m = null; }
                if (m != null) deliver(m, new UdpFlow(s, (InetSocketAddress) p.getSocketAddress()));
            }
        });
        return udp.getLocalPort();
    }

    /** Listens for TCP connections (port 0: any free port); returns the bound port. */
    public int listenTcp(InetAddress bind, int port) throws IOException {
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(bind, port));
        ServerSocket ss = tcp;
        thread(name + "-tcp", () -> {
            while (!closed) {
                try { startReader(new TcpFlow(ss.accept())); } catch (IOException e) { if (closed) return; }
            }
        });
        return tcp.getLocalPort();
    }

    public Flow udpFlow(InetSocketAddress remote) { return new UdpFlow(udp, remote); }

    /** A new TCP connection to remote, read by its own thread. */
    public Flow connectTcp(InetSocketAddress remote) throws IOException {
        Socket s = new Socket();
        s.connect(remote, 3000);
        TcpFlow f = new TcpFlow(s);
        startReader(f);
        return f;
    }

    public boolean isOpen(Flow f) { return !(f instanceof TcpFlow) || !((TcpFlow) f).socket.isClosed(); }

    @Override public void close() {
        closed = true;
        if (udp != null) udp.close();
        try { if (tcp != null) tcp.close(); } catch (IOException ignored) { }
        for (TcpFlow f : conns) f.close();
    }

    private void deliver(SipMessage m, Flow f) {
        try { rx.onMessage(m, f); } catch (RuntimeException e) { e.printStackTrace(); }
    }

    private void startReader(TcpFlow f) {
        conns.add(f);
        thread(name + "-conn", () -> {
            try {
                InputStream in = new BufferedInputStream(f.socket.getInputStream());
                while (!closed) {
                    String head = readHead(in);
                    if (head == null) break;
                    SipMessage m = SipMessage.parse(head + "\r\n\r\n");
                    String cl = m == null ? null : m.get("Content-Length");
                    int len = cl == null ? 0 : Integer.parseInt(cl.trim());
                    byte[] body = new byte[len];
                    for (int n = 0; n < len; ) { int r = in.read(body, n, len - n); if (r < 0) throw new IOException("eof"); n += r; }
                    if (m == null) continue;
                    m.body = new String(body, StandardCharsets.UTF_8);
                    deliver(m, f);
                }
            } catch (IOException | RuntimeException ignored) {
            }
            f.close();
            conns.remove(f);
            if (!closed) rx.onClosed(f);
        });
    }

    /** Reads up to an empty line, skipping leading CRLF keep-alives; null at end of stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, n = 0;
        while ((c = in.read()) >= 0) {
            // A CRLF keep-alive before a message is only dropped here; no single-CRLF pong is
            // written back, as RFC 5626 asks of the side that receives a double-CRLF ping.
            if (b.size() == 0 && (c == '\r' || c == '\n')) continue;
            b.write(c);
            n = (c == '\r' || c == '\n') ? n + 1 : 0;
            if (n == 4) { String s = b.toString("UTF-8"); return s.substring(0, s.length() - 4); }
        }
        return null;
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static final class UdpFlow extends Flow {
        final DatagramSocket socket; final InetSocketAddress to;
        UdpFlow(DatagramSocket socket, InetSocketAddress to) { this.socket = socket; this.to = to; }
        @Override public void send(SipMessage m) throws IOException {
            byte[] b = m.bytes();
            socket.send(new DatagramPacket(b, b.length, to));
        }
        @Override public String transport() { return "UDP"; }
        @Override public InetSocketAddress local() { return (InetSocketAddress) socket.getLocalSocketAddress(); }
    }

    private static final class TcpFlow extends Flow {
        final Socket socket;
        TcpFlow(Socket socket) { this.socket = socket; }
        @Override public void send(SipMessage m) throws IOException {
            OutputStream out = socket.getOutputStream();
            synchronized (this) { out.write(m.bytes()); out.flush(); }
        }
        @Override public String transport() { return "TCP"; }
        @Override public InetSocketAddress local() { return (InetSocketAddress) socket.getLocalSocketAddress(); }
        void close() { try { socket.close(); } catch (IOException ignored) { } }
    }
}
