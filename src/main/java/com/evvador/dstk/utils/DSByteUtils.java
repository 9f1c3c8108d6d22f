package com.evvador.dstk.utils;

public class DSByteUtils {

    /**
     * True when the len bytes of a from aOff equal those of b from bOff; false also when a range
     * runs past its array.
     */
    public static boolean compareByteArray(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (aOff < 0 || bOff < 0 || len < 0 || aOff + len > a.length || bOff + len > b.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[aOff + i] != b[bOff + i]) {
                return false;
            }
        }
        return true;
    }
}
