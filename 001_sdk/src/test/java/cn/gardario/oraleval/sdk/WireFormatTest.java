/*
 * Feeds byte arrays to ServerResponse through a channel. It checks that ServerResponse reads
 * Packet's layout back, refuses an attribute that the announced lengths leave no room for, and
 * throws IOException when the stream ends early.
 */
package cn.gardario.oraleval.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A reply has a request's layout: what Packet writes, ServerResponse reads, and what can't fit is refused. */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

    private static ServerResponse read(byte[] reply) throws Exception {
        return new ServerResponse(Channels.newChannel(new ByteArrayInputStream(reply)));
    }

    @Test
    public void serverResponseReadsWhatPacketWrites() throws Exception {
        // the result text goes out XORed with 1 and ended by a zero byte, and ServerResponse
        // undoes both to give "ok"
        byte[] text = {'o' ^ 1, 'k' ^ 1, 0};
        // Packet XORs the attribute value with 0x40 and ServerResponse reverses it, so "a:b:c"
        // comes back unchanged
        byte[] reply = new Packet(57350, Collections.singleton(new Attribute(28, "a:b:c")), text, 0, 3).toBytes();

        ServerResponse response = read(reply);

        assertEquals(57350, response.responseCode);
        assertEquals(28, response.attributes.get(0).key);
        assertEquals("a:b:c", response.attributes.get(0).value);
        assertEquals("ok", response.resultText);
    }

    @Test
    public void serverResponseRefusesAnAttributeThatDoesNotFit() throws Exception {
        byte[][] replies = {
                ByteBuffer.allocate(12).putInt(0).putInt(4).putInt(1).array(),
                ByteBuffer.allocate(20).putInt(0).putInt(12).putInt(1).putInt(28 << 24).putInt(9).array(),
        };
        for (byte[] reply : replies) {
            try {
                read(reply);
                fail("accepted a reply whose attribute does not fit");
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void serverResponseEndsWithTheConnection() throws Exception {
        // the server closes the connection with 4 of the 12 announced bytes sent
        try {
            read(ByteBuffer.allocate(12).putInt(0).putInt(12).putInt(0).array());
            fail("read a reply that the connection cut short");
        } catch (IOException expected) {
        }
    }
}
