package com.evvador.dstk.datamanager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.TestSupport;
import com.evvador.dstk.esb.DSMediation;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSStreamMediation;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;

/**
 * Key material and configuration for running the mediations (CMS, CAdES, S/MIME, cipher, and
 * for OpenPGP, time stamps, remote mediations and the licence too), made fresh in a temporary folder {@link #dir}
 * by the class rule <code>@ClassRule public static MediationFixture f = new MediationFixture("");</code>
 * (the argument is appended to dstk.ini):
 * <ul>
 * <li>dstk.ini: [MyToken] Cryptosystem=JKS, Name=user.jks; [CDB] Type=Dir, CDBName=cdb,
 * CRLPath=crl; [PWDDB] PWDFile=db.pwd; plus the extra text given to the constructor;</li>
 * <li>cdb/ca.der: self-signed CA {@link #CA_DN}; cdb/usr/user.der: {@link #USER_DN}, issued by
 * the CA (found as envelope recipient by its subject); cdb/cfg/ for the CRL lock;</li>
 * <li>user.jks (JKS, alias "user"): the user's RSA key with the chain {user, CA};</li>
 * <li>stranger.jks (JKS, alias "stranger"): a self-signed key {@link #STRANGER_DN} not in the
 * CDB;</li>
 * <li>secret.jceks (JCEKS): secret keys "aes128", "aes192", "aes256" (AES) and "des3"
 * (DESede);</li>
 * <li>trust.jks (JKS): the CA as a trusted certificate entry, for dstkCDBJKSName;</li>
 * <li>crl/: empty until {@link #revoke} writes a CRL there, signed by the CA;</li>
 * <li>db.pwd: the password {@link #PASSWORD} of every store (type, path) for the current
 * user, added through DSPasswordDatabaseManager; key passwords fall back to it.</li>
 * </ul>
 * Before the class's tests it picks the ini with DSConfig.getInstance(ini) and runs
 * DSJCEProvider.init(), so make one fixture per test class (one JVM per class). {@link #attrs} gives the factory
 * attributes for signing with, or opening for, the user's key; {@link #mediation} and
 * {@link #exec(DSStreamMediation, byte[]...)} run a job as a caller does.
 */
public class MediationFixture extends ExternalResource {

    public static final String PASSWORD = "storepass1";
    public static final String CA_DN = "CN=DSTK Test CA,O=DSTK";
    public static final String USER_DN = "CN=Test User,O=DSTK";
    public static final String STRANGER_DN = "CN=Stranger,O=Elsewhere";

    public File dir, ini, cdb, crl, userJks, strangerJks, secretJceks, trustJks;
    public KeyPair caKeys, userKeys;
    public X509Certificate caCert, userCert, strangerCert;

    private final TemporaryFolder tmp = new TemporaryFolder();
    private final String extraIni;

    public MediationFixture(String extraIni) {
        this.extraIni = extraIni;
    }

    protected void after() {
        tmp.delete();
    }

    protected void before() throws Exception {
        tmp.create();
        dir = tmp.getRoot();
        cdb = new File(dir, "cdb");
        crl = new File(dir, "crl");
        new File(cdb, "usr").mkdirs();
        new File(cdb, "cfg").mkdirs();
        crl.mkdirs();
        userJks = new File(dir, "user.jks");
        strangerJks = new File(dir, "stranger.jks");
        secretJceks = new File(dir, "secret.jceks");
        trustJks = new File(dir, "trust.jks");
        ini = TestSupport.writeIni(dir, "[MyToken]\nCryptosystem=JKS\nName=" + userJks + "\n[CDB]\nType=Dir\nCDBName="
                + cdb + "\nCRLPath=" + crl + "\n[PWDDB]\nPWDFile=" + new File(dir, "db.pwd") + "\n" + extraIni);
        DSConfig.getInstance(ini.getPath());
        DSJCEProvider.init();

        caKeys = rsa();
        caCert = certificate(CA_DN, caKeys.getPublic(), CA_DN, caKeys.getPrivate(), true);
        userKeys = rsa();
        userCert = certificate(USER_DN, userKeys.getPublic(), CA_DN, caKeys.getPrivate(), false);
        KeyPair stranger = rsa();
        strangerCert = certificate(STRANGER_DN, stranger.getPublic(), STRANGER_DN, stranger.getPrivate(), false);
        write(new File(cdb, "ca.der"), caCert.getEncoded());
        write(new File(cdb, "usr/user.der"), userCert.getEncoded());

        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setKeyEntry("user", userKeys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { userCert, caCert });
        save(ks, userJks);
        ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setKeyEntry("stranger", stranger.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { strangerCert });
        save(ks, strangerJks);
        ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("ca", caCert);
        save(ks, trustJks);
        ks = KeyStore.getInstance("JCEKS");
        ks.load(null, null);
        String[][] keys = { { "aes128", "AES", "128" }, { "aes192", "AES", "192" }, { "aes256", "AES", "256" },
                { "des3", "DESede", "168" } };
        for (String[] k : keys) {
            KeyGenerator gen = KeyGenerator.getInstance(k[1]);
            gen.init(Integer.parseInt(k[2]));
            ks.setKeyEntry(k[0], gen.generateKey(), PASSWORD.toCharArray(), null);
        }
        save(ks, secretJceks);
    }

    /** Factory attributes for the user's key in user.jks, plus the given name/value pairs. */
    public Properties attrs(String... pairs) {
        Properties p = new Properties();
        p.setProperty("dstkMyTokenType", "JKS");
        p.setProperty("dstkMyTokenName", userJks.getPath());
        p.setProperty("dstkKeyAlias", "user");
        for (int i = 0; i < pairs.length; i += 2)
            p.setProperty(pairs[i], pairs[i + 1]);
        return p;
    }

    /** A new mediation of the factory, with the action set: cast it to the interface needed. */
    public static DSMediation mediation(DSMediationFactory factory, int actionId) throws Exception {
        DSMediation m = factory.getInstance();
        m.setActionId(actionId);
        return m;
    }

    /** Runs a stream mediation on the inputs (detached CMS: {signature, content}); returns the output. */
    public static byte[] exec(DSStreamMediation m, byte[]... in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream[] streams = new InputStream[in.length];
        for (int i = 0; i < in.length; i++)
            streams[i] = new ByteArrayInputStream(in[i]);
        if (in.length == 1)
            m.exec(streams[0], out);
        else
            m.exec(streams, out);
        return out.toByteArray();
    }

    /** Replaces what crl/ holds by a CRL issued now by the CA, revoking the given certificates. */
    public void revoke(X509Certificate... certs) throws Exception {
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(new X500Principal(CA_DN));
        gen.setThisUpdate(new Date(System.currentTimeMillis() - 60000));
        gen.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
        gen.setSignatureAlgorithm("SHA256withRSA");
        for (X509Certificate c : certs)
            gen.addCRLEntry(c.getSerialNumber(), new Date(System.currentTimeMillis() - 60000), 0);
        for (File old : crl.listFiles())
            old.delete();
        write(new File(crl, "ca" + System.nanoTime() + ".crl"), gen.generate(caKeys.getPrivate(), "BC").getEncoded());
    }

    private void save(KeyStore ks, File f) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        ks.store(out, PASSWORD.toCharArray());
        out.close();
        DSPasswordDatabaseManager.getInstance().addProfile(System.getProperty("user.name"), ks.getType(), f.getPath(),
                PASSWORD);
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    private static int serial = 1;

    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer,
            boolean ca) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(serial++));
        gen.setSubjectDN(new X500Principal(subject));
        gen.setIssuerDN(new X500Principal(issuer));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
        return gen.generate(signer, "BC");
    }

    private static void write(File f, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }
}
