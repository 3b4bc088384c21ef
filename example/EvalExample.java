/*
 * Runs one evaluation from the command line: the server comes from -Dserver, the reference text
 * and PCM file from -Dtext and -Dpcm, and every callback is printed. The test thread waits on a
 * latch that onStop or onError releases, and meanwhile moves Robolectric's clock on so the SDK's
 * timed work goes ahead.
 */
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import cn.gardario.oraleval.sdk.IOralEvalSDK;
import cn.gardario.oraleval.sdk.OralEvalSDKFactory;

/**
 * The app's side of one evaluation: a raw 16 kHz 16-bit mono PCM file and its reference text go to
 * the server given as host:port, and each callback is printed as it arrives. Robolectric stands in
 * for the device, so the clock is moved on while the app waits.
 *   mvn -q test -Pexample -Dpcm=speech.pcm -Dtext="good morning" [-Dserver=127.0.0.1:8085]
 */
@RunWith(RobolectricTestRunner.class)
public class EvalExample {

    @Test
    public void evaluate() throws Exception {
        String[] server = System.getProperty("server", "127.0.0.1:8085").split(":");
        OralEvalSDKFactory.initServerAndPort(server[0], Integer.parseInt(server[1]));
        // the file is opened right here, so a wrong -Dpcm path throws FileNotFoundException before
        // any connection is made
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig(
                System.getProperty("text"), System.getProperty("pcm"));

        // a count of one, so the first onStop or onError ends the wait
        final CountDownLatch ended = new CountDownLatch(1);
        OralEvalSDKFactory.start(RuntimeEnvironment.getApplication(), config, new IOralEvalSDK.ICallback() {
            public void onStart(IOralEvalSDK evl, int event) {
                System.out.println("onStart " + event);
            }

            public void onError(IOralEvalSDK evl, IOralEvalSDK.Error error,
                    IOralEvalSDK.OfflineSDKPreparationError offlineSdkError) {
                System.out.println("onError " + error + " " + offlineSdkError);
                ended.countDown();
            }

            public void onStop(IOralEvalSDK evl, String text, boolean isOffline, String playbackUrl, int vadResult) {
                System.out.println("onStop " + text + " isOffline=" + isOffline + " playback=" + playbackUrl + " vad=" + vadResult);
                ended.countDown();
            }

            public void onVolume(IOralEvalSDK evl, int vol) {
                System.out.println("onVolume " + vol);
            }

            public void onAudioData(IOralEvalSDK evl, byte[] data, int offset, int len) {
                System.out.println("onAudioData " + len + " bytes");
            }
        });

        // every 5 ms of real waiting moves the device clock on 20 ms; there is no timeout, so the
        // loop runs until a stop or an error arrives
        while (!ended.await(5, TimeUnit.MILLISECONDS)) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
    }
}
