package com.evvador.dstk.datamanager;

import static com.evvador.dstk.datamanager.MediationFixture.mediation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.Properties;

import javax.naming.directory.BasicAttributes;

import org.junit.ClassRule;
import org.junit.Test;

import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSMessageMediation;

/** Cipher messages through their factory, with the secret keys of a JCEKS. */
public class CipherMediationTest {

    @ClassRule
    public static MediationFixture f = new MediationFixture("");

    private static Properties key(String alias, String... pairs) {
        Properties p = f.attrs(pairs);
        p.setProperty("dstkMyTokenType", "JCEKS");
        p.setProperty("dstkMyTokenName", f.secretJceks.getPath());
        p.setProperty("dstkKeyAlias", alias);
        return p;
    }

    private static Object run(DSMediationFactory fac, int action, Object in) throws Exception {
        return ((DSMessageMediation) mediation(fac, action)).exec(in);
    }

    /** Each algorithm and encoding, on input that is no multiple of the block size. */
    @Test
    public void encipherAndDecipher() throws Exception {
        String[][] keys = { { "aes128", "2.16.840.1.101.3.4.1.2" }, { "aes192", "2.16.840.1.101.3.4.1.22" },
                { "aes256", "2.16.840.1.101.3.4.1.42" }, { "des3", "1.2.840.113549.3.7" } };
        String text = "odd length text";
        for (String[] k : keys) {
            for (String enc : new String[] { "BIN", "B64", "B32" }) {
                Object out = run(new DSCipherMessageFactory(key(k[0], "dstkSymmetricCipherAlgorithm", k[1],
                        "dstkOutputEncoding", enc)), 7, text.getBytes());
                assertEquals(k[0] + enc, enc.equals("BIN"), out instanceof byte[]);
                Object back = run(new DSCipherMessageFactory(key(k[0], "dstkSymmetricCipherAlgorithm", k[1],
                        "dstkInputEncoding", enc, "dstkOutputEncoding", "TEXT")), 8, out);
                assertEquals(k[0] + enc, text, back);
            }
        }
        // TEXT in; the action taken from dstkActionId
        Object b64 = ((DSMessageMediation) new DSCipherMessageFactory(key("aes128", "dstkActionId", "7",
                "dstkInputEncoding", "TEXT", "dstkOutputEncoding", "B64")).getInstance()).exec("text");
        assertEquals("text", new String((byte[]) run(new DSCipherMessageFactory(key("aes128", "dstkInputEncoding",
                "B64")), 8, b64)));
    }

    /** A factory built from JNDI attributes has the default algorithm AES-128 too. */
    @Test
    public void attributesFactoryUsesTheDefaultAlgorithm() throws Exception {
        BasicAttributes attrs = new BasicAttributes(true);
        for (Map.Entry<Object, Object> e : key("aes128").entrySet())
            attrs.put((String) e.getKey(), e.getValue());
        byte[] out = (byte[]) run(new DSCipherMessageFactory(attrs), 7, "abc".getBytes());
        assertEquals("abc", new String((byte[]) run(new DSCipherMessageFactory(key("aes128")), 8, out)));
    }

    /** A decipher that fails is an error, not a null result; Base64 text is ASCII whatever the charset. */
    @Test
    public void decipherFailureThrowsAndBase64IgnoresTheCharset() throws Exception {
        try {
            run(new DSCipherMessageFactory(key("aes128", "dstkInputEncoding", "B64")), 8, "AAAA");
            fail("a truncated ciphertext deciphered");
        } catch (DSGenericException expected) {
        }
        Object b64 = run(new DSCipherMessageFactory(key("aes128", "dstkInputCharset", "UTF-16",
                "dstkInputEncoding", "TEXT", "dstkOutputEncoding", "B64")), 7, "text");
        assertTrue((String) b64, ((String) b64).matches("[A-Za-z0-9+/=]+"));
        assertEquals("text", run(new DSCipherMessageFactory(key("aes128", "dstkInputCharset", "UTF-16",
                "dstkInputEncoding", "B64", "dstkOutputEncoding", "TEXT")), 8, b64));
    }
}
