/*
 * Checks that SHA256_BCS and RIPEMD160_BCS digest a text as if every CR, LF and 0x1A byte were
 * removed, by comparing them with BouncyCastle's SHA-256 and RIPEMD160 of the stripped text.
 */
package com.evvador.dstk.security.md;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;
import java.security.Provider;

import org.junit.Test;

public class CrLfStrippingDigestTest {

    /** A provider holding the two digests, as a caller registers them. */
    private static final Provider PROVIDER = new Provider("DSTK-MD-TEST", 1.0, "test") {
        private static final long serialVersionUID = 1L;
        {
            put("MessageDigest.SHA256_BCS", SHA256_BCS.class.getName());
            put("MessageDigest.RIPEMD160_BCS", RIPEMD160_BCS.class.getName());
        }
    };

    @Test
    public void digestsSkipCrLfAndSub() throws Exception {
        // Removing the CR, LF and 0x1A bytes wherever they occur leaves exactly the bytes of
        // plain.
        byte[] text = "\r\nline one\r\n\n\u001aline two\r".getBytes("US-ASCII");
        byte[] plain = "line oneline two".getBytes("US-ASCII");
        String[][] pairs = { { "SHA256_BCS", "SHA-256" }, { "RIPEMD160_BCS", "RIPEMD160" } };
        for (int i = 0; i < pairs.length; i++) {
            byte[] expected = MessageDigest.getInstance(pairs[i][1], new org.bouncycastle.jce.provider.BouncyCastleProvider())
                    .digest(plain);
            MessageDigest md = MessageDigest.getInstance(pairs[i][0], PROVIDER);
            // The first 12 bytes go through the array update and the rest one byte at a time, so
            // both update paths must strip the same bytes.
            md.update(text, 0, 12);
            for (int j = 12; j < text.length; j++)
                md.update(text[j]);
            assertArrayEquals(pairs[i][0], expected, md.digest());
            // the digest resets the engine for the next message
            assertArrayEquals(pairs[i][0], expected, md.digest(text));
        }
    }
}
