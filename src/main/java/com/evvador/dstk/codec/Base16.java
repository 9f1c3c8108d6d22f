package com.evvador.dstk.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Hex encoding of a whole byte array through Base16Encoder: lowercase byte pairs separated by
 * ':', e.g. 89:50:4e:47.
 */
public class Base16 {

    public static byte[] encode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new Base16Encoder().encode(data, 0, data.length, out);
        } catch (IOException e) {
            // A ByteArrayOutputStream does not throw.
        }
        return out.toByteArray();
    }
}
