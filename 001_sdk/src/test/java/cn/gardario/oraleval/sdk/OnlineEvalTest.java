/*
 * Streams PCM to the EvalServer that ServerSessionTest starts and checks what the app sees. That
 * covers the order and count of callbacks, the result text and its length in seconds, the playback
 * URL, the service type sent, how failures reach onError, and the buffered log. Tests that switch
 * servers with initServerAndPort rely on startServer to point the SDK back at the live server
 * before the next test.
 */
package cn.gardario.oraleval.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.gardario.oraleval.sdk.OralEvalSDKFactory.StartConfig;

/** Online evaluation of an audio stream against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineEvalTest extends ServerSessionTest {

    @Test
    public void streamIsScoredByTheServer() throws Exception {
        // 3000 ms of tone, 96000 bytes, must be reported as 3.0 s within 0.1
        Callbacks callbacks = evaluate(streamOf("good morning", Callbacks.tone(3000, 8000)));

        assertTrue(callbacks.events.toString(), callbacks.events.contains("start"));
        assertTrue(callbacks.events.contains("volume"));
        assertEquals("stop", callbacks.events.get(callbacks.events.size() - 1));
        assertEquals(1, callbacks.events.stream().filter("stop"::equals).count());
        assertFalse(callbacks.isOffline);
        assertTrue(callbacks.text, callbacks.text.contains("\"text\":\"good morning\""));
        assertEquals(3.0, callbacks.seconds(), 0.1);
        // attribute 28 of the start reply, a:b:c, comes back as .../c/b/a
        assertTrue(callbacks.playbackUrl, callbacks.playbackUrl.matches(
                "http://playback\\.example:9088/WebAudio-1\\.0-SNAPSHOT/audio/play/\\d+/\\d{8}/[0-9a-f-]{36}"));

        // a stream that hands out fewer bytes than asked for, as a network stream does, is read to its end
        StartConfig trickle = new StartConfig("good morning");
        // each read hands back at most 4000 bytes, so the 96000 bytes take at least 24 reads
        trickle.setAudioStream(new FilterInputStream(new ByteArrayInputStream(Callbacks.tone(3000, 8000))) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 4000));
            }
        });
        assertEquals(3.0, evaluate(trickle).seconds(), 0.1);
    }

    @Test
    public void sessionsLeaveNoSocketOpen() throws Exception {
        // open descriptors of this process after each round, counted from /proc/self/fd as Linux
        // lists them
        long[] openFiles = new long[2];
        for (int round = 0; round < 2; round++) {
            // each round runs one session against the live server, one against a port nothing
            // listens on, and one against a host under .invalid, a name that never resolves
            OralEvalSDKFactory.initServerAndPort("127.0.0.1", server.port());
            evaluate(streamOf("good morning", Callbacks.tone(1000, 8000)));
            OralEvalSDKFactory.initServerAndPort("127.0.0.1", closedPort());
            evaluate(streamOf("good morning", Callbacks.tone(1000, 8000)));
            OralEvalSDKFactory.initServerAndPort("unknown.invalid", server.port());
            evaluate(streamOf("good morning", Callbacks.tone(1000, 8000)));
            openFiles[round] = new File("/proc/self/fd").list().length;
        }
        // the first round loads what the SDK needs; the second may leave nothing open behind it
        assertEquals(openFiles[0], openFiles[1]);
    }

    @Test
    public void serviceTypeReachesTheServerExpanded() throws Exception {
        StartConfig config = streamOf("good morning", Callbacks.tone(1000, 8000));
        config.setServiceType("C");
        // a coefficient on the bare type "C" expands it into a full spec, and that expanded string
        // is what reaches the server and comes back in its result
        config.setScoreAdjuest(0.8F);

        Callbacks callbacks = evaluate(config);

        assertTrue(callbacks.text, callbacks.text.contains(
                "\"serviceType\":\"C,1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#"));
        assertTrue(callbacks.text, callbacks.text.contains("#OUT_SCORE_COEFFICIENT=0.8\""));
    }

    @Test
    public void serverSideFailuresReachOnError() throws Exception {
        OralEvalSDKFactory.initServerAndPort("127.0.0.1", closedPort());
        // no fallback is asked for, so offlineError stays null
        Callbacks unreachable = evaluate(streamOf("good morning", Callbacks.tone(1000, 8000)));
        assertEquals(IOralEvalSDK.Error.Network, unreachable.error);
        assertNull(unreachable.offlineError);

        OralEvalSDKFactory.initServerAndPort("127.0.0.1", server.port());
        // a reference text with digits is answered with Unknown_word, and an empty stream with
        // Server
        Callbacks unknownWord = evaluate(streamOf("abc123", Callbacks.tone(1000, 8000)));
        assertEquals(IOralEvalSDK.Error.Unknown_word, unknownWord.error);

        Callbacks noAudio = evaluate(streamOf("good morning", new byte[0]));
        assertEquals(IOralEvalSDK.Error.Server, noAudio.error);

        // a failure ends its session with one onError and never with onStop
        for (Callbacks callbacks : Arrays.asList(unreachable, unknownWord, noAudio)) {
            assertFalse(callbacks.events.toString(), callbacks.events.contains("stop"));
            assertEquals(1, callbacks.events.stream().filter("error"::equals).count());
        }
    }

    @Test
    public void bufferedLogHoldsTheSessionsLines() throws Exception {
        StartConfig config = streamOf("good morning", Callbacks.tone(1000, 8000));
        config.setBufferLog(true);
        Callbacks callbacks = new Callbacks();
        IOralEvalSDK sdk = start(config, callbacks);
        callbacks.awaitEnd();

        // getLog is read after awaitEnd, so the buffer holds the lines of the whole session
        String log = sdk.getLog();
        // each log line is the tag, a tab, then the message
        assertTrue(log, log.contains("OralEvalSdk-OnlineBGT\tuse CUSTOM server 127.0.0.1:" + server.port()));
        assertTrue(log, log.contains("OralEvalSdk-BGT\tonline result:"));
        // getLog hands the buffer over and starts an empty one
        assertFalse(sdk.getLog().contains("online result:"));
    }
}
