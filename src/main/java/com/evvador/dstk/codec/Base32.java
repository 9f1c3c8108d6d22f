package com.evvador.dstk.codec;

/**
 * RFC 4648 Base32 (alphabet A-Z2-7, '=' padding to 8-character quanta), without line breaks.
 */
public class Base32 {

    public static byte[] encode(byte[] data) {
        return new org.apache.commons.codec.binary.Base32().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return new org.apache.commons.codec.binary.Base32().decode(data);
    }

    public static byte[] decode(String data) {
        return new org.apache.commons.codec.binary.Base32().decode(data);
    }
}
