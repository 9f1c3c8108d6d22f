/*
 * Runs the streaming CMS and CAdES factories as a caller does. Their mediations exec from an input
 * stream to an output stream, and MediationFixture.exec feeds byte arrays through them. Action 6
 * opens input that is either signed or enveloped. main is a separate entry point, started in a
 * child JVM with a 32 MB heap, which opens a file with action 6. The large-input test uses it to
 * show that content bigger than that heap is streamed rather than held in memory.
 */
package com.evvador.dstk.datamanager;

import static com.evvador.dstk.datamanager.MediationFixture.exec;
import static com.evvador.dstk.datamanager.MediationFixture.mediation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;

import com.evvador.dstk.TestSupport;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSSignatureMediation;
import com.evvador.dstk.esb.DSStreamMediation;

/** CMS and CAdES streams through their factories, as a caller runs them. */
public class CMSStreamMediationTest {

    @ClassRule
    public static MediationFixture f = new MediationFixture("");

    private static String openAndCheckSigner(DSMediationFactory fac, int action, byte[]... in) throws Exception {
        // Runs the action on the given inputs, then checks the first signer's subject and status
        // before returning the content as text.
        DSStreamMediation m = (DSStreamMediation) mediation(fac, action);
        String out = new String(exec(m, in));
        assertEquals(MediationFixture.USER_DN, ((DSSignatureMediation) m).getSignerInfo()[0].getSubject());
        assertTrue(((DSSignatureMediation) m).getSignerInfo()[0].getStatus());
        return out;
    }

    /** Each action in BER and PEM; open (6) on signed and on enveloped input. */
    @Test
    public void everyActionInBerAndPem() throws Exception {
        for (String enc : new String[] { "BER", "PEM" }) {
            DSCMSStreamFactory out = new DSCMSStreamFactory(f.attrs("dstkEnvelopeRecipient", MediationFixture.USER_DN,
                    "dstkOutputEncoding", enc));
            DSCMSStreamFactory in = new DSCMSStreamFactory(f.attrs("dstkInputEncoding", enc));
            byte[] signed = exec((DSStreamMediation) mediation(out, 1), "signed".getBytes());
            // PEM output begins with "-----BEGIN", and BER output does not.
            assertEquals(enc, enc.equals("PEM"), new String(signed).startsWith("-----BEGIN"));
            assertEquals("signed", openAndCheckSigner(in, 2, signed));
            // Action 6 must open the signed stream as well.
            assertEquals("signed", openAndCheckSigner(in, 6, signed));

            byte[] env = exec((DSStreamMediation) mediation(out, 3), "enveloped".getBytes());
            assertEquals("enveloped", new String(exec((DSStreamMediation) mediation(in, 4), env)));
            // Action 6 also opens the enveloped stream, just as action 4 does.
            assertEquals("enveloped", new String(exec((DSStreamMediation) mediation(in, 6), env)));

            byte[] both = exec((DSStreamMediation) mediation(out, 5), "both".getBytes());
            // Action 9 opens the signed and enveloped stream and still reports the user as signer.
            assertEquals("both", openAndCheckSigner(in, 9, both));
        }
    }

    /** The caller of open (6) in a small heap: "user.jks input" prints the content's SHA-256. */
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        p.setProperty("dstkMyTokenType", "JKS");
        // args[0] is the user's JKS path and args[1] the file to open.
        p.setProperty("dstkMyTokenName", args[0]);
        p.setProperty("dstkKeyAlias", "user");
        // The opened content passes through a SHA-256 digest into a stream that discards it, so
        // this stream holds no content and only the hash is printed.
        DigestOutputStream out = new DigestOutputStream(OutputStream.nullOutputStream(), MessageDigest.getInstance("SHA-256"));
        ((DSStreamMediation) mediation(new DSCMSStreamFactory(p), 6)).exec(new FileInputStream(args[1]), out);
        // BigInteger with signum 1 reads the digest as positive. toString(16) drops leading zeros,
        // and the test builds its expected line the same way.
        System.out.println("sha256 " + new BigInteger(1, out.getMessageDigest().digest()).toString(16));
    }

    /** Open (6) streams what it reads: a signed and an enveloped stream larger than its heap. */
    @Test
    public void openStreamsWhatIsLargerThanTheHeap() throws Exception {
        File content = new File(f.dir, "content.bin");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // Blocks of 64 KiB written 768 times make 48 MiB, more than the child's 32 MB heap.
        byte[] block = new byte[1 << 16];
        FileOutputStream w = new FileOutputStream(content);
        for (int i = 0; i < 48 * 16; i++) {
            // Since i stays below 768, byte i of the block is set to the low 8 bits of i, so each
            // block written differs from the one before it.
            block[i % block.length] = (byte) i;
            w.write(block);
            sha.update(block);
        }
        w.close();
        // Ends with "\n" to match the line that main prints with println.
        String expected = "sha256 " + new BigInteger(1, sha.digest()).toString(16) + "\n";
        DSCMSStreamFactory fac = new DSCMSStreamFactory(f.attrs("dstkEnvelopeRecipient", MediationFixture.USER_DN));
        // Action 1 produces a signed stream and action 3 an enveloped one. main opens each of them
        // with action 6.
        for (int action : new int[] { 1, 3 }) {
            File opened = new File(f.dir, "action" + action + ".ber");
            OutputStream out = new FileOutputStream(opened);
            ((DSStreamMediation) mediation(fac, action)).exec(new FileInputStream(content), out);
            out.close();
            // The child runs main under -Xmx32m with the user's JKS and the file just written.
            TestSupport.Result r = TestSupport.run(f.dir, null, new String[] { "-Xmx32m" },
                    CMSStreamMediationTest.class.getName(), f.userJks.getPath(), opened.getPath());
            assertEquals(r.toString(), expected, r.out);
        }
    }

    @Test
    public void detachedSignatureIsCheckedAgainstItsContent() throws Exception {
        DSCMSStreamFactory fac = new DSCMSStreamFactory(f.attrs("dstkSignAttached", "false"));
        byte[] sig = exec((DSStreamMediation) mediation(fac, 1), "content".getBytes());
        // The right content verifies.
        openAndCheckSigner(fac, 2, sig, "content".getBytes());
        DSStreamMediation m = (DSStreamMediation) mediation(fac, 2);
        // Content that differs only in case is opened without an exception, and the signer's
        // status turns false.
        exec(m, sig, "CONTENT".getBytes());
        assertFalse(((DSSignatureMediation) m).getSignerInfo()[0].getStatus());
    }

    @Test
    public void cadesStreamSignsAndVerifies() throws Exception {
        // The CAdES stream signs with the SHA-256 digest OID, and the same factory verifies the
        // result.
        DSCAdESStreamFactory fac = new DSCAdESStreamFactory(f.attrs("dstkSignDigestAlgorithm", "2.16.840.1.101.3.4.2.1"));
        byte[] signed = exec((DSStreamMediation) mediation(fac, 1), "cades".getBytes());
        assertEquals("cades", openAndCheckSigner(fac, 2, signed));
    }

    /** A probe of a non-stream input is refused with its message, not a missing-resource error. */
    @Test(expected = IllegalArgumentException.class)
    public void isEnvelopedRefusesANonStream() throws Exception {
        // isEnveloped must throw IllegalArgumentException when given a String instead of a stream.
        new DSCMSStream().isEnveloped("not a stream");
    }
}
