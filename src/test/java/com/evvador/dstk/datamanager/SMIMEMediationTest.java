/*
 * Runs S/MIME through DSSMIMEFactory the way a caller does. The fixture's user key signs, and the
 * user's own subject is the envelope recipient, so the same key store makes and opens every
 * message. run gets a fresh mediation with an action id and executes it on one input. openChecked
 * does the same, then asserts that the first signer verified and is the user.
 */
package com.evvador.dstk.datamanager;

import static com.evvador.dstk.datamanager.MediationFixture.mediation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.evvador.dstk.DSMessagingException;
import com.evvador.dstk.esb.DSMessageMediation;
import com.evvador.dstk.esb.DSSignatureMediation;

/** S/MIME through its factory, as a caller runs it. */
public class SMIMEMediationTest {

    @ClassRule
    public static MediationFixture f = new MediationFixture("");
    /**
     * Shared by the tests; built in setUp, after the class rule has made the key files.
     */
    private static DSSMIMEFactory fac;

    @BeforeClass
    public static void setUp() throws Exception {
        // Envelopes go to the user's own certificate, so user.jks can open them.
        fac = new DSSMIMEFactory(f.attrs("dstkEnvelopeRecipient", MediationFixture.USER_DN));
    }

    private static Object run(DSSMIMEFactory fac, int action, Object in) throws Exception {
        return ((DSMessageMediation) mediation(fac, action)).exec(in);
    }

    private static Object openChecked(int action, Object in) throws Exception {
        DSMessageMediation m = (DSMessageMediation) mediation(fac, action);
        Object out = m.exec(in);
        // Looks only at the first signer; each message here has a single signer.
        DSSignerInfo info = ((DSSignatureMediation) m).getSignerInfo()[0];
        assertTrue(info.getStatus());
        assertEquals(MediationFixture.USER_DN, info.getSubject());
        return out;
    }

    @Test
    public void everyAction() throws Exception {
        // Signing a String yields a MimeBodyPart; actions 2 and 6 below both open it back to the
        // same String.
        Object signed = run(fac, 1, "encapsulated");
        assertTrue(signed instanceof MimeBodyPart);
        assertEquals("encapsulated", openChecked(2, signed));
        assertEquals("encapsulated", openChecked(6, signed));

        // With dstkSignAttached false, signing bytes yields a MimeMultipart, and opening it
        // returns bytes rather than a String.
        Object detached = run(new DSSMIMEFactory(f.attrs("dstkSignAttached", "false")), 1, "detached".getBytes());
        assertTrue(detached instanceof MimeMultipart);
        assertEquals("detached", new String((byte[]) openChecked(2, detached)));

        // Action 3 output is opened by action 4 and by action 6 without a signer check; action 5
        // output is opened by 9 and 6 with one.
        Object env = run(fac, 3, "enveloped");
        assertEquals("enveloped", run(fac, 4, env));
        assertEquals("enveloped", run(fac, 6, env));

        Object both = run(fac, 5, "both");
        assertEquals("both", openChecked(9, both));
        assertEquals("both", openChecked(6, both));
    }

    /** A verifier given the certificates themselves, as the licence check does. */
    @Test
    public void openSignedAgainstGivenCertificates() throws Exception {
        DSSMIME verifier = new DSSMIME();
        verifier.setInputMessage(run(fac, 1, "licence"));
        // The verifier's trust comes only from this array holding the CA certificate, not from the
        // CDB.
        verifier.setCertStoreParameters(new DSCertStoreParameters(new X509Certificate[] { f.caCert }));
        verifier.openSigned();
        assertTrue(verifier.getSignerInfo()[0].getStatus());
    }

    /** Input that cannot be read is an error, not an empty part that gets signed. */
    @Test(expected = DSMessagingException.class)
    public void unreadableInputIsRefused() throws Exception {
        // Every read throws, so the mediation must raise DSMessagingException rather than sign an
        // empty part.
        run(fac, 1, new InputStream() {
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        });
    }
}
