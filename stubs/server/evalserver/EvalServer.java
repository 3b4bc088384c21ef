/*
 * Stand-in for the evaluation server. It speaks the SDK's wire format on 127.0.0.1 only, one
 * connection one session, and scores nothing: each answer is computed from what the session sent.
 * Alone: java -cp target/test-classes evalserver.EvalServer <port>
 */
package evalserver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EvalServer implements Closeable {

    private static final int START = 1;
    private static final int STOP = 16;
    private static final int DATA = 17;
    private static final int SERVICE_TYPE = 25;
    private static final int TEXT = 24;
    private static final int REQUEST_ID = 28;
    private static final int WORD_NOT_SUPPORTED = 57350;
    private static final int NO_AUDIO = 1;

    private final ServerSocket socket;
    private final AtomicInteger sessions = new AtomicInteger();

    /** port 0 takes a free one */
    public EvalServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "eval-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        EvalServer server = new EvalServer(Integer.parseInt(args[0]));
        System.out.println("evaluation server stand-in on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                new Thread(() -> serve(connection), "eval-session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket connection) {
        int session = sessions.incrementAndGet();
        Map<Integer, String> attributes = new HashMap<Integer, String>();
        int frames = 0;
        try (Socket c = connection) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (true) {
                int type = in.readInt();
                byte[] rest = new byte[in.readInt()];
                in.readFully(rest);
                ByteBuffer request = ByteBuffer.wrap(rest);
                int[] keys = new int[request.getInt()];
                int[] lengths = new int[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = request.get() & 0xFF;
                    request.position(request.position() + 3);
                    lengths[i] = request.getInt();
                }
                for (int i = 0; i < keys.length; i++) {
                    byte[] value = new byte[lengths[i]];
                    request.get(value);
                    attributes.put(keys[i], new String(xor(value, 0x40)));
                }

                if (type == START) {
                    if (!attributes.getOrDefault(TEXT, "").matches("\\s*([A-Za-z']+\\s*)*")) {
                        out.write(reply(WORD_NOT_SUPPORTED, null, null));
                        return;
                    }
                    String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
                    out.write(reply(0, attributes.get(REQUEST_ID) + ":" + day + ":" + session, null));
                } else if (type == DATA) {
                    // frames of [length low byte][length high byte][Opus frame]
                    while (request.remaining() >= 2) {
                        int length = (request.get() & 0xFF) | (request.get() & 0xFF) << 8;
                        request.position(Math.min(request.limit(), request.position() + length));
                        frames++;
                    }
                } else if (type == STOP) {
                    if (frames == 0) {
                        out.write(reply(NO_AUDIO, null, null));
                    } else {
                        out.write(reply(0, null, String.format(Locale.ROOT,
                                "{\"text\":\"%s\",\"serviceType\":\"%s\",\"frames\":%d,\"seconds\":%.2f}",
                                quote(attributes.get(TEXT)), quote(attributes.get(SERVICE_TYPE)), frames,
                                frames * 0.02)));
                    }
                    return;
                }
            }
        } catch (IOException e) {
            // the client has gone: the session ends
        }
    }

    /** code, length of the rest, then (when anything follows) attribute 28 and the result text */
    private static byte[] reply(int code, String requestSession, String text) {
        byte[] session = requestSession == null ? new byte[0] : xor(requestSession.getBytes(), 0x40);
        byte[] result = text == null ? new byte[0] : xor(text.getBytes(), 0x01);
        int count = requestSession == null ? 0 : 1;
        int rest = requestSession == null && text == null ? 0
                : 4 + 8 * count + session.length + (text == null ? 0 : result.length + 1);
        ByteBuffer buf = ByteBuffer.allocate(8 + rest);
        buf.putInt(code).putInt(rest);
        if (rest > 0) {
            buf.putInt(count);
            if (count > 0) {
                buf.put((byte) REQUEST_ID).put(new byte[3]).putInt(session.length).put(session);
            }
            if (text != null) {
                buf.put(result).put((byte) 0);
            }
        }
        return buf.array();
    }

    private static byte[] xor(byte[] bytes, int key) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key;
        }
        return bytes;
    }

    private static String quote(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
