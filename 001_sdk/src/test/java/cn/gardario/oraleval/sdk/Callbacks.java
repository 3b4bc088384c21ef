/*
 * Collects every callback of one evaluation into thread-safe lists and volatile fields, because
 * the SDK calls back from its own threads while the test thread reads them. A test starts a
 * session and then calls await or awaitEnd, which push Robolectric's clock forward in 20 ms steps.
 * It then checks the order of events, the stop or error details, the volumes and the joined audio.
 * tone builds the PCM that sessions and the microphone are fed.
 */
package cn.gardario.oraleval.sdk;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowSystemClock;

/**
 * Records an evaluation's callbacks as an app would see them, and waits for them while Robolectric's
 * clock moves on in small steps, as time passes on a device.
 */
class Callbacks implements IOralEvalSDK.ICallback {

    /**
     * every callback appends its name here in arrival order, so tests can check what came last and
     * how often a name occurs
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    final List<Integer> volumes = new CopyOnWriteArrayList<Integer>();
    final List<byte[]> audio = new CopyOnWriteArrayList<byte[]>();
    volatile String text;
    volatile boolean isOffline;
    volatile String playbackUrl;
    volatile int vadResult;
    volatile IOralEvalSDK.Error error;
    volatile IOralEvalSDK.OfflineSDKPreparationError offlineError;

    @Override
    public void onStart(IOralEvalSDK evl, int event) {
        events.add("start");
    }

    @Override
    public void onError(IOralEvalSDK evl, IOralEvalSDK.Error error, IOralEvalSDK.OfflineSDKPreparationError offlineSdkError) {
        this.error = error;
        this.offlineError = offlineSdkError;
        events.add("error");
    }

    @Override
    public void onStop(IOralEvalSDK evl, String text, boolean isOffline, String playbackUrl, int vadResult) {
        this.text = text;
        this.isOffline = isOffline;
        this.playbackUrl = playbackUrl;
        this.vadResult = vadResult;
        events.add("stop");
    }

    @Override
    public void onVolume(IOralEvalSDK evl, int vol) {
        volumes.add(vol);
        events.add("volume");
    }

    @Override
    public void onAudioData(IOralEvalSDK evl, byte[] data, int offset, int len) {
        // keeps just data[offset, offset + len) as a separate array, so allAudio joins exactly the
        // slices the SDK reported
        byte[] copy = new byte[len];
        System.arraycopy(data, offset, copy, 0, len);
        audio.add(copy);
        events.add("audio");
    }

    /** 16 kHz 16-bit mono little-endian PCM: a 440 Hz tone of the given amplitude (0: silence) */
    static byte[] tone(int ms, int amplitude) {
        // 32 bytes per millisecond, that is 16 samples of 2 bytes each, so 260 ms gives 8320
        // bytes; each sample is written low byte first
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    boolean ended() {
        return events.contains("stop") || events.contains("error");
    }

    /** the seconds of audio that the result text reports */
    double seconds() {
        // String.valueOf turns a null text into "null", so a session without a result fails this
        // assertion with a message instead of a NullPointerException
        Matcher seconds = Pattern.compile("\"seconds\":([0-9.]+)").matcher(String.valueOf(text));
        assertTrue(text, seconds.find());
        return Double.parseDouble(seconds.group(1));
    }

    byte[] allAudio() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : audio) {
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    /** Moves the clock on 20 ms at a time, for at most two minutes of it, until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // 6000 steps of 20 ms make the two minutes of device time, while each step costs only
        // about 5 ms of real time
        for (int step = 0; step < 6000 && !condition.getAsBoolean(); step++) {
            tick();
        }
        assertTrue("timed out after " + events.size() + " events", condition.getAsBoolean());
    }

    /** Waits for onStop or onError, then a little longer, so a second end would show too. */
    void awaitEnd() throws InterruptedException {
        await(this::ended);
        // 60 more ticks, 1.2 s of device time, in which a late second stop or error would still be
        // appended to events
        for (int step = 0; step < 60; step++) {
            tick();
        }
    }

    /** 20 ms of the device's clock, and a moment for the SDK's threads to act on it */
    private static void tick() throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        Thread.sleep(5);
    }
}
