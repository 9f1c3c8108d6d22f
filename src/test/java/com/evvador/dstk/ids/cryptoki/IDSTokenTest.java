/*
 * Tests a software token through the standard KeyStore interface. The ini configuration is written
 * once and the provider initialised. Each test then fills a TOKSOFT store, saves it to bytes with
 * the PIN and loads those bytes into a fresh instance, checking that keys, certificates, aliases
 * and data objects survive. The last test builds a token file by hand, so it recomputes the file's
 * HMAC before loading.
 */
package com.evvador.dstk.ids.cryptoki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.KeyGenerator;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.TestSupport;
import com.evvador.dstk.tools.tokedit.TokeditTest;

/** The IDS software token as the JCA key store "TOKSOFT" that DSJCEProvider registers. */
public class IDSTokenTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same PIN protects every store and load in this class, so reload can read back what the
     * store call wrote.
     */
    private static final char[] PIN = "userpin1".toCharArray();

    @BeforeClass
    public static void setUp() throws Exception {
        // The configuration is set up before DSJCEProvider.init() runs, so the TOKSOFT type can be
        // requested in every test.
        DSConfig.getInstance(TestSupport.writeIni(tmp.getRoot(), "[MyToken]\nCryptosystem=TOKSOFT\n").getPath());
        DSJCEProvider.init();
    }

    /**
     * Writes the store to memory and loads the bytes into a new instance, so a passing check shows
     * the data came through the saved form and not from the original object.
     */
    private static KeyStore reload(KeyStore ks) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PIN);
        KeyStore loaded = KeyStore.getInstance("TOKSOFT", "BC");
        loaded.load(new ByteArrayInputStream(out.toByteArray()), PIN);
        return loaded;
    }

    /**
     * Generates a BC secret key and stores it with no password and no chain; the caller keeps the
     * returned key to compare encodings after reading back.
     */
    private static Key secret(KeyStore ks, String alg, String alias) throws Exception {
        Key key = KeyGenerator.getInstance(alg, "BC").generateKey();
        ks.setKeyEntry(alias, key, null, null);
        return key;
    }

    /** Secret key values are kept plain in memory, so they come back as they were stored. */
    @Test
    public void secretKeysReadBackAsStored() throws Exception {
        KeyStore ks = KeyStore.getInstance("TOKSOFT", "BC");
        ks.load(null, PIN);
        String[] algs = { "DES", "DESede", "RC2", "AES" };
        Key[] keys = new Key[algs.length];
        for (int i = 0; i < algs.length; i++) {
            keys[i] = secret(ks, algs[i], "k" + i);
        }
        KeyStore loaded = reload(ks);
        for (int i = 0; i < algs.length; i++) {
            // Each key is checked twice: in the store it was written to and in the reloaded copy.
            assertArrayEquals(algs[i], keys[i].getEncoded(), ks.getKey("k" + i, null).getEncoded());
            assertArrayEquals(algs[i], keys[i].getEncoded(), loaded.getKey("k" + i, null).getEncoded());
        }
    }

    /**
     * certificate alias by serial, one alias per label; a key entry set again replaces the
     * old one, delete removes the whole entry, and a token saved after a delete loads every block.
     */
    @Test
    public void entriesAreReplacedDeletedAndSavedWhole() throws Exception {
        KeyStore ks = KeyStore.getInstance("TOKSOFT", "BC");
        ks.load(null, PIN);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "BC");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        Certificate first = TokeditTest.certificate(pair.getPublic(), "CN=First", pair);
        Certificate second = TokeditTest.certificate(pair.getPublic(), "CN=Second", pair);
        ks.setKeyEntry("k", pair.getPrivate(), null, new Certificate[] { first });
        // Setting alias k again replaces the first entry, so its certificate becomes second and no
        // extra alias appears.
        ks.setKeyEntry("k", pair.getPrivate(), null, new Certificate[] { second });
        assertEquals(second, ks.getCertificate("k"));
        assertEquals("k", ks.getCertificateAlias(second));
        assertEquals(Arrays.asList("k"), Collections.list(ks.aliases()));
        assertEquals(1, ks.size()); // a key and its certificate are one entry
        ks.deleteEntry("k");
        assertFalse(ks.containsAlias("k"));
        assertEquals(0, ks.size());

        Key a = secret(ks, "AES", "a");
        Key b = secret(ks, "AES", "b");
        Key c = secret(ks, "AES", "c");
        // Deleting a between other writes leaves a gap before d is added; the reload checks that
        // the saved file still yields b, c and d in that order with their own values.
        ks.deleteEntry("a");
        Key d = secret(ks, "AES", "d");
        KeyStore loaded = reload(ks);
        assertEquals(Arrays.asList("b", "c", "d"), Collections.list(loaded.aliases()));
        assertArrayEquals(b.getEncoded(), loaded.getKey("b", null).getEncoded());
        assertArrayEquals(c.getEncoded(), loaded.getKey("c", null).getEncoded());
        assertArrayEquals(d.getEncoded(), loaded.getKey("d", null).getEncoded());
        // d is a newly generated key, so its value differs from a's and the matches above cannot
        // come from the deleted entry.
        assertFalse(Arrays.equals(a.getEncoded(), d.getEncoded()));
    }

    /** A token that holds a data object loads. */
    @Test
    public void tokenWithDataObjectLoads() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new IDSToken().saveToken(out, PIN);
        IDSDataBlock data = new IDSDataBlock(null);
        data.commonAttributes.label = "data1";
        data.dataAttributes.application = "app".getBytes();
        data.value = "hello".getBytes();
        out.write(data.getRawBytes());
        byte[] file = out.toByteArray();
        // The 16 bytes at offsets 106 to 121 are zeroed, the HMAC is computed over the whole file
        // including the appended block, and the result is copied back into those same bytes.
        Arrays.fill(file, 106, 122, (byte) 0);
        System.arraycopy(CryptoEngine.generateTokenHMAC(file), 0, file, 106, 16);

        IDSToken token = new IDSToken();
        token.loadToken(new ByteArrayInputStream(file), PIN);
        // The data object's label is what the token lists as its alias.
        assertEquals(Arrays.asList("data1"), Collections.list(token.getBlockAliases()));
    }
}
