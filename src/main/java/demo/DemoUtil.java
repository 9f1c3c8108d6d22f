/*
 * Generates key material once per JVM and hands it to the TLS demos' contexts. Each credential
 * accessor first calls initDemos, which does the work only while root is still null, so the first
 * caller waits for key generation and later callers get the same objects. generate and certificate
 * share dhParameters and the serial counter, so dhParameters has to be set before any DH key is
 * generated with size 0, and serial numbers rise in the order the certificates are made. The close
 * helpers do nothing on null and swallow the IOException of close.
 */
package demo;

import iaik.security.ssl.PSKCredential;
import iaik.security.ssl.PreSharedKey;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLCommunication;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLServerContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Key material and helpers of the TLS demos. initDemos makes, for this run only, an RSA root
 * certificate, a DSA CA under it, and for server and client each an RSA, a DSA, a DH_RSA and a
 * DH_DSS credential (the DH keys all in one group), and a pre-shared key.
 */
public class DemoUtil {

  /**
   * initDemos returns at once when this is set.
   */
  private static X509Certificate root;
  /**
   * Rows of { X509Certificate[] chain, PrivateKey } in the order RSA, DSA, DH_RSA, DH_DSS;
   * addCredentials casts each row back to those two types.
   */
  private static Object[][] serverCredentials;
  private static Object[][] clientCredentials;
  /**
   * The group that every DH key of both server and client is generated in, taken from the
   * parameters of a throwaway 1024-bit DH key.
   */
  private static DHParameterSpec dhParameters;
  private static PSKCredential psk;
  /**
   * Last serial number used; certificate pre-increments it, so the root gets 1, the DSA CA 2, the
   * server's four certificates 3 to 6 and the client's 7 to 10.
   */
  private static int serial;

  /**
   * synchronized together with the null check keeps two threads calling accessors at once from
   * generating the keys twice.
   */
  public static synchronized void initDemos() {
    if (root != null) {
      return;
    }
    try {
      KeyPair rootKeys = generate("RSA", 2048);
      root = certificate("CN=DSTK Demo Root CA", rootKeys.getPublic(), null, rootKeys.getPrivate());
      KeyPair dsaCAKeys = generate("DSA", 1024);
      X509Certificate dsaCA = certificate("CN=DSTK Demo DSA CA", dsaCAKeys.getPublic(), root,
        rootKeys.getPrivate());
      // This must come before credentials, because generate with size 0 initializes the generator
      // from dhParameters.
      dhParameters = ((DHPublicKey) generate("DH", 1024).getPublic()).getParams();
      serverCredentials = credentials("Server", root, rootKeys.getPrivate(), dsaCA, dsaCAKeys.getPrivate());
      clientCredentials = credentials("Client", root, rootKeys.getPrivate(), dsaCA, dsaCAKeys.getPrivate());
      // 32 random bytes, new on every run, so the pre-shared key never outlives the JVM.
      byte[] key = new byte[32];
      new SecureRandom().nextBytes(key);
      psk = new PSKCredential("DemoPSKClient", new PreSharedKey(key));
    } catch (Exception ex) {
      // Any generation or encoding failure ends up here; only the cause's text is kept in the
      // message.
      throw new IllegalStateException("Cannot create the demo keys: " + ex);
    }
  }

  /** RSA (2048 bit server, 1024 bit client), DSA, DH_RSA and DH_DSS chains with their keys. */
  private static Object[][] credentials(String who, X509Certificate root, PrivateKey rootKey,
    X509Certificate dsaCA, PrivateKey dsaCAKey) throws Exception {
    // The server gets a 2048-bit RSA key and the client a 1024-bit one; the other keys are the
    // same for both parties.
    KeyPair rsa = generate("RSA", who.equals("Server") ? 2048 : 1024);
    KeyPair dsa = generate("DSA", 1024);
    // Size 0 selects the shared DH group, so both DH keys of both parties use the same parameters.
    KeyPair dhRsa = generate("DH", 0);
    KeyPair dhDss = generate("DH", 0);
    String cn = "CN=DSTK Demo " + who + " ";
    // Each chain runs from the leaf to the root. The DH_DSS leaf is signed by the DSA CA, so its
    // chain has three entries, and the others have two.
    return new Object[][] {
      { new X509Certificate[] { certificate(cn + "RSA", rsa.getPublic(), root, rootKey), root }, rsa.getPrivate() },
      { new X509Certificate[] { certificate(cn + "DSA", dsa.getPublic(), root, rootKey), root }, dsa.getPrivate() },
      { new X509Certificate[] { certificate(cn + "DH_RSA", dhRsa.getPublic(), root, rootKey), root }, dhRsa.getPrivate() },
      { new X509Certificate[] { certificate(cn + "DH_DSS", dhDss.getPublic(), dsaCA, dsaCAKey), dsaCA, root },
        dhDss.getPrivate() } };
  }

  /** A key pair; DH keys (size 0) in the demo group. */
  private static KeyPair generate(String algorithm, int size) throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
    // 0 marks a DH key in the demo group; any other value is passed on as a key size in bits.
    if (size == 0) {
      kpg.initialize(dhParameters);
    } else {
      kpg.initialize(size);
    }
    return kpg.generateKeyPair();
  }

  /** A certificate valid for a day, signed by the issuer (null: self-signed CA). */
  private static X509Certificate certificate(String subject, PublicKey key, X509Certificate issuer,
    PrivateKey issuerKey) throws Exception {
    X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
    gen.setSerialNumber(BigInteger.valueOf(++serial));
    gen.setSubjectDN(new X500Principal(subject));
    // With a null issuer the certificate is self-signed: the issuer name equals the subject, and
    // issuerKey must be the subject's own private key.
    gen.setIssuerDN((issuer == null) ? new X500Principal(subject) : issuer.getSubjectX500Principal());
    // Backdated by one hour (3600000 ms), so a peer whose clock runs up to an hour behind still
    // accepts it.
    gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
    // Valid until 24 hours from now.
    gen.setNotAfter(new Date(System.currentTimeMillis() + 24 * 3600000L));
    gen.setPublicKey(key);
    // Chosen by the signer's key, not the subject's: the root's RSA key gives SHA1withRSA, and the
    // DSA CA's key gives SHA1withDSA.
    gen.setSignatureAlgorithm(issuerKey.getAlgorithm().equals("RSA") ? "SHA1withRSA" : "SHA1withDSA");
    // Only "DSTK Demo Root CA" and "DSTK Demo DSA CA" end in " CA"; each "Server …" and "Client …"
    // subject gets a critical non-CA basic constraint.
    boolean ca = subject.endsWith(" CA");
    gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
    byte[] encoded = gen.generate(issuerKey).getEncoded();
    // as a peer sees it
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
      new ByteArrayInputStream(encoded));
  }

  /**
   * Every row goes into the context, so one context holds RSA, DSA, DH_RSA and DH_DSS credentials
   * at the same time.
   */
  private static void addCredentials(SSLContext context, Object[][] credentials) {
    for (int i = 0; i < credentials.length; i++) {
      context.addCredentials((X509Certificate[]) credentials[i][0], (PrivateKey) credentials[i][1]);
    }
  }

  public static void setServerCertificates(SSLServerContext context) {
    initDemos();
    addCredentials(context, serverCredentials);
  }

  public static void setClientCertificates(SSLClientContext context) {
    initDemos();
    addCredentials(context, clientCredentials);
  }

  public static X509Certificate getRootCertificate() {
    initDemos();
    return root;
  }

  public static PSKCredential getPSKCredential() {
    initDemos();
    return psk;
  }

  /** The group of the DH certificates. */
  public static DHParameterSpec getDHParametersFromCertificates() {
    initDemos();
    return dhParameters;
  }

  /** Waits for a line on standard input; returns at its end. */
  public static void waitKey() {
    System.out.println("Hit the <RETURN> key.");
    try {
      // c starts at 0 so the first test passes; reading stops at a newline or at end of input
      // (-1), so a closed standard input does not hang.
      for (int c = 0; (c != '\n') && (c != -1); c = System.in.read()) {
        // wait
      }
    } catch (IOException ex) {
      // no input
    }
  }

  /**
   * Named apart from the close overloads; null is ignored and a failing close is swallowed.
   */
  public static void closec(SSLCommunication c) {
    try {
      if (c != null) {
        c.close();
      }
    } catch (IOException ex) {
      // closed already
    }
  }

  public static void close(ServerSocket s) {
    try {
      if (s != null) {
        s.close();
      }
    } catch (IOException ex) {
      // closed already
    }
  }

  public static void close(InputStream in) {
    try {
      if (in != null) {
        in.close();
      }
    } catch (IOException ex) {
      // closed already
    }
  }

  public static void close(OutputStream out) {
    try {
      if (out != null) {
        out.close();
      }
    } catch (IOException ex) {
      // closed already
    }
  }
}
