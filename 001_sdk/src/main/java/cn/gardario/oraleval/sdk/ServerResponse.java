/*
 * Parses one server reply from a channel, blocking until the reply is complete. The reply is an
 * 8-byte header with the response code and body length, then a body holding an attribute count,
 * one 8-byte descriptor per attribute, the attribute values masked with 0x40, and optional result
 * text masked with 1. Size fields are checked against the body before anything is allocated or
 * read.
 */
package cn.gardario.oraleval.sdk;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器回复
 */
final class ServerResponse {

    private static final String LOG_TAG_SERVERRESPONSE = "Server Response";
    /**
     * Upper bound on the body size, 10 MiB (10 * 1024 * 1024 bytes); larger or negative lengths
     * are rejected with RuntimeException.
     */
    private static final int MAX_BYTE_ALLOCS_IN_ONE_TIME = 10485760;
    // key applied to attribute values
    private static final int CODEC_XOR_ENCRYPT = 0x40;

    public int responseCode;

    // 回复属性
    List<Attribute> attributes;

    // 服务器返回的结果字符串
    public String resultText;

    /**
     * 解析服务器的回复内容
     *
     * @param channel 数据通道
     * @throws IOException
     */
    public ServerResponse(ReadableByteChannel channel) throws IOException {
        byte[] header = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(header);
        // read code & length of blob
        while (buf.hasRemaining()) {
            // read may return fewer bytes than requested, so this loops until all 8 arrive; -1
            // means the peer closed the connection.
            if (channel.read(buf) < 0) {
                throw new EOFException("connection closed in the response header");
            }
        }

        responseCode = Packet.readInt(header, 0);
        int total = Packet.readInt(header, 4);

        // An empty body leaves attributes and resultText null.
        if (total == 0) {
            LogBuffer.instance.i(LOG_TAG_SERVERRESPONSE, "response length 0. return");
            return;
        }

        if (total < 0 || total >= MAX_BYTE_ALLOCS_IN_ONE_TIME) {
            throw new RuntimeException("can not alloc too much bytes:" + total);
        }

        byte[] bytes = new byte[total];
        buf = ByteBuffer.wrap(bytes);
        int bytesRead = 0;
        LogBuffer.instance.i(LOG_TAG_SERVERRESPONSE, "to read " + total + " bytes for result");
        do {
            int read = channel.read(buf);
            if (read < 0) {
                throw new EOFException("connection closed after " + bytesRead + " of " + total + " bytes");
            }
            bytesRead += read;
        } while (bytesRead < total);
        buf.rewind();

        // From here on, total tracks the body bytes not yet consumed.
        int attrCount = Packet.readInt(buf);
        total -= 4;

        // Each attribute needs at least its 8-byte descriptor, so the count is capped at the
        // remaining bytes divided by 8; e.g. a 100-byte body leaves 96 bytes and allows at most 12
        // attributes.
        if (attrCount < 0 || attrCount > total / 8) {
            throw new RuntimeException("invalid attribute count:" + attrCount);
        }

        attributes = new ArrayList<Attribute>(attrCount);
        for (int i = 0; i < attrCount; i++) {
            // Each descriptor is one key byte, three ignored bytes, then the value length; the
            // values follow after all descriptors.
            byte type = buf.get();
            buf.get();
            buf.get();
            buf.get();

            int length = Packet.readInt(buf);
            total -= 8;

            if (length < 0 || length > buf.remaining()) {
                throw new RuntimeException("invalid attribute length:" + length);
            }

            Attribute attr = new Attribute(length);
            attr.key = type;
            attributes.add(attr);
        }

        // Values come in descriptor order; each byte is XORed with 0x40 and then decoded with the
        // platform default charset.
        for (Attribute attr : attributes) {
            if (attr.valueLength() > buf.remaining()) {
                throw new RuntimeException("invalid attribute length:" + attr.valueLength());
            }
            byte[] bs = new byte[attr.valueLength()];
            buf.get(bs, 0, attr.valueLength());
            total -= attr.valueLength();
            for (int j = 0; j < attr.valueLength(); j++) {
                bs[j] ^= CODEC_XOR_ENCRYPT;
            }
            attr.value = new String(bs);
        }

        // The leftover bytes are the result text: each byte is XORed with 1 until a 0 or 1 byte
        // ends the text, e.g. 0x31 becomes 0x30. Bytes after the terminator are ignored.
        if (total > 0) {
            byte[] bs = new byte[total];
            buf.get(bs, 0, total);
            int len = 0;
            for (int i = 0; i < total; i++) {
                if (bs[i] == 0 || bs[i] == 1) {
                    break;
                }
                bs[i] ^= 1;
                len++;
            }

            byte[] resultBytes = new byte[len];
            System.arraycopy(bs, 0, resultBytes, 0, len);
            resultText = new String(resultBytes);
        }
    }
}
