// Stand-in for the TLS library's SSLServerContext (outside code that can't be had): the settings
// of a TLS server: its credentials by certificate type, temporary RSA keys and DH groups, client
// authentication and session ticket keys.
package iaik.security.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class SSLServerContext extends SSLContext {

  /** Authorities and types of a certificate request made by a trust decider (none is set). */
  Principal[] certificate_authorities;
  byte[] certificate_types;

  private boolean requestClientCertificate;
  private int[] allowedCertificateTypes = { 1, 2, 3, 4 };
  private KeyPair[] temporaryRSAKeys = new KeyPair[2];
  private Hashtable dhParameters = new Hashtable();
  private TicketKeyBag ticketKeys;

  public SSLServerContext() {
    super((SecureRandom) null);
  }

  public boolean getRequestClientCertificate() {
    return requestClientCertificate;
  }

  public void setRequestClientCertificate(boolean request) {
    requestClientCertificate = request;
  }

  int[] getAllowedCertificateTypes() {
    return allowedCertificateTypes;
  }

  /** The client certificate types (1 RSA, 2 DSA, 3 DH_RSA, 4 DH_DSS) a request asks for. */
  public void setAllowedCertificateTypes(int[] types) {
    allowedCertificateTypes = types;
  }

  /**
   * The first credentials of this certificate type (257: an RSA key for encryption, otherwise as
   * Utils.getCertificateType), null if none.
   */
  KeyAndCert getServerCredentials(int certType, ExtensionList activeExtensions, boolean x,
    SSLTransport transport) {
    int type = (certType == 257) ? 1 : certType;
    for (int i = 0; i < credentials.size(); i++) {
      KeyAndCert kc = (KeyAndCert) credentials.elementAt(i);
      if (Utils.getCertificateType(kc.getCertificateChain()[0]) == type) {
        return kc;
      }
    }
    return null;
  }

  PrivateKey getPrivateKey(int certType, ExtensionList activeExtensions, SSLTransport transport) {
    KeyAndCert kc = getServerCredentials(certType, activeExtensions, true, transport);
    return (kc == null) ? null : kc.getPrivateKey();
  }

  /** Servers of this engine send no PSK identity hint unless the key exchange needs a message. */
  boolean getSendIdentityHint() {
    return false;
  }

  /** The RSA premaster secret must hold the version the client offered (RFC 2246). */
  boolean getCheckVersionInRSAPremasterSecret() {
    return true;
  }

  /** The temporary RSA key pair: which 0 = 512 bits, 1 = 1024 bits; made once per context. */
  synchronized Object getTemporaryParameter(SSLTransport transport, int which) {
    if (temporaryRSAKeys[which] == null) {
      try {
        KeyPairGenerator kpg = SecurityProvider.getSecurityProvider().getKeyPairGenerator("RSA");
        kpg.initialize((which == 0) ? 512 : 1024, getRandomGenerator());
        temporaryRSAKeys[which] = kpg.generateKeyPair();
      } catch (GeneralSecurityException ex) {
        throw new IllegalStateException("Cannot create temporary RSA key: " + ex);
      }
    }
    return temporaryRSAKeys[which];
  }

  /** The DH group for temporary DH keys of this size (bits). */
  public void addTemporaryParameter(DHParameterSpec spec, int keyLength) {
    dhParameters.put(Integer.valueOf(keyLength), spec);
  }

  /** The group added for this size, else the provider's default group of that size. */
  synchronized DHParameterSpec getDHParameter(int keyLength) throws GeneralSecurityException {
    DHParameterSpec spec = (DHParameterSpec) dhParameters.get(Integer.valueOf(keyLength));
    if (spec == null) {
      KeyPairGenerator kpg = SecurityProvider.getSecurityProvider().getKeyPairGenerator("DH");
      kpg.initialize(keyLength);
      spec = ((DHPublicKey) kpg.generateKeyPair().getPublic()).getParams();
      dhParameters.put(Integer.valueOf(keyLength), spec);
    }
    return spec;
  }

  /** The ticket keys of this name (null: the current ones), made on first use. */
  synchronized TicketKeyBag getTicketKeys(byte[] keyName) {
    if (ticketKeys == null) {
      ticketKeys = new TicketKeyBag(getRandomGenerator());
    }
    return ((keyName == null) || Utils.equalsBlock(keyName, ticketKeys.keyName)) ? ticketKeys : null;
  }

  /**
   * RSA and DHE_RSA need an RSA certificate, DHE_DSS a DSA one, DH_RSA and DH_DSS a DH one
   * signed that way; PSK suites a pre-shared key.
   */
  boolean isUsable(CipherSuite cs) {
    String kx = cs.getKeyExchangeAlgorithm();
    int type = kx.startsWith("DH_RSA") ? 3 : kx.startsWith("DH_DSS") ? 4
      : kx.startsWith("DHE_DSS") ? 2 : (kx.startsWith("RSA") || kx.startsWith("DHE_RSA")) ? 1 : 0;
    return super.isUsable(cs) && ((type == 0) || (getServerCredentials(type, null, true, null) != null));
  }
}
