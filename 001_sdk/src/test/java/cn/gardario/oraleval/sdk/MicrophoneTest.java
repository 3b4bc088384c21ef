/*
 * Runs evaluations whose audio comes from ShadowAudioRecord, fed through microphone with a loud
 * 440 Hz tone or a faint one. It checks how a recording ends: by stop(), by the VAD, by the
 * auto-stop timeout, or with a device error when no source is set.
 */
package cn.gardario.oraleval.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.gardario.oraleval.sdk.OralEvalSDKFactory.StartConfig;

/** Evaluation from the microphone (ShadowAudioRecord's source) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest extends ServerSessionTest {

    private static final byte[] TONE = Callbacks.tone(260, 8000);
    /** a quiet room: not the zeros of a dead microphone, and below the VAD's speech level */
    private static final byte[] QUIET = Callbacks.tone(260, 20);

    private static Callbacks recordUntilStopped(StartConfig config) throws Exception {
        final Callbacks callbacks = new Callbacks();
        IOralEvalSDK sdk = start(config, callbacks);
        // four chunks of 8320 bytes are 1.04 s of audio, all recorded before stop() is called
        callbacks.await(() -> callbacks.audio.size() >= 4);
        sdk.stop();
        callbacks.awaitEnd();
        return callbacks;
    }

    @Test
    public void recordingEndsWithStop() throws Exception {
        microphone(new byte[0], TONE);
        Callbacks callbacks = recordUntilStopped(new StartConfig("good morning"));

        for (byte[] chunk : callbacks.audio) {
            // each chunk is 8320 bytes, 260 ms of 16 kHz 16-bit audio, the same size as one loop
            // of TONE
            assertEquals(8320, chunk.length);
        }
        assertTrue(callbacks.volumes.toString(), callbacks.volumes.stream().allMatch(v -> v > 0));
        assertEquals("stop", callbacks.events.get(callbacks.events.size() - 1));
        assertTrue(callbacks.text, callbacks.text.contains("\"text\":\"good morning\""));
        // the scored length follows the chunks delivered: 4 chunks give about 1.04 s, with 0.3 s
        // allowed either way
        assertEquals(callbacks.audio.size() * 0.26, callbacks.seconds(), 0.3);
    }

    @Test
    public void silentMicrophoneIsADeviceError() throws Exception {
        // no microphone() call here, so the recording gets ShadowAudioRecord's default data, and
        // the session ends in exactly one AudioDevice error with no offline error
        Callbacks callbacks = evaluate(new StartConfig("good morning"));

        assertEquals(IOralEvalSDK.Error.AudioDevice, callbacks.error);
        assertNull(callbacks.offlineError);
        assertEquals(1, callbacks.events.stream().filter("error"::equals).count());
    }

    @Test
    public void mp3CopyOfTheRecording() throws Exception {
        microphone(new byte[0], TONE);
        StartConfig config = new StartConfig("good morning");
        config.setMp3Audio(true);
        Callbacks callbacks = recordUntilStopped(config);

        byte[] mp3 = callbacks.allAudio();
        // onAudioData carries the mp3 stream here rather than the PCM, as the joined bytes begin
        // with a frame header
        assertTrue(mp3.length > 1000);
        // an MPEG audio frame header starts with 11 set sync bits
        assertEquals((byte) 0xFF, mp3[0]);
        assertEquals(0xE0, mp3[1] & 0xE0);
        assertTrue(callbacks.text, callbacks.text.contains("\"text\":\"good morning\""));
    }

    /**
     * head plays once, then QUIET loops for as long as the SDK reads; the VAD allows 500 ms before
     * speech and 500 ms after it
     */
    private static Callbacks withVad(byte[] head) throws Exception {
        microphone(head, QUIET);
        StartConfig config = new StartConfig("good morning");
        config.setVadEnable(true);
        config.setVadBeforeMs(500);
        config.setVadAfterMs(500);
        return evaluate(config);
    }

    @Test
    public void voiceActivityDetectionEndsTheRecording() throws Exception {
        Callbacks noSpeech = withVad(new byte[0]);
        assertEquals(noSpeech.events.toString(), "stop", noSpeech.events.get(noSpeech.events.size() - 1));
        // with nothing but quiet input the session still ends in onStop, with vadResult 1
        assertEquals(1, noSpeech.vadResult);

        // one second of loud tone, then quiet: vadResult is 2, and more than the tone's one second
        // is scored, so some of the trailing quiet is kept
        Callbacks speechEnded = withVad(Callbacks.tone(1000, 8000));
        assertEquals(speechEnded.events.toString(), "stop", speechEnded.events.get(speechEnded.events.size() - 1));
        assertEquals(2, speechEnded.vadResult);
        assertTrue(speechEnded.seconds() > 1.0);
    }

    @Test
    public void autoStopEndsTheSessionWithoutStop() throws Exception {
        microphone(new byte[0], TONE);
        StartConfig config = new StartConfig("good morning");
        // no stop() is ever called, so the 1000 ms timeout alone ends the recording, and about 1 s
        // of audio is scored
        config.setAutoStopTimeout(1000);
        Callbacks callbacks = evaluate(config);

        assertEquals(callbacks.events.toString(), "stop", callbacks.events.get(callbacks.events.size() - 1));
        assertEquals(1.0, callbacks.seconds(), 0.3);
    }
}
