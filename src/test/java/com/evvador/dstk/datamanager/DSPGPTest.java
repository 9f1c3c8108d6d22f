package com.evvador.dstk.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.evvador.dstk.esb.DSMediation;
import com.evvador.dstk.esb.DSMessageMediation;
import com.evvador.dstk.esb.DSStreamMediation;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;

/** The OpenPGP jobs through DSPGPMessageFactory / DSPGPStreamFactory, with rings made here. */
public class DSPGPTest {

    /** Its [CDB] CDBName is dir/cdb, so the default [CDB] PGPName is dir/cdb.gpg: the public ring. */
    @ClassRule
    public static MediationFixture f = new MediationFixture("");

    private static String dir;
    private static final String TEXT = "Hello\nworld\n";
    private static final String ALICE = "Alice <alice@example.org>";

    /** Alice's and Bob's secret rings (RSA signing key, RSA encryption subkey), their passphrases in db.pwd. */
    @BeforeClass
    public static void setUp() throws Exception {
        dir = f.dir.getPath();
        OutputStream pub = new FileOutputStream(dir + "/cdb.gpg");
        for (String user : new String[] { ALICE, "Bob <bob@example.org>" }) {
            String name = user.substring(0, user.indexOf(' ')).toLowerCase();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
            kpg.initialize(1024);
            PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION,
                    new PGPKeyPair(PGPPublicKey.RSA_SIGN, kpg.generateKeyPair(), new Date()), user,
                    PGPEncryptedData.AES_128, (name + "pass").toCharArray(), true, null, null, new SecureRandom(),
                    "BC");
            gen.addSubKey(new PGPKeyPair(PGPPublicKey.RSA_ENCRYPT, kpg.generateKeyPair(), new Date()));
            OutputStream sec = new FileOutputStream(ring(name));
            gen.generateSecretKeyRing().encode(sec);
            sec.close();
            gen.generatePublicKeyRing().encode(pub);
            DSPasswordDatabaseManager.getInstance().addProfile(null, "PGP", ring(name), name + "pass");
        }
        pub.close();
    }

    private static String ring(String user) {
        return dir + "/" + user + ".skr";
    }

    /** A mediation as a caller configures it: its own secret ring and key, the public ring, the action. */
    private static DSMediation mediation(boolean stream, int action, String user, String... attrs) throws Exception {
        Properties p = new Properties();
        p.setProperty("dstkActionId", "" + action);
        p.setProperty("dstkMyTokenType", "PGP");
        p.setProperty("dstkMyTokenName", ring(user));
        p.setProperty("dstkKeyAlias", user.equals("alice") ? "Alice" : "Bob");
        p.setProperty("dstkCDBPGPName", dir + "/cdb.gpg");
        DSPGPFactory factory = stream ? new DSPGPStreamFactory(p) : new DSPGPMessageFactory(p);
        for (String a : attrs) {
            String[] kv = a.split("=", 2);
            if (kv[1].length() > 0)
                factory.putAttribute(kv[0], kv[1]);
            else
                factory.delAttribute(kv[0]);
        }
        return factory.getInstance();
    }

    /** Message: byte[] (or String) in and out; stream: the same bytes through exec on streams. */
    private static byte[] exec(DSMediation m, Object... in) throws Exception {
        if (m instanceof DSStreamMediation) {
            byte[][] b = new byte[in.length][];
            for (int i = 0; i < in.length; i++)
                b[i] = in[i] instanceof String ? ((String) in[i]).getBytes() : (byte[]) in[i];
            return MediationFixture.exec((DSStreamMediation) m, b);
        }
        Object out = ((DSMessageMediation) m).exec(in);
        return out instanceof String ? ((String) out).getBytes() : (byte[]) out;
    }

    private static void assertSigner(DSMediation m, boolean valid) {
        DSSignerInfo[] info = ((DSDataManager) m).getSignerInfo();
        assertEquals(1, info.length);
        assertEquals(ALICE, info[0].getSubject());
        assertEquals(valid, info[0].getStatus());
    }

    @Test
    public void signAttachedAndDetachedThenOpenSigned() throws Exception {
        for (boolean stream : new boolean[] { false, true }) {
            String[][] modes = { { "dstkOutputCompress=true" }, { "dstkOutputEncoding=ASCIIARMOR" },
                    { "dstkSignAttached=false" }, { "dstkSignAttached=false", "dstkOutputEncoding=ASCIIARMOR" } };
            for (String[] mode : modes) {
                byte[] signed = exec(mediation(stream, 1, "alice", mode), TEXT.getBytes());
                boolean armor = mode[mode.length - 1].endsWith("ARMOR");
                assertEquals(armor, new String(signed).startsWith("-----BEGIN PGP"));
                String enc = "dstkInputEncoding=" + (armor ? "ASCIIARMOR" : "");
                DSMediation v = mediation(stream, 2, "bob", enc);
                // detached: {content, signature}; with armor the message content is a String
                Object content = armor && !stream ? TEXT : TEXT.getBytes();
                byte[] out = mode[0].endsWith("false") ? exec(v, content, signed) : exec(v, signed);
                if (!mode[0].endsWith("false") || !stream)
                    assertEquals(TEXT, new String(out));
                assertSigner(v, true);
            }
        }
    }

    @Test
    public void textModeSignsCanonicalText() throws Exception {
        byte[] signed = exec(mediation(false, 1, "alice", "dstkInputEncoding=TEXT"), TEXT);
        assertTrue(new String(signed).contains("Hello\r\nworld\r\n"));
        assertEquals(PGPSignature.CANONICAL_TEXT_DOCUMENT,
                ((PGPOnePassSignatureList) new PGPObjectFactory(signed).nextObject()).get(0).getSignatureType());
        DSMediation v = mediation(false, 2, "bob", "dstkInputEncoding=TEXT");
        assertEquals(TEXT, new String(exec(v, signed)));
        assertSigner(v, true);
    }

    @Test
    public void tamperedMessageIsInvalid() throws Exception {
        byte[] signed = exec(mediation(false, 1, "alice"), TEXT.getBytes());
        String s = new String(signed, "ISO-8859-1");
        signed = s.replace("world", "World").getBytes("ISO-8859-1");
        DSMediation v = mediation(false, 2, "bob");
        assertEquals("Hello\nWorld\n", new String(exec(v, signed)));
        assertSigner(v, false);
    }

    /** Clear-signed text (as gpg --clearsign writes it) from a String, and with CRLF from a stream. */
    @Test
    public void clearSignedInputIsVerified() throws Exception {
        PGPSecretKey key = new PGPSecretKeyRing(new FileInputStream(ring("alice"))).getSecretKey();
        PGPSignatureGenerator gen = new PGPSignatureGenerator(PGPPublicKey.RSA_SIGN, PGPUtil.SHA256, "BC");
        gen.initSign(PGPSignature.CANONICAL_TEXT_DOCUMENT, key.extractPrivateKey("alicepass".toCharArray(), "BC"));
        gen.update("Hello\nworld".getBytes());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ArmoredOutputStream a = new ArmoredOutputStream(b);
        a.beginClearText(PGPUtil.SHA256);
        a.write("Hello\nworld\n".getBytes());
        a.endClearText();
        gen.generate().encode(new BCPGOutputStream(a));
        a.close();
        String clear = b.toString();
        for (boolean stream : new boolean[] { false, true }) {
            DSMediation v = mediation(stream, 2, "bob", "dstkInputEncoding=CLEARSIGN");
            assertEquals("Hello\nworld", new String(exec(v, stream ? clear.replace("\n", "\r\n").getBytes() : clear)));
            assertSigner(v, true);
        }
        DSMediation v = mediation(false, 2, "bob", "dstkInputEncoding=CLEARSIGN");
        exec(v, clear.replace("world", "World"));
        assertSigner(v, false);
    }

    private static int cipher(byte[] enveloped, String user) throws Exception {
        PGPPublicKeyEncryptedData d = (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) new PGPObjectFactory(
                enveloped).nextObject()).get(0);
        PGPSecretKey key = new PGPSecretKeyRingCollection(new FileInputStream(ring(user))).getSecretKey(d.getKeyID());
        return d.getSymmetricAlgorithm(key.extractPrivateKey((user + "pass").toCharArray(), "BC"), "BC");
    }

    /** dstkSymmetricCipherAlgorithm is an OID: AES-128 gives AES-128, the default 3DES. */
    @Test
    public void envelopeToTwoRecipientsOpenedByEach() throws Exception {
        byte[] env = exec(mediation(false, 3, "alice", "dstkEnvelopeRecipient=Bob", "dstkEnvelopeRecipient=alice@",
                "dstkSymmetricCipherAlgorithm=2.16.840.1.101.3.4.1.2"), TEXT.getBytes());
        assertEquals(PGPEncryptedData.AES_128, cipher(env, "bob"));
        // each recipient opens it, also the one that is not listed first
        for (String user : new String[] { "bob", "alice" })
            assertEquals(TEXT, new String(exec(mediation(false, 4, user), env)));

        byte[] armored = exec(mediation(true, 3, "alice", "dstkEnvelopeRecipient=Bob",
                "dstkOutputEncoding=ASCIIARMOR"), TEXT.getBytes());
        assertTrue(new String(armored).startsWith("-----BEGIN PGP MESSAGE"));
        assertEquals(TEXT, new String(exec(mediation(true, 4, "bob", "dstkInputEncoding=ASCIIARMOR"), armored)));
        assertEquals(PGPEncryptedData.TRIPLE_DES, cipher(exec(mediation(true, 3, "alice",
                "dstkEnvelopeRecipient=Bob"), TEXT.getBytes()), "bob"));
    }

    @Test
    public void signAndEnvelopeThenOpen() throws Exception {
        for (boolean stream : new boolean[] { false, true }) {
            byte[] env = exec(mediation(stream, 5, "alice", "dstkEnvelopeRecipient=Bob",
                    "dstkOutputEncoding=ASCIIARMOR"), TEXT.getBytes());
            for (int action : new int[] { 9, 6 }) {
                DSMediation m = mediation(stream, action, "bob", "dstkInputEncoding=ASCIIARMOR");
                assertEquals(TEXT, new String(exec(m, env)));
                assertSigner(m, true);
            }
        }
    }

    /** Without dstkCDBPGPName the public ring is [CDB] PGPName (here its default). */
    @Test
    public void publicRingDefaultsToCdbPgpName() throws Exception {
        byte[] signed = exec(mediation(false, 1, "alice"), TEXT.getBytes());
        DSMediation v = mediation(false, 2, "bob", "dstkCDBPGPName=");
        assertEquals(TEXT, new String(exec(v, signed)));
        assertSigner(v, true);
        byte[] env = exec(mediation(false, 3, "alice", "dstkCDBPGPName=", "dstkEnvelopeRecipient=Bob"), TEXT.getBytes());
        assertFalse(new String(env).contains("Hello"));
        assertEquals(TEXT, new String(exec(mediation(false, 4, "bob"), env)));
    }
}
