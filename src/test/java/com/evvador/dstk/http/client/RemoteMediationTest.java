/*
 * Drives the remote stream and message mediations against a server process that is started from
 * the test class path in the fixture's folder. Each remote result is cross-checked with the local
 * CMS, S/MIME and PGP mediations over the same keys. startStandIn adds the stranger to the CDB,
 * starts the process and reads its port from the first output line; remote() points every request
 * at that port, and stopStandIn ends the process. Tests that need other server behaviour, such as
 * an error with no body or an https endpoint, start their own loopback HttpServer on a free port
 * and stop it in finally.
 */
package com.evvador.dstk.http.client;

import static com.evvador.dstk.datamanager.MediationFixture.USER_DN;
import static com.evvador.dstk.datamanager.MediationFixture.STRANGER_DN;
import static com.evvador.dstk.datamanager.MediationFixture.exec;
import static com.evvador.dstk.datamanager.MediationFixture.mediation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.directory.BasicAttributes;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.params.HttpMethodParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.evvador.dstk.DSErrorCodeException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.datamanager.DSCMSMessageFactory;
import com.evvador.dstk.datamanager.DSDataManager;
import com.evvador.dstk.datamanager.DSPGPMessageFactory;
import com.evvador.dstk.datamanager.DSSMIMEFactory;
import com.evvador.dstk.datamanager.DSSigner;
import com.evvador.dstk.datamanager.MediationFixture;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSMessageMediation;
import com.evvador.dstk.esb.DSSignatureMediation;
import com.evvador.dstk.esb.DSStreamMediation;
import com.evvador.dstk.http.client.mime.DSFilePart;
import com.evvador.dstk.http.client.mime.DSIPart;
import com.evvador.dstk.http.client.mime.DSSignedMultipartRequestEntity;
import com.evvador.dstk.http.client.mime.DSStreamPartSource;
import com.evvador.dstk.http.client.mime.DSStringPart;
import com.evvador.dstk.http.client.ssl.DSClientInitializationError;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** Remote mediations against the DSServlet stand-in (dsservlet.DSServletStandIn, started here on loopback). */
public class RemoteMediationTest {

    /**
     * Built before startStandIn runs, so the server process finds the ini, key stores and CDB
     * already in place.
     */
    @ClassRule
    public static MediationFixture f = new MediationFixture("");

    /**
     * The OpenPGP user id given to Alice's key; pgp() expects it back as the signer subject.
     */
    static final String ALICE = "Alice <alice@example.org>";
    /**
     * digestOf results and dstkSignDigestAlgorithm values are compared against these OIDs.
     */
    static final String SHA1 = "1.3.14.3.2.26", SHA256 = "2.16.840.1.101.3.4.2.1", AES128 = "2.16.840.1.101.3.4.1.2";
    static Process servlet;
    /**
     * Set once from the server's first output line; remote() puts it into every default request.
     */
    static String port;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // the stranger becomes a second envelope recipient of the server's CDB
        FileOutputStream out = new FileOutputStream(new File(f.cdb, "usr/stranger.der"));
        // Written before the process starts, so the server's CDB holds the stranger as a second
        // recipient when it begins.
        out.write(f.strangerCert.getEncoded());
        out.close();
        // Uses the same java binary and class path as this JVM. The fixture folder is the working
        // directory, and stderr is inherited so server errors show in the test output.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "dsservlet.DSServletStandIn", "0").directory(f.dir)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        // DSTK_VAR also points the server at the fixture folder.
        pb.environment().put("DSTK_VAR", f.dir.getPath());
        servlet = pb.start();
        // Blocks until the server prints its first line. If the process ends first, readLine
        // returns null and the next line throws NullPointerException, failing the class set-up.
        String line = new BufferedReader(new InputStreamReader(servlet.getInputStream())).readLine();
        // Keeps the digits after the last colon: a line ending in ":51234" gives "51234". A line
        // without that ending is kept whole.
        port = line.replaceAll(".*:(\\d+)$", "$1");
    }

    @AfterClass
    public static void stopStandIn() {
        // servlet stays null if start threw, so there is nothing to destroy.
        if (servlet != null)
            servlet.destroy();
    }

    /** Factory attributes of a remote mediation on this machine's stand-in, for the user's key. */
    static Properties remote(String... pairs) {
        Properties p = f.attrs("dstkRemoteProtocol", "http", "dstkRemoteIpAddress", "127.0.0.1", "dstkRemotePort",
                port, "dstkClientLicensePath", new File(f.dir, "client.p12").getPath(), "dstkClientLicensePassword",
                "licpass", "dstkFormat", "cms", "dstkSignDigestAlgorithm", SHA1);
        for (int i = 0; i < pairs.length; i += 2)
            p.setProperty(pairs[i], pairs[i + 1]);
        return p;
    }

    static byte[] stream(int action, Properties p, byte[]... in) throws Exception {
        // Goes through MediationFixture.exec: one input uses the single-stream exec, several use
        // the stream-array form.
        return exec((DSStreamMediation) mediation(new DSRemoteStreamMediationFactory(p), action), in);
    }

    /** Opens or verifies locally with the CMS message mediation of the given store; checks the signer. */
    static String local(int action, String store, String alias, Object... in) throws Exception {
        // The store and alias pick the key that opens or verifies; the USER_DN recipient matters
        // only when action 3 or 5 envelopes locally.
        DSMessageMediation m = (DSMessageMediation) mediation(new DSCMSMessageFactory(f.attrs("dstkMyTokenName",
                store, "dstkKeyAlias", alias, "dstkEnvelopeRecipient", USER_DN)), action);
        // A lone input is passed as itself, several as an array, such as a detached signature
        // followed by its content.
        Object out = in.length == 1 ? m.exec(in[0]) : m.exec(in);
        // Signer checks run only after actions 2 and 9; the first signer must be the user and must
        // verify.
        if (action == 2 || action == 9) {
            assertEquals(USER_DN, ((DSSignatureMediation) m).getSignerInfo()[0].getSubject());
            assertTrue(((DSSignatureMediation) m).getSignerInfo()[0].getStatus());
        }
        return out == null ? null : new String((byte[]) out, "ISO-8859-1");
    }

    static String digestOf(byte[] signature) throws Exception {
        return signerOf(signature).getDigestAlgOID();
    }

    /** Every action of the stream mediation; each result is checked with the local CMS mediation. */
    @Test
    public void streamMediation() throws Exception {
        String user = f.userJks.getPath(), stranger = f.strangerJks.getPath();
        // No digest is named here, so the remote() default applies and the signature carries SHA1.
        byte[] attached = stream(1, remote(), "data".getBytes());
        assertEquals(SHA1, digestOf(attached));
        assertEquals("data", local(2, user, "user", attached));
        // Overrides both the attachment and the default digest; the local check then gets the
        // signature and the content separately.
        byte[] detached = stream(1, remote("dstkSignAttached", "false", "dstkSignDigestAlgorithm", SHA256),
                "data".getBytes());
        assertEquals(SHA256, digestOf(detached));
        local(2, user, "user", detached, "data".getBytes());

        // Remote actions 2 and 7 both return the content of an attached signature.
        assertEquals("data", new String(stream(2, remote(), attached)));
        assertEquals("data", new String(stream(7, remote(), attached)));
        // A detached signature is sent to action 7 with its content as a second input.
        stream(7, remote("dstkSignAttached", "false"), detached, "data".getBytes());

        byte[] env = stream(3, remote("dstkEnvelopeRecipient", USER_DN, "dstkSymmetricCipherAlgorithm", AES128),
                "one".getBytes());
        assertEquals("one", local(4, user, "user", env));
        DSRemoteStreamMediationFactory two = new DSRemoteStreamMediationFactory(remote("dstkEnvelopeRecipient",
                USER_DN, "dstkSymmetricCipherAlgorithm", AES128));
        // Adds the stranger as a second recipient instead of replacing the user, so both stores
        // below open the same envelope.
        two.putAttribute("dstkEnvelopeRecipient", STRANGER_DN);
        env = exec((DSStreamMediation) mediation(two, 3), "two".getBytes());
        assertEquals("two", local(4, user, "user", env));
        assertEquals("two", local(4, stranger, "stranger", env));
        // An envelope made locally must open remotely, the reverse of the checks above.
        byte[] localEnv = local(3, user, "user", "one".getBytes()).getBytes("ISO-8859-1");
        assertEquals("one", new String(stream(4, remote(), localEnv)));

        byte[] both = stream(5, remote("dstkEnvelopeRecipient", USER_DN, "dstkSymmetricCipherAlgorithm", AES128),
                "both".getBytes());
        assertEquals("both", local(9, user, "user", both));
        // Signed and enveloped locally with action 5, then opened remotely with action 9.
        byte[] localBoth = (byte[]) ((DSMessageMediation) mediation(new DSCMSMessageFactory(f.attrs(
                "dstkEnvelopeRecipient", USER_DN)), 5)).exec("both".getBytes());
        assertEquals("both", new String(stream(9, remote(), localBoth)));
    }

    static byte[] message(int action, Properties p, byte[]... in) throws Exception {
        DSMessageMediation m = (DSMessageMediation) mediation(new DSRemoteMessageMediationFactory(p), action);
        // The message mediation answers in base64; the MIME decoder also accepts line breaks. The
        // cast to Object[] makes several inputs reach the array overload.
        return Base64.getMimeDecoder().decode((byte[]) (in.length == 1 ? m.exec(in[0]) : m.exec((Object[]) in)));
    }

    /** The message mediation (answers always base64): signatures, envelopes and the symmetric envelope. */
    @Test
    public void messageMediation() throws Exception {
        String user = f.userJks.getPath(), secret = f.secretJceks.getPath();
        byte[] signed = message(1, remote("dstkSignDigestAlgorithm", SHA256), "msg".getBytes());
        assertEquals(SHA256, digestOf(signed));
        assertEquals("msg", local(2, user, "user", signed));
        // Remote opening actions here take base64 input, so the decoded signature is encoded
        // again.
        assertEquals("msg", new String(message(7, remote(), Base64.getEncoder().encode(signed))));
        byte[] detached = message(1, remote("dstkSignAttached", "false"), "msg".getBytes());
        // A detached signature goes first, with its raw content after it.
        message(7, remote("dstkSignAttached", "false"), Base64.getEncoder().encode(detached), "msg".getBytes());

        // Reused for enveloping (action 3) and signing plus enveloping (action 5), both opened
        // with the user's key.
        Properties toUser = remote("dstkEnvelopeRecipient", USER_DN, "dstkSymmetricCipherAlgorithm", AES128);
        byte[] env = message(3, toUser, "env".getBytes());
        assertEquals("env", local(4, user, "user", env));
        assertEquals("env", new String(message(4, remote(), Base64.getEncoder().encode(env))));
        byte[] both = message(5, toUser, "both".getBytes());
        assertEquals("both", local(9, user, "user", both));
        assertEquals("both", new String(message(8, remote(), Base64.getEncoder().encode(both))));

        // A JCEKS token with an empty key alias and the secret key "aes256" as recipient. Action 9
        // then makes an envelope that a local action 4 opens from secret.jceks and remote action
        // 10 opens too.
        Properties kek = remote("dstkMyTokenType", "JCEKS", "dstkMyTokenName", secret, "dstkKeyAlias", "",
                "dstkEnvelopeRecipient", "aes256", "dstkSymmetricCipherAlgorithm", AES128);
        byte[] sym = message(9, kek, "symmetric".getBytes());
        DSMessageMediation open = (DSMessageMediation) mediation(new DSCMSMessageFactory(f.attrs("dstkMyTokenType",
                "JCEKS", "dstkMyTokenName", secret)), 4);
        assertEquals("symmetric", new String((byte[]) open.exec(sym)));
        assertEquals("symmetric", new String(message(10, kek, Base64.getEncoder().encode(sym))));
    }

    /** S/MIME and CAdES through the stream mediation: MIME entities travel as they are written. */
    @Test
    public void smimeAndCades() throws Exception {
        Properties smime = remote("dstkFormat", "smime", "dstkEnvelopeRecipient", USER_DN,
                "dstkSymmetricCipherAlgorithm", AES128);
        byte[] signed = stream(1, smime, "mail".getBytes());
        DSMessageMediation m = (DSMessageMediation) mediation(new DSSMIMEFactory(f.attrs()), 2);
        // The server's bytes are parsed back into a MIME entity for the local S/MIME mediation.
        assertEquals("mail", new String((byte[]) m.exec(new MimeBodyPart(new ByteArrayInputStream(signed)))));
        assertTrue(((DSSignatureMediation) m).getSignerInfo()[0].getStatus());
        assertEquals("mail", new String(stream(2, smime, signed)));
        byte[] detached = stream(1, remote("dstkFormat", "smime", "dstkSignAttached", "false"), "mail".getBytes());
        // A detached S/MIME signature travels as a multipart/signed entity.
        assertTrue(new String(detached).contains("multipart/signed"));
        assertEquals("mail", new String(stream(7, smime, detached)));
        byte[] env = stream(3, smime, "mail".getBytes());
        assertEquals("mail", new String((byte[]) ((DSMessageMediation) mediation(new DSSMIMEFactory(f.attrs()), 4))
                .exec(new MimeBodyPart(new ByteArrayInputStream(env)))));

        byte[] cades = stream(1, remote("dstkFormat", "cades-base"), "cades".getBytes());
        // The cades-base format must add the signing-certificate signed attribute that plain CMS
        // signing lacks.
        assertTrue(signerOf(cades).getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificate) != null);
        assertEquals("cades", local(2, f.userJks.getPath(), "user", cades));
    }

    /** OpenPGP (format pgp) with Alice's rings made here: the public ring is the server's default cdb.gpg. */
    @Test
    public void pgp() throws Exception {
        String alice = new File(f.dir, "alice.skr").getPath();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
        kpg.initialize(1024);
        // Alice's master key signs, and her secret ring is protected by "alicepass" with AES_128.
        PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, new PGPKeyPair(
                PGPPublicKey.RSA_SIGN, kpg.generateKeyPair(), new Date()), ALICE, PGPEncryptedData.AES_128,
                "alicepass".toCharArray(), true, null, null, new SecureRandom(), "BC");
        gen.addSubKey(new PGPKeyPair(PGPPublicKey.RSA_ENCRYPT, kpg.generateKeyPair(), new Date()));
        FileOutputStream out = new FileOutputStream(alice);
        gen.generateSecretKeyRing().encode(out);
        out.close();
        // The public ring sits next to the CDB directory as cdb.gpg, where the server looks by
        // default.
        out = new FileOutputStream(f.cdb.getPath() + ".gpg");
        gen.generatePublicKeyRing().encode(out);
        out.close();
        // Registers Alice's ring password with a null user, so the PGP token opens without a
        // password attribute.
        DSPasswordDatabaseManager.getInstance().addProfile(null, "PGP", alice, "alicepass");
        Properties pgp = remote("dstkFormat", "pgp", "dstkMyTokenType", "PGP", "dstkMyTokenName", alice,
                "dstkKeyAlias", "Alice", "dstkEnvelopeRecipient", "alice@example.org", "dstkSymmetricCipherAlgorithm",
                AES128);
        // The local factory gets a copy of the remote settings plus the public ring path, because
        // local verification has no server default to fall back on.
        Properties local = new Properties();
        local.putAll(pgp);
        local.setProperty("dstkCDBPGPName", f.cdb.getPath() + ".gpg");
        DSPGPMessageFactory fac = new DSPGPMessageFactory(local);

        byte[] signed = stream(1, pgp, "pgp".getBytes());
        DSMessageMediation m = (DSMessageMediation) mediation(fac, 2);
        assertEquals("pgp", new String((byte[]) m.exec(signed)));
        assertEquals(ALICE, ((DSSignatureMediation) m).getSignerInfo()[0].getSubject());
        assertTrue(((DSSignatureMediation) m).getSignerInfo()[0].getStatus());
        assertEquals("pgp", new String(stream(7, pgp, signed)));
        // From here on the remote signatures are detached, so the verify call sends the signature
        // and then the content.
        pgp.setProperty("dstkSignAttached", "false");
        stream(7, pgp, stream(1, pgp, "pgp".getBytes()), "pgp".getBytes());

        byte[] env = stream(3, pgp, "pgp".getBytes());
        assertEquals("pgp", new String((byte[]) ((DSMessageMediation) mediation(fac, 4)).exec(env)));
        // An envelope made locally with action 3 must open remotely with action 4.
        assertEquals("pgp", new String(stream(4, pgp, (byte[]) ((DSMessageMediation) mediation(fac, 3))
                .exec("pgp".getBytes()))));
        byte[] both = stream(5, pgp, "pgp".getBytes());
        assertEquals("pgp", new String((byte[]) ((DSMessageMediation) mediation(fac, 9)).exec(both)));
        // Remote action 8 opens what remote action 5 signed and enveloped, as local action 9 did
        // above.
        assertEquals("pgp", new String(stream(8, pgp, both)));
    }

    /** Errors of the server arrive with its facility, reason and message; so does a page it cannot read. */
    @Test
    public void serverErrors() throws Exception {
        // unknown alias, wrong password: the same error as the local mediation gives with that signer
        for (String[] bad : new String[][] { { "nosuch", null }, { "user", "wrong" } }) {
            // The local CMS mediation runs with the same bad signer to record the error the remote
            // call must reproduce.
            DSMessageMediation m = (DSMessageMediation) mediation(new DSCMSMessageFactory(f.attrs()), 1);
            ((DSDataManager) m).setSignerKeyStore(new DSSigner(bad[0], bad[1], "JKS", f.userJks.getPath(), bad[1]));
            DSErrorCodeException expected = null;
            try {
                m.exec("x".getBytes());
            } catch (Exception e) {
                // A non-DSErrorCodeException fails here with ClassCastException. If nothing is
                // thrown, expected stays null and the assertions below throw NullPointerException.
                expected = (DSErrorCodeException) e;
            }
            try {
                // A null password is sent as an empty dstkRemoteTokenPassword.
                stream(1, remote("dstkKeyAlias", bad[0], "dstkRemoteTokenPassword", bad[1] == null ? "" : bad[1]),
                        "x".getBytes());
                // fail throws an AssertionError, which the DSRemoteActionException catch does not
                // match.
                fail(bad[0]);
            } catch (DSRemoteActionException e) {
                assertEquals(expected.getFacilityCode(), e.getFacilityCode());
                assertEquals(expected.getReasonCode(), e.getReasonCode());
                assertEquals(((Exception) expected).getMessage(), e.getMessage());
            }
        }
        byte[] detached = stream(1, remote("dstkSignAttached", "false"), "data".getBytes());
        try {
            // The signature covers "data" but "DATA" is offered, so the server must report a
            // verification failure naming the signer.
            stream(7, remote("dstkSignAttached", "false"), detached, "DATA".getBytes());
            fail("verified other content");
        } catch (DSRemoteActionException e) {
            assertEquals(0xE0260000, e.getFacilityCode());
            assertEquals(12, e.getReasonCode());
            assertEquals("Signature not verified: " + USER_DN, e.getMessage());
        }

        // an error answer with an empty body
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Reads the request, then answers status 500 with length -1, which sends no response body.
        empty.createContext("/DSServlet", x -> {
            x.getRequestBody().close();
            x.sendResponseHeaders(500, -1);
            x.close();
        });
        empty.start();
        try {
            // Only the port changes, so the request reaches the empty-answer server instead of the
            // process.
            stream(2, remote("dstkRemotePort", "" + empty.getAddress().getPort()), "x".getBytes());
            fail("empty answer");
        } catch (DSRemoteActionException e) {
            assertEquals(0xE0260000, e.getFacilityCode());
            assertEquals(311, e.getReasonCode());
        } finally {
            empty.stop(0);
        }
    }

    /**
     * Over https the licence check stays: without a client licence file the set-up fails; with a key
     * store that holds no licence, the server certificate (not issued by the licence root) is refused.
     */
    @Test
    public void httpsIsRefusedByTheLicenceCheck() throws Exception {
        // The https server presents the user's certificate, which is issued by the test CA.
        KeyStore serverKeys = KeyStore.getInstance("JKS");
        serverKeys.load(new FileInputStream(f.userJks), MediationFixture.PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, MediationFixture.PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source mean the platform defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/DSServlet", x -> {
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        // Same path as remote()'s dstkClientLicensePath; it does not exist yet, so the first call
        // finds no licence file.
        File licence = new File(f.dir, "client.p12");
        Properties https = remote("dstkRemoteProtocol", "https", "dstkRemotePort", "" + server.getAddress().getPort());
        try {
            try {
                stream(1, https, "x".getBytes());
                fail("no licence file");
            } catch (Exception e) {
                // The initialization error sits two causes down from the thrown exception.
                Throwable error = e.getCause().getCause();
                assertTrue(error.toString(), error instanceof DSClientInitializationError);
                assertTrue(error.getCause() instanceof FileNotFoundException);
            }
            // An empty PKCS12 store saved with "licpass", the dstkClientLicensePassword from
            // remote(), so the file opens but holds no licence.
            KeyStore empty = KeyStore.getInstance("PKCS12");
            empty.load(null, null);
            FileOutputStream out = new FileOutputStream(licence);
            empty.store(out, "licpass".toCharArray());
            out.close();
            try {
                stream(1, https, "x".getBytes());
                fail("passed the licence check");
            } catch (DSIOException e) {
                Throwable cause = e.getCause();
                // Walks the cause chain until it reaches the CertificateException, however deeply
                // it is wrapped.
                while (cause != null && !(cause instanceof CertificateException))
                    cause = cause.getCause();
                assertTrue(e.getCause().toString(), cause != null);
                assertEquals("Could not validate certificate signature.", cause.getMessage());
            }
        } finally {
            server.stop(0);
            // Removing client.p12 in finally keeps later tests from finding a licence file.
            licence.delete();
        }
    }

    /** The request body carries the parts, a detached PEM signature over their contents and their order. */
    @Test
    public void signedMultipartRequestEntity() throws Exception {
        DSSigner signer = new DSSigner("user", "JKS", f.userJks.getPath(), MediationFixture.PASSWORD);
        // Like a stream that has only its first piece at hand.
        InputStream content = new ByteArrayInputStream("content".getBytes()) {
            public synchronized int available() {
                // Reports at most 3 bytes available, so the whole content comes out only if the
                // entity reads to the end rather than stopping at what available() reports.
                return Math.min(3, super.available());
            }
        };
        DSIPart[] parts = { new DSStringPart("cmd", "sign"),
                new DSFilePart("file", new DSStreamPartSource(content)) };
        DSSignedMultipartRequestEntity entity = new DSSignedMultipartRequestEntity(signer, parts,
                new HttpMethodParams());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeRequest(body);
        // The announced length must equal the bytes actually written.
        assertEquals(body.size(), entity.getContentLength());
        MimeMultipart form = new MimeMultipart(new ByteArrayDataSource(body.toByteArray(), entity.getContentType()));
        // Four fields are expected: the two parts, then P7Signature and P7FieldsOrder.
        String[] fields = new String[4];
        for (int i = 0; i < form.getCount(); i++) {
            String name = new ContentDisposition(form.getBodyPart(i).getHeader("Content-Disposition")[0])
                    .getParameter("name");
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            form.getBodyPart(i).getDataHandler().writeTo(value);
            // Each field is recorded as name=value for the assertions below.
            fields[i] = name + "=" + value;
        }
        assertEquals("cmd=sign", fields[0]);
        assertEquals("file=content", fields[1]);
        assertEquals("P7FieldsOrder=cmd,file", fields[3]);
        // Strips the field name, leaving the PEM text of the signature.
        String pem = fields[2].substring("P7Signature=".length());
        assertTrue(pem, pem.startsWith("-----BEGIN"));
        DSMessageMediation m = (DSMessageMediation) mediation(new DSCMSMessageFactory(f.attrs("dstkInputEncoding",
                "PEM")), 2);
        // The detached signature covers the part contents joined in field order: "sign" plus
        // "content" gives "signcontent".
        m.exec(new Object[] { pem.getBytes(), "signcontent".getBytes() });
        assertTrue(((DSSignatureMediation) m).getSignerInfo()[0].getStatus());
    }

    /** JNDI object factories: from directory attributes; anything but a Reference gives no object. */
    @Test
    public void jndiFactories() throws Exception {
        BasicAttributes attrs = new BasicAttributes(true);
        // Copies the default remote settings into directory attributes; remote() builds the same
        // Properties on each call.
        for (String name : remote().stringPropertyNames())
            attrs.put(name, remote().getProperty(name));
        // The five-argument form builds the factory from the attributes alone.
        DSMediationFactory fac = (DSMediationFactory) new DSRemoteStreamMediationFactoryJNDI().getObjectInstance(null,
                null, null, null, attrs);
        assertEquals("jndi", local(2, f.userJks.getPath(), "user",
                exec((DSStreamMediation) mediation(fac, 1), "jndi".getBytes())));
        // A String is not a Reference, so both JNDI factories return null.
        assertNull(new DSRemoteStreamMediationFactoryJNDI().getObjectInstance("x", null, null, null));
        assertNull(new DSRemoteMessageMediationFactoryJNDI().getObjectInstance("x", null, null, null));
    }

    static SignerInformation signerOf(byte[] signature) throws Exception {
        // Takes the first signer of the CMS signature; the signatures here have one.
        return (SignerInformation) new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next();
    }
}
