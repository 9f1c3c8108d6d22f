/*
 * Drives the DPC2CBC cipher only through the JCE API, after DSJCEProvider.init has registered it.
 * Random texts over a digit alphabet and a letter alphabet are packed to bytes, enciphered and
 * deciphered. Each result is checked for length, alphabet membership and round trip. A second test
 * covers split updates, a drawn IV and refused initialisations.
 */
package com.evvador.dstk.crypto.fpe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;

import com.evvador.dstk.DSJCEProvider;
import org.junit.Test;

/**
 * The JCE cipher DPC2CBC as DSJCEProvider registers it.
 */
public class DPC2CBCTest {

    /**
     * Eight-byte IV used by the fixed-IV specs; the last test shows that a 16-byte IV is refused.
     */
    private static final byte[] IV = { 3, 14, 15, 92, 65, 35, 89, 79 };

    @BeforeClass
    public static void registerProvider() throws Exception {
        DSJCEProvider.init();
    }

    /**
     * One-shot helper: each call gets a new Cipher, wraps the raw key as an AES SecretKeySpec and
     * passes the spec as parameters.
     */
    private static byte[] run(int mode, byte[] key, DPC2CBCParameterSpec spec, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("DPC2CBC");
        c.init(mode, new SecretKeySpec(key, "AES"), spec);
        return c.doFinal(in);
    }

    @Test
    public void encryptsAndDecryptsDigitsAndLettersKeepingFormat() throws Exception {
        // A fixed seed makes both keys and all texts the same on every run, so a failure repeats.
        Random rnd = new Random(7);
        byte[] key = new byte[16];
        byte[] wrongKey = new byte[16];
        rnd.nextBytes(key);
        rnd.nextBytes(wrongKey);
        // Two alphabets: ten digits, and 52 upper- and lower-case letters.
        for (char[] ranges : new char[][] { { '0', '9' }, { 'A', 'Z', 'a', 'z' } }) {
            Alphabet alphabet = new Alphabet(ranges);
            // The same spec object serves both directions, so encryption and decryption see the
            // same IV and ranges.
            DPC2CBCParameterSpec spec = new DPC2CBCParameterSpec(10, IV, ranges);
            for (int len = 1; len <= 40; len++) {
                char[] text = new char[len];
                for (int i = 0; i < len; i++) {
                    text[i] = alphabet.intToChar(rnd.nextInt(alphabet.getSize()));
                }
                String plain = new String(text);
                byte[] enc = run(Cipher.ENCRYPT_MODE, key, spec, alphabet.packStringToByteAlphabet(plain));
                // unpacking throws for any byte outside the alphabet
                String cipherText = alphabet.unpackByteAlphabetToString(enc);
                // The format is kept: the ciphertext has exactly as many characters as the plain
                // text.
                assertEquals(len, cipherText.length());
                assertEquals(plain, alphabet.unpackByteAlphabetToString(
                        run(Cipher.DECRYPT_MODE, key, spec, enc)));
                // Inequality is asserted only from 8 characters up. Shorter texts may encipher to
                // themselves by chance; a one-digit text, for example, has only ten possible
                // outputs.
                if (len >= 8) {
                    assertFalse(plain, plain.equals(cipherText));
                    assertFalse(plain, plain.equals(alphabet.unpackByteAlphabetToString(
                            run(Cipher.DECRYPT_MODE, wrongKey, spec, enc))));
                }
            }
        }
    }

    @Test
    public void updatesRandomIvParametersAndErrors() throws Exception {
        char[] digits = { '0', '9' };
        byte[] key = new byte[16];
        // Nineteen digits, so the split at 11 leaves 8 for doFinal.
        byte[] plain = new Alphabet(digits).packStringToByteAlphabet("4111111111111111111");
        byte[] oneShot = run(Cipher.ENCRYPT_MODE, key, new DPC2CBCParameterSpec(8, IV, digits), plain);

        // pieces given to update are processed as one message of the whole length
        Cipher c = Cipher.getInstance("DPC2/CBC/NoPadding");
        AlgorithmParameters params = AlgorithmParameters.getInstance("DPC2CBCParameterSpec");
        params.init(new DPC2CBCParameterSpec(8, IV, digits));
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), params);
        // update may hold back output, so only the concatenation of both outputs is compared with
        // the one-shot result.
        byte[] first = c.update(plain, 0, 11);
        byte[] rest = c.doFinal(plain, 11, plain.length - 11);
        byte[] pieces = Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, pieces, first.length, rest.length);
        assertArrayEquals(oneShot, pieces);

        // no IV: a random one is drawn and given back by getIV
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new DPC2CBCParameterSpec(8, null, digits));
        byte[] enc = c.doFinal(plain);
        assertArrayEquals(plain, run(Cipher.DECRYPT_MODE, key, new DPC2CBCParameterSpec(8, c.getIV(), digits), enc));

        try {
            // Init without any parameters fails with InvalidKeyException, not
            // InvalidAlgorithmParameterException.
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            fail("no parameters");
        } catch (InvalidKeyException expected) {
        }
        try {
            // A 16-byte IV, unlike the 8 bytes of IV, is refused when init is called.
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new DPC2CBCParameterSpec(8, new byte[16], digits));
            fail("16-byte IV");
        } catch (InvalidAlgorithmParameterException expected) {
        }
    }
}
