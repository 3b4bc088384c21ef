/*
 * One key/value attribute of a packet: a request attribute measures its value in bytes at once,
 * while a reply attribute starts from its announced length and gets its key and value later.
 */
package cn.gardario.oraleval.sdk;

/**
 * 包中的一个属性：一字节的键和一个字符串值
 */
final class Attribute {

    public int key;

    public String value;

    private final int valueLength;

    public Attribute(int key, String value) {
        this.key = key;
        this.value = value;
        this.valueLength = value.getBytes().length;
    }

    /**
     * 读取服务器回复时先只知道值的长度，键和值随后填入
     */
    public Attribute(int valueLength) {
        this.valueLength = valueLength;
    }

    public int valueLength() {
        return valueLength;
    }
}
