package com.evvador.dstk.log;

/**
 * A slice of a byte array handed to the trace, which dumps the bytes at trace level.
 */
public class DSBuffer {

    byte[] data;

    int offset;

    int length;

    public DSBuffer(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public String toString() {
        return "byte[" + length + "]";
    }
}
