/*
 * Checks the offline engine. initOfflineSDK unpacks the model into a temporary directory. A
 * session falls back to that engine when the server can't be reached and fallback is on, and
 * cleanupOfflineSDK takes the fallback away. Each test calls initOffline first, since falling back
 * needs a prepared model.
 */
package cn.gardario.oraleval.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gardario.oraleval.sdk.IOralEvalSDK.OfflineSDKPreparationError;
import cn.gardario.oraleval.sdk.OralEvalSDKFactory.StartConfig;

/** The offline engine: the model from the app's assets, the fallback, and its cleanup. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends ServerSessionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * the dir does not exist yet; initOfflineSDK creates it under the test's temporary folder
     */
    private File initOffline() {
        File dir = new File(folder.getRoot(), "model");
        assertEquals(OfflineSDKPreparationError.NOERROR, OralEvalSDKFactory.initOfflineSDK(context, dir.getPath()));
        return dir;
    }

    private static StartConfig withFallback() {
        // one second of loud tone, 32000 bytes, with fallback to the offline engine switched on
        StartConfig config = streamOf("good morning", Callbacks.tone(1000, 8000));
        config.set_useOfflineWhenFailedToConnectToServer(true);
        return config;
    }

    @Test
    public void initUnpacksTheModelOnce() throws Exception {
        File dir = initOffline();
        assertTrue(new File(dir, "oraledu.model").isFile());
        assertTrue(new File(dir, "ver1").isFile());

        // with the marker present, the dir is neither emptied nor unpacked again
        File kept = new File(dir, "kept");
        assertTrue(kept.createNewFile());
        initOffline();
        assertTrue(kept.exists());

        File plainFile = folder.newFile("plain");
        // model can't be created beneath a regular file, so init reports CANNT_WRITE_DIR
        assertEquals(OfflineSDKPreparationError.CANNT_WRITE_DIR,
                OralEvalSDKFactory.initOfflineSDK(context, new File(plainFile, "model").getPath()));
    }

    @Test
    public void offlineResultStandsInForAnUnreachableServer() throws Exception {
        initOffline();
        // the live port is saved so the second half can reach the same server again
        int port = server.port();
        OralEvalSDKFactory.initServerAndPort("127.0.0.1", closedPort());
        Callbacks offline = evaluate(withFallback());
        assertTrue(offline.isOffline);
        assertTrue(offline.text, offline.text.contains("\"engine\":\"offline\",\"text\":\"good morning\""));
        // 1.0 s is 16000 samples, the whole 32000-byte stream
        assertEquals(1.0, offline.seconds(), 0.1);

        OralEvalSDKFactory.initServerAndPort("127.0.0.1", port);
        Callbacks online = evaluate(withFallback());
        assertFalse(online.isOffline);
        // frames in the result and isOffline false mean the server answered this time, and it did
        // so with exactly one stop
        assertTrue(online.text, online.text.contains("\"frames\":"));
        assertEquals(1, online.events.stream().filter("stop"::equals).count());
    }

    @Test
    public void cleanupEndsTheOfflineFallback() throws Exception {
        initOffline();
        OralEvalSDKFactory.cleanupOfflineSDK(context);
        OralEvalSDKFactory.initServerAndPort("127.0.0.1", closedPort());

        Callbacks callbacks = evaluate(withFallback());

        // with the model released the fallback can't begin: the network error arrives with
        // WRONG_STATE from the offline side, and no stop follows
        assertEquals(IOralEvalSDK.Error.Network, callbacks.error);
        assertEquals(OfflineSDKPreparationError.WRONG_STATE, callbacks.offlineError);
        assertFalse(callbacks.events.contains("stop"));
    }
}
