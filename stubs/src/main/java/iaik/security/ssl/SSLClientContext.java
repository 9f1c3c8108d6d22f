// Stand-in for the TLS library's SSLClientContext (outside code that can't be had): the settings
// of a TLS client, and its choice of client certificate.
package iaik.security.ssl;

import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.crypto.interfaces.DHPublicKey;

public class SSLClientContext extends SSLContext implements Cloneable {

  public SSLClientContext() {
    super((SecureRandom) null);
  }

  public SSLClientContext(SecureRandom random) {
    super(random);
  }

  /** A copy of the settings of another context (also a server's, for a client mode socket). */
  public SSLClientContext(SSLContext other) {
    super(other);
  }

  /** The RSA premaster secret holds the highest version the client offered (RFC 2246). */
  boolean getUseMaxVersionForRSAPremasterSecret() {
    return true;
  }

  /**
   * The credentials for a server's certificate request: the first of the requested types, in the
   * server's order, whose chain comes from one of the issuers (any if none are named); a DH
   * certificate must be in the group of the server's DH key. An empty array if none fits.
   */
  protected KeyAndCert[] getClientCredentials(Principal[] issuers, byte[] certTypes,
    PublicKey serverKey) {
    for (int t = 0; t < certTypes.length; t++) {
      for (int i = 0; i < credentials.size(); i++) {
        KeyAndCert kc = (KeyAndCert) credentials.elementAt(i);
        X509Certificate[] chain = kc.getCertificateChain();
        int type = Utils.getCertificateType(chain[0]);
        if ((type == certTypes[t]) && isIssuedBy(chain, issuers)
            && ((type < 3) || sameGroup(chain[0].getPublicKey(), serverKey))) {
          return new KeyAndCert[] { kc };
        }
      }
    }
    return new KeyAndCert[0];
  }

  private static boolean isIssuedBy(X509Certificate[] chain, Principal[] issuers) {
    if ((issuers == null) || (issuers.length == 0)) {
      return true;
    }
    for (int i = 0; i < chain.length; i++) {
      for (int j = 0; j < issuers.length; j++) {
        if (chain[i].getIssuerX500Principal().equals(CertificateRequest.toX500Principal(issuers[j]))) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean sameGroup(PublicKey a, PublicKey b) {
    return (a instanceof DHPublicKey) && (b instanceof DHPublicKey)
      && ((DHPublicKey) a).getParams().getP().equals(((DHPublicKey) b).getParams().getP())
      && ((DHPublicKey) a).getParams().getG().equals(((DHPublicKey) b).getParams().getG());
  }

  public Object clone() {
    return new SSLClientContext(this);
  }
}
