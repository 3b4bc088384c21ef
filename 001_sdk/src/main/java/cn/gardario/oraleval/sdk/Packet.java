/*
 * Serialises a request into one big-endian byte array. The array holds a type, the byte count of
 * everything after that count field, the number of attributes, an 8-byte header per attribute,
 * every value XORed with 0x40, and then the raw data slice.
 */
package cn.gardario.oraleval.sdk;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * 发给服务器的请求包：类型、其余部分的长度、属性个数、属性头、异或过的属性值，然后是数据
 */
final class Packet {

    // key applied to attribute values
    private static final int CODEC_XOR_ENCRYPT = 0x40;

    private final int type;
    private final Set<Attribute> attributes;
    private final byte[] data;
    private final int offset;
    private final int length;

    public Packet(int type, Set<Attribute> attributes) {
        this(type, attributes, null, 0, 0);
    }

    public Packet(int type, Set<Attribute> attributes, byte[] data, int offset, int length) {
        this.type = type;
        this.attributes = attributes;
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Walks the attribute set twice, once to measure and once to write the headers, and indexes
     * values by the order of the first walk, so the set must not change in between. Example: one
     * attribute "a:b:c" and a 3-byte slice give rest = 4 + 8 + 3 + 5 = 20 and a 28-byte array.
     */
    public byte[] toBytes() {
        byte[][] values = new byte[attributes.size()][];
        int rest = 4 + 8 * values.length + length;
        int i = 0;
        for (Attribute attr : attributes) {
            values[i] = attr.value.getBytes();
            rest += values[i++].length;
        }

        ByteBuffer buf = ByteBuffer.allocate(8 + rest);
        buf.putInt(type);
        buf.putInt(rest);
        buf.putInt(values.length);
        i = 0;
        for (Attribute attr : attributes) {
            buf.put((byte) attr.key);
            buf.put(new byte[3]);
            buf.putInt(values[i++].length);
        }
        for (byte[] value : values) {
            for (byte b : value) {
                buf.put((byte) (b ^ CODEC_XOR_ENCRYPT));
            }
        }
        if (data != null) {
            buf.put(data, offset, length);
        }
        return buf.array();
    }

    public static int readInt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).getInt();
    }

    public static int readInt(ByteBuffer buf) {
        return buf.getInt();
    }
}
