/*
 * Each value is written as a uint32 big-endian length followed by its bytes: strings in
 * ISO-8859-1, integers in BigInteger's two's-complement form.
 */
package com.evvador.dstk.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Writes the SSH wire types of RFC 4251 read back by DSByteArrayReader.
 */
public class DSByteArrayWriter extends ByteArrayOutputStream {

    private void writeLengthAndBytes(byte[] b) {
        int n = b.length;
        // write(int) keeps only the low 8 bits, so these four calls emit the length big endian:
        // 300 gives 00 00 01 2C.
        write(n >>> 24);
        write(n >>> 16);
        write(n >>> 8);
        write(n);
        write(b, 0, n);
    }

    public void writeString(String s) throws IOException {
        writeLengthAndBytes(s.getBytes("ISO-8859-1"));
    }

    public void writeBigInteger(BigInteger i) {
        writeLengthAndBytes(i.toByteArray());
    }
}
