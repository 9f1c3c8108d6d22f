package com.evvador.dstk.codec;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Reads the SSH wire types of RFC 4251: a string is a uint32 big-endian length followed by its
 * bytes, an mpint is such a string holding a two's-complement big-endian integer.
 */
public class DSByteArrayReader extends ByteArrayInputStream {

    public DSByteArrayReader(byte[] data) {
        super(data);
    }

    private byte[] readBytes() throws IOException {
        byte[] len = readFully(4);
        long n = ((len[0] & 0xFFL) << 24) | ((len[1] & 0xFF) << 16) | ((len[2] & 0xFF) << 8) | (len[3] & 0xFF);
        if (n > available()) {
            throw new EOFException("length " + n + " exceeds the " + available() + " bytes left");
        }
        return readFully((int) n);
    }

    private byte[] readFully(int n) throws IOException {
        if (n > available()) {
            throw new EOFException();
        }
        byte[] b = new byte[n];
        read(b, 0, n);
        return b;
    }

    public String readString() throws IOException {
        return new String(readBytes(), "ISO-8859-1");
    }

    public BigInteger readBigInteger() throws IOException {
        byte[] b = readBytes();
        return b.length == 0 ? BigInteger.ZERO : new BigInteger(b);
    }
}
