/*
 * Drives the CMS and CAdES message factories as a caller does. Each test builds a factory from
 * MediationFixture attributes with a few overrides, gets a mediation for an action number and
 * calls exec on bytes or a String. Going by the assertions, action 1 signs, 2 opens a signature, 3
 * envelopes, 4 opens an envelope, 5 signs and envelopes, and 9 opens that result. The signer is
 * the fixture's user, certified by the fixture CA. The tests cover attached and detached
 * signatures, each output encoding, secret-key recipients, a signer unknown to the store and the
 * CAdES signing-certificate attribute.
 */
package com.evvador.dstk.datamanager;

import static com.evvador.dstk.datamanager.MediationFixture.mediation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.ClassRule;
import org.junit.Test;

import com.evvador.dstk.DSCMSException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSMessageMediation;
import com.evvador.dstk.esb.DSSignatureMediation;

/** CMS and CAdES messages through their factories, as a caller runs them. */
public class CMSMessageMediationTest {

    @ClassRule
    public static MediationFixture f = new MediationFixture("");

    private static Object run(DSMediationFactory fac, int action, Object in) throws Exception {
        // Returns what exec gives. In the encoding test, that is byte[] for BER and String for PEM
        // and B64.
        return ((DSMessageMediation) mediation(fac, action)).exec(in);
    }

    private static void assertSignedByUser(DSMediationFactory fac, Object signed, String content) throws Exception {
        // Opens with action 2, then checks the content and the first signer's status, subject and
        // issuer against the fixture's user and CA.
        DSMessageMediation m = (DSMessageMediation) mediation(fac, 2);
        assertEquals(content, new String((byte[]) m.exec(signed)));
        DSSignerInfo info = ((DSSignatureMediation) m).getSignerInfo()[0];
        assertTrue(info.getStatus());
        assertEquals(MediationFixture.USER_DN, info.getSubject());
        assertEquals(MediationFixture.CA_DN, info.getIssuer());
    }

    @Test
    public void signAttachedAndDetachedThenOpenSigned() throws Exception {
        DSCMSMessageFactory fac = new DSCMSMessageFactory(f.attrs());
        Object signed = run(fac, 1, "attached".getBytes());
        assertSignedByUser(fac, signed, "attached");
        // The same signed message must also verify when dstkCDBJKSName names the fixture's trust
        // JKS.
        assertSignedByUser(new DSCMSMessageFactory(f.attrs("dstkCDBJKSName", f.trustJks.getPath())), signed, "attached");

        DSCMSMessageFactory detached = new DSCMSMessageFactory(f.attrs("dstkSignAttached", "false"));
        byte[] sig = (byte[]) run(detached, 1, "detached".getBytes());
        // With dstkSignAttached false, the CMS structure holds no content, so getSignedContent
        // returns null.
        assertEquals(null, new CMSSignedData(sig).getSignedContent());
        DSMessageMediation m = (DSMessageMediation) mediation(fac, 2);
        // A detached signature is opened with an Object[] holding the signature first and the
        // content second.
        m.exec(new Object[] { sig, "detached".getBytes() });
        assertTrue(((DSSignatureMediation) m).getSignerInfo()[0].getStatus());
        try {
            // An empty content must raise DSCMSException rather than return a signer status.
            m.exec(new Object[] { sig, new byte[0] });
            fail("a detached signature verified without its content");
        } catch (DSCMSException expected) {
        }
    }

    /** Every action with each output encoding; the opening side also asks for that output encoding. */
    @Test
    public void envelopeAndSignAndEnvelopeInEachEncoding() throws Exception {
        for (String enc : new String[] { "BER", "PEM", "B64" }) {
            // The recipient is the fixture user's DN, whose key the opening factory also holds.
            DSCMSMessageFactory out = new DSCMSMessageFactory(f.attrs("dstkEnvelopeRecipient", MediationFixture.USER_DN,
                    "dstkOutputEncoding", enc));
            DSCMSMessageFactory in = new DSCMSMessageFactory(f.attrs("dstkInputEncoding", enc, "dstkOutputEncoding", enc));
            Object env = run(out, 3, "enveloped".getBytes());
            // Only BER output comes back as byte[]. PEM and B64 come back as String. The encoding
            // name serves as the assertion message.
            assertEquals(enc, !enc.equals("BER"), env instanceof String);
            assertEquals("enveloped", asString(run(in, 4, env)));

            Object both = run(out, 5, "both".getBytes());
            DSMessageMediation m = (DSMessageMediation) mediation(in, 9);
            assertEquals(enc, "both", asString(m.exec(both)));
            assertEquals(MediationFixture.USER_DN, ((DSSignatureMediation) m).getSignerInfo()[0].getSubject());
        }
    }

    private static String asString(Object o) {
        // Accepts both shapes, because the type exec returns depends on the encoding.
        return o instanceof byte[] ? new String((byte[]) o) : (String) o;
    }

    /** key(alias) recipients are wrapped with that alias's key, not with the store's first. */
    @Test
    public void envelopeToSecretKeyRecipient() throws Exception {
        for (String alias : new String[] { "aes128", "aes256" }) {
            // Each alias names a secret key in the fixture's JCEKS store, and key(alias) selects
            // it as the recipient. One factory both envelopes and opens.
            DSCMSMessageFactory fac = new DSCMSMessageFactory(f.attrs("dstkMyTokenType", "JCEKS", "dstkMyTokenName",
                    f.secretJceks.getPath(), "dstkEnvelopeRecipient", "key(" + alias + ")"));
            Object env = run(fac, 3, "kek".getBytes());
            assertEquals(alias, "kek", new String((byte[]) run(fac, 4, env)));
        }
    }

    @Test
    public void signerNotInTheCertificateStoreIsRefused() throws Exception {
        // Signs with the stranger's JKS and alias. The default factory then opens the result.
        Object signed = run(new DSCMSMessageFactory(f.attrs("dstkMyTokenName", f.strangerJks.getPath(), "dstkKeyAlias",
                "stranger")), 1, "forged".getBytes());
        DSMessageMediation m = (DSMessageMediation) mediation(new DSCMSMessageFactory(f.attrs()), 2);
        try {
            m.exec(signed);
            fail("accepted");
        } catch (DSCertPathBuilderException e) {
            DSSignerInfo info = ((DSSignatureMediation) m).getSignerInfo()[0];
            assertFalse(info.getStatus());
            assertEquals(MediationFixture.STRANGER_DN, info.getSubject());
        }
    }

    /** CAdES signs with the ESS signing-certificate attribute and, asked to, requires it. */
    @Test
    public void cadesSignsWithTheSigningCertificateAttribute() throws Exception {
        // dstkCheckSigCertificate true makes opening require the signing-certificate attribute.
        DSCAdESMessageFactory sha1 = new DSCAdESMessageFactory(f.attrs("dstkCheckSigCertificate", "true"));
        byte[] signed = (byte[]) run(sha1, 1, "cades".getBytes());
        assertNotNull(signerOf(signed).getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificate));
        assertSignedByUser(sha1, signed, "cades");
        DSMessageMediation m = (DSMessageMediation) mediation(sha1, 2);
        // A plain CMS signature has no such attribute. The CAdES mediation then reports status
        // false without throwing.
        m.exec(run(new DSCMSMessageFactory(f.attrs()), 1, "plain CMS".getBytes()));
        assertFalse(((DSSignatureMediation) m).getSignerInfo()[0].getStatus());

        // 2.16.840.1.101.3.4.2.1 is the SHA-256 OID. With it the signature carries
        // signingCertificateV2 instead of the SHA-1 based signingCertificate.
        DSCAdESMessageFactory sha256 = new DSCAdESMessageFactory(f.attrs("dstkSignDigestAlgorithm", "2.16.840.1.101.3.4.2.1"));
        signed = (byte[]) run(sha256, 1, "cades2".getBytes());
        assertNotNull(signerOf(signed).getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
        assertSignedByUser(sha256, signed, "cades2");
    }

    private static SignerInformation signerOf(byte[] signed) throws Exception {
        // Parses the message and takes its first signer.
        return (SignerInformation) new CMSSignedData(signed).getSignerInfos().getSigners().iterator().next();
    }
}
