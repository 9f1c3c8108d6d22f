/*
 * Round-trips data through the PEM stream encoder and decoder, the Base32 codec and license ids,
 * and checks that a changed license id string is rejected.
 */
package com.evvador.dstk.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.evvador.dstk.license.DSLicenseId;

public class CodecTest {

    @Test
    public void pemStreamsRoundTrip() throws Exception {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            // The product wraps when cast to byte, so the 1000 bytes take many different values.
            data[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        DSPEMEncoderOutputStream enc = new DSPEMEncoderOutputStream(pem);
        // The split at 100 bytes (33 groups of 3 plus 1) forces the encoder to carry a leftover
        // byte across the write boundary.
        enc.write(data, 0, 100);
        enc.write(data, 100, 900);
        enc.close();
        // 1000 bytes give 1336 Base64 characters, which is 20 full lines of 64 and a last line of
        // 56; the pattern accepts both CRLF and LF line endings.
        String[] lines = pem.toString("US-ASCII").split("\r?\n");
        assertEquals("-----BEGIN PKCS7-----", lines[0]);
        assertEquals(64, lines[1].length());
        assertEquals("-----END PKCS7-----", lines[lines.length - 1]);
        for (int i = 1; i < lines.length - 1; i++) {
            assertTrue("line " + i, lines[i].length() > 0 && lines[i].length() <= 64);
        }
        DSPEMDecoderInputStream dec = new DSPEMDecoderInputStream(new ByteArrayInputStream(pem.toByteArray()));
        assertArrayEquals(data, IOUtils.toByteArray(dec));
    }

    @Test
    public void base32AndLicenseIdsRoundTrip() throws Exception {
        // 6 bytes are 48 bits, which make 10 Base32 characters padded with = to a block of 16.
        assertEquals("MZXW6YTBOI======", new String(Base32.encode("foobar".getBytes())));
        assertEquals("foobar", new String(Base32.decode("MZXW6YTBOI======")));
        DSLicenseId id = new DSLicenseId(new BigInteger("123456789"));
        DSLicenseId back = new DSLicenseId(id.getString());
        assertTrue(back.isValid());
        assertEquals(new BigInteger("123456789"), back.getSerial());
        String s = id.getString();
        // The second character is swapped between B and C, so the string always changes, and
        // isValid must notice the change.
        String tampered = s.substring(0, 1) + (s.charAt(1) == 'B' ? 'C' : 'B') + s.substring(2);
        assertFalse(new DSLicenseId(tampered).isValid());
    }
}
