// Stand-in for the TLS library's SSLContext (outside code that can't be had): the settings a TLS
// client or server connection is made with: versions, cipher suites, credentials, trusted
// certificates, pre-shared keys, session cache and random generator.
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Vector;

public abstract class SSLContext {

  /** Lowest and highest protocol version: SSL 3.0 to TLS 1.1 by default. */
  private int[] versions = { 0x0300, 0x0302 };
  private SecureRandom random;
  private CipherSuiteList enabledSuites = new CipherSuiteList(CipherSuiteList.L_DEFAULT);
  private CompressionMethod[] compressionMethods = { new NullCompression() };
  private SessionManager sessionManager = SessionManager.getDefault();
  private ChainVerifier chainVerifier = new ChainVerifier();
  private Vector pskCredentials = new Vector();
  /** The own certificates with their keys (KeyAndCert). */
  Vector credentials = new Vector();

  SSLContext(SecureRandom random) {
    this.random = random;
  }

  SSLContext(SSLContext other) {
    versions = (int[]) other.versions.clone();
    random = other.random;
    enabledSuites = new CipherSuiteList(other.enabledSuites.toArray());
    compressionMethods = other.compressionMethods;
    sessionManager = other.sessionManager;
    chainVerifier = other.chainVerifier;
    pskCredentials = (Vector) other.pskCredentials.clone();
    credentials = (Vector) other.credentials.clone();
  }

  public synchronized SecureRandom getRandomGenerator() {
    if (random == null) {
      random = SecurityProvider.getSecurityProvider().getSecureRandom();
    }
    return random;
  }

  /** Adds a certificate chain (own certificate first) with the private key of its first one. */
  public void addCredentials(X509Certificate[] chain, PrivateKey key) {
    credentials.addElement(new KeyAndCert(chain, key));
  }

  /** Adds a pre-shared key, replacing the one of the same identity. */
  public void setPSKCredential(PSKCredential credential) {
    for (int i = 0; i < pskCredentials.size(); i++) {
      if (((PSKCredential) pskCredentials.elementAt(i)).getIdentityString()
          .equals(credential.getIdentityString())) {
        pskCredentials.removeElementAt(i);
      }
    }
    pskCredentials.addElement(credential);
  }

  /**
   * The credential of this identity (server: the identity the client sent; client: the server's
   * hint, may be null); a client with no credential of that identity takes its first one.
   */
  PSKCredential getPSKCredential(byte[] identity, SSLTransport transport) {
    for (int i = 0; i < pskCredentials.size(); i++) {
      PSKCredential c = (PSKCredential) pskCredentials.elementAt(i);
      if (Utils.equalsBlock(identity, c.getIdentity())) {
        return c;
      }
    }
    boolean client = (this instanceof SSLClientContext);
    return (client && !pskCredentials.isEmpty()) ? (PSKCredential) pskCredentials.elementAt(0) : null;
  }

  public CipherSuiteList getEnabledCipherSuiteList() {
    return enabledSuites;
  }

  public void setEnabledCipherSuiteList(CipherSuiteList list) {
    enabledSuites = list;
  }

  public void setEnabledCipherSuites(CipherSuite[] suites) {
    enabledSuites = new CipherSuiteList(suites);
  }

  /** Removes the enabled suites that the credentials of this context cannot serve. */
  public void updateCipherSuites() {
    CipherSuite[] suites = enabledSuites.toArray();
    for (int i = 0; i < suites.length; i++) {
      if (!isUsable(suites[i])) {
        enabledSuites.remove(suites[i]);
      }
    }
  }

  /** A PSK suite needs a pre-shared key. */
  boolean isUsable(CipherSuite cs) {
    return !cs.getKeyExchangeAlgorithm().endsWith("PSK") || !pskCredentials.isEmpty();
  }

  CompressionMethod[] getEnabledCompressionMethods() {
    return compressionMethods;
  }

  /** The compression methods offered (client) or chosen from, first first (server). */
  public void setEnabledCompressionMethods(CompressionMethod[] methods) {
    compressionMethods = methods;
  }

  /** {lowest, highest} version, e.g. {0x0300, 0x0302}. */
  public int[] getAllowedProtocolVersions() {
    return (int[]) versions.clone();
  }

  public void setAllowedProtocolVersions(int min, int max) {
    versions = new int[] { min, max };
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  /** The cache of the sessions this context's connections may resume (null: none). */
  public void setSessionManager(SessionManager manager) {
    sessionManager = manager;
  }

  public ChainVerifier getChainVerifier() {
    return chainVerifier;
  }

  /** The verifier that decides on the peer's certificate chains (null: any chain). */
  public void setChainVerifier(ChainVerifier verifier) {
    chainVerifier = verifier;
  }

  public void addTrustedCertificate(X509Certificate cert) {
    chainVerifier.addTrustedCertificate(cert);
  }

  /**
   * Whether an empty application data record goes before each one (a CBC counter-measure); off,
   * the record layer's buffer for it only fits SSL 3.0/TLS 1.0 records.
   */
  boolean getSendEmptyFragment() {
    return false;
  }
}
