/*
 * Base class of the session tests: before each test an EvalServer starts on a port the system
 * picks and the SDK is pointed at it, and after the test the server is closed. The static helpers
 * build configs, start sessions with the Robolectric application as context, and feed
 * ShadowAudioRecord. evaluate starts a session and returns its Callbacks once the session has
 * ended.
 */
package cn.gardario.oraleval.sdk;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import cn.gardario.oraleval.sdk.OralEvalSDKFactory.StartConfig;
import evalserver.EvalServer;

/** Sessions as an app starts them, against the server stand-in on a free port of this machine. */
abstract class ServerSessionTest {

    EvalServer server;

    @Before
    public void startServer() throws Exception {
        server = new EvalServer(0);
        OralEvalSDKFactory.initServerAndPort("127.0.0.1", server.port());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** a port of this machine that nothing listens on */
    static int closedPort() throws Exception {
        // binding port 0 gets a free port, and try-with-resources closes it again before the
        // number is returned
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    static StartConfig streamOf(String text, byte[] pcm) {
        StartConfig config = new StartConfig(text);
        config.setAudioStream(new ByteArrayInputStream(pcm));
        return config;
    }

    static IOralEvalSDK start(StartConfig config, Callbacks callbacks) {
        return OralEvalSDKFactory.start(RuntimeEnvironment.getApplication(), config, callbacks);
    }

    static Callbacks evaluate(StartConfig config) throws Exception {
        Callbacks callbacks = new Callbacks();
        start(config, callbacks);
        callbacks.awaitEnd();
        return callbacks;
    }

    /** The microphone plays head once, then tail over and over. */
    static void microphone(final byte[] head, final byte[] tail) {
        // position lives in the source, so head plays only on the first reads and tail repeats
        // after it; every read fills and returns all size bytes. Example: with a 3-byte head and a
        // 4-byte tail, positions 3 and 7 both give tail[0]. tail must not be empty once head is
        // used up.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long position;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, position++) {
                    data[offset + i] = position < head.length ? head[(int) position]
                            : tail[(int) ((position - head.length) % tail.length)];
                }
                return size;
            }
        });
    }
}
