/*
 * Checks the SDK rules that need no server. start() throws IllegalArgumentException for missing
 * arguments or empty text, and a StartConfig built from a path opens the file in its constructor.
 * setScoreAdjuest expands a bare service type, and the host pool walks its backups once until
 * reset.
 */
package cn.gardario.oraleval.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gardario.oraleval.sdk.OralEvalSDKFactory.StartConfig;

/** start()'s refusals, StartConfig's rules and the host pool's rotation, with no connection made. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    /**
     * only IllegalArgumentException counts as a refusal; any other exception escapes and fails the
     * test
     */
    private static void assertRefused(Context context, StartConfig config, IOralEvalSDK.ICallback callback) {
        try {
            OralEvalSDKFactory.start(context, config, callback);
            fail("start accepted it");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void startRefusesMissingArgumentsAndEmptyText() {
        Context context = RuntimeEnvironment.getApplication();
        Callbacks callback = new Callbacks();
        assertRefused(context, null, callback);
        assertRefused(context, new StartConfig("hello"), null);
        assertRefused(null, new StartConfig("hello"), callback);
        assertRefused(context, new StartConfig(""), callback);
        // a refused start never calls back
        assertTrue(callback.events.isEmpty());
    }

    @Test(expected = FileNotFoundException.class)
    public void startConfigOpensItsFileAtOnce() throws Exception {
        new StartConfig("hello", "/no/such/dir/audio.pcm");
    }

    @Test
    public void serviceTypeCarriesTheScoreCoefficient() {
        StartConfig config = new StartConfig("hello");
        config.setServiceType("C");
        assertEquals("C", config.getServiceType());

        // once a coefficient is set, the bare type becomes a full spec: the type, 1, the output
        // fields joined by #, and the coefficient at the end
        config.setScoreAdjuest(0.8F);
        String expanded = config.getServiceType();
        assertTrue(expanded, expanded.startsWith("C,1,OUT_SENT_REF_TEXT#"));
        assertTrue(expanded, expanded.endsWith("#OUT_SENT_KEYWORDS_FLU#OUT_SCORE_COEFFICIENT=0.8"));

        String spec = "A,0,OUT_SENT_REF_TEXT#OUT_SENT_SCORE#OUT_SCORE_COEFFICIENT=1.2";
        config.setServiceType(spec);
        // a spec that is already full comes back unchanged, even with 0.8 set before
        assertEquals(spec, config.getServiceType());
    }

    @Test
    public void hostPoolTriesEachBackupOnceUntilReset() {
        Set<String> tried = new HashSet<String>();
        String first = OnlineHostAddressPool.current().toString();
        // moveToNext returns true while an untried backup remains, and each new current differs
        // from the first host and from every earlier one
        while (OnlineHostAddressPool.moveToNext()) {
            String next = OnlineHostAddressPool.current().toString();
            assertNotEquals(first, next);
            assertTrue(next, tried.add(next));
        }
        // three backups are counted only if the pool sat on its first host when the test began,
        // since its state is static
        assertEquals(3, tried.size());
        assertFalse(OnlineHostAddressPool.moveToNext());

        OnlineHostAddressPool.reset();
        assertEquals(first, OnlineHostAddressPool.current().toString());
        // after reset the backups can be tried again; the test leaves the pool one step past its
        // first host
        assertTrue(OnlineHostAddressPool.moveToNext());
    }
}
