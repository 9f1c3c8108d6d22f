/*
 * Tests the format-preserving DPC1 ciphers nested in NonAlphabetAgnosticCipher. Each demo main
 * runs in its own JVM and must print deciphered texts equal to its plain text. The ECB and CBC
 * 16-bit ciphers must give back even-length text and print nothing with a two-bound alphabet. The
 * 8-bit PCBC cipher must keep its ciphertext inside the alphabet and decrypt under every byte IV.
 */
package com.evvador.dstk.crypto.fpe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.TestSupport;
import com.evvador.dstk.TestSupport.Result;
import com.evvador.dstk.crypto.fpe.NonAlphabetAgnosticCipher.DPC1CBC16bits;
import com.evvador.dstk.crypto.fpe.NonAlphabetAgnosticCipher.DPC1ECB16bits;
import com.evvador.dstk.crypto.fpe.NonAlphabetAgnosticCipher.DPC1PCBC8bits;

public class DPC1Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Pairs of inclusive bounds: A–Z, a–z and the single space, 53 characters in all.
     */
    private static final char[] RANGES = { 'A', 'Z', 'a', 'z', ' ', ' ' };

    @Test
    public void demoMainsDecipherEveryText() throws Exception {
        String[] mains = { "DPC1ECBChar", "DPC1CBC8bits", "DPC1PCBC8bits", "DPC1ECB16bits", "DPC1CBC16bits" };
        // How many " OK" lines each main must print, in the same order as mains. DPC1ECBChar must
        // print none.
        int[] oks = { 0, 3, 3, 5, 5 };
        for (int m = 0; m < mains.length; m++) {
            // Starts the class as a separate process in the temporary folder and collects its exit
            // code and output.
            Result r = TestSupport.run(tmp.getRoot(), null,
                    "com.evvador.dstk.crypto.fpe.NonAlphabetAgnosticCipher." + mains[m]);
            assertEquals(r.toString(), 0, r.exit);
            assertFalse(r.out, r.out.contains("NOT ok") || r.out.contains("Exception"));
            // A limit of -1 keeps trailing empty strings, so n occurrences of " OK\n" always give
            // n+1 pieces, even when the output ends with one.
            assertEquals(r.out, oks[m], r.out.split(" OK\n", -1).length - 1);
            Matcher plain = Pattern.compile("PlainText      = (.*)\n").matcher(r.out);
            assertTrue(r.out, plain.find());
            Matcher dec = Pattern.compile("DecipheredText = (.*)\n").matcher(r.out);
            assertTrue(r.out, dec.find());
            // Every DecipheredText line is compared with the first PlainText line only.
            do {
                assertEquals(mains[m], plain.group(1), dec.group(1));
            } while (dec.find());
        }
    }

    /** Both 16-bit ciphers, with one key, give the text back (CBC with the given IV). */
    private static void assertSixteenBitRoundTrips(char[] ranges, byte[] text, short cbcIv) throws Exception {
        // The encrypting and decrypting instances are separate and share only the key generated by
        // the first, so decryption depends on the key and IV alone.
        DPC1ECB16bits ecbEnc = new DPC1ECB16bits(ranges);
        DPC1ECB16bits ecbDec = new DPC1ECB16bits(ranges);
        SecretKeySpec key = ecbEnc.generateKey();
        ecbEnc.init(Cipher.ENCRYPT_MODE, key);
        ecbDec.init(Cipher.DECRYPT_MODE, key);
        // ECB is given 0 as its IV argument.
        assertArrayEquals(text, ecbDec.decrypt(ecbEnc.encrypt(text, (short) 0), (short) 0));

        DPC1CBC16bits cbcEnc = new DPC1CBC16bits(ranges);
        DPC1CBC16bits cbcDec = new DPC1CBC16bits(ranges);
        cbcEnc.init(Cipher.ENCRYPT_MODE, key);
        cbcDec.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(text, cbcDec.decrypt(cbcEnc.encrypt(text, cbcIv), cbcIv));
    }

    @Test
    public void evenLengthTextsKeepTheirLastPair() throws Exception {
        // "abcd" is four characters, so two 16-bit pairs. The CBC IV 0x1234 is passed as a short.
        assertSixteenBitRoundTrips(RANGES, "abcd".getBytes("US-ASCII"), (short) 0x1234);
    }

    /** The default alphabet is a-z; a small alphabet inits; the 16-bit ciphers print nothing of the text. */
    @Test
    public void sixteenBitCiphersTakeSmallAlphabetsQuietly() throws Exception {
        // An Alphabet built without ranges has 26 characters.
        assertEquals(26, new Alphabet().getSize());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to catch anything the ciphers print. The finally
        // block restores it even when an assertion fails.
        System.setOut(new PrintStream(printed));
        try {
            // The range '0'–'5' holds six characters, and every character of "0123" lies inside
            // it.
            assertSixteenBitRoundTrips(new char[] { '0', '5' }, "0123".getBytes("US-ASCII"), (short) 7);
        } finally {
            System.setOut(out);
        }
        assertEquals("", printed.toString());
    }

    @Test
    public void pcbcDecryptsWithEveryIv() throws Exception {
        byte[] text = "apple Pie".getBytes("US-ASCII");
        DPC1PCBC8bits enc = new DPC1PCBC8bits(RANGES);
        DPC1PCBC8bits dec = new DPC1PCBC8bits(RANGES);
        SecretKeySpec key = enc.generateKey();
        enc.init(Cipher.ENCRYPT_MODE, key);
        dec.init(Cipher.DECRYPT_MODE, key);
        // IVs above the alphabet size and above 127 (negative as a byte) included.
        for (int iv = 0; iv < 256; iv++) {
            byte[] cipherText = enc.encrypt(text, (byte) iv);
            // The ciphertext keeps the text's length, and each of its characters is a letter or a
            // space.
            assertTrue(iv + "", new String(cipherText, "US-ASCII").matches("[A-Za-z ]{" + text.length + "}"));
            // Each IV is passed unchanged to the decrypting instance.
            assertArrayEquals(iv + "", text, dec.decrypt(cipherText, (byte) iv));
        }
    }
}
