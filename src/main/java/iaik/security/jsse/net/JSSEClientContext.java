/*
 * Supplies client authentication credentials from a JSSE X509KeyManager when the server asks for a
 * certificate. getClientCredentials turns each requested numeric certificate type into a key type
 * name, asks the key manager for aliases issued by an acceptable issuer, and returns the first
 * alias that has both a chain and a private key. Until setJSSEKeyManager is called, no credentials
 * are offered.
 */
package iaik.security.jsse.net;

import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLClientContext;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Client side SSL context for JSSE.
 */
class JSSEClientContext extends SSLClientContext implements KeyTypeNames {


  protected X509KeyManager keyManager_;


  /**
   * Codes 3 and 4 both map to "DH"; any unlisted code yields null, which is passed to
   * getClientAliases unchanged.
   */
  protected static String getCertTypeAsString(int certType)
  {
    switch (certType) {
      case 1   : return "RSA";
      case 2   : return "DSA";
      case 3   : return "DH";
      case 4   : return "DH";
      case 257 : return "RSA";
      default  : return null;
    }
  }


  public JSSEClientContext()
  {
    super();
  }


  public JSSEClientContext(SecureRandom secureRandom)
  {
    super(secureRandom);
  }


  public JSSEClientContext(JSSEClientContext other)
  {
    super(other);

    // The copy shares the same key manager object, so clones offer identical credentials.
    keyManager_ = other.keyManager_;
  }


  protected void setJSSEKeyManager(X509KeyManager km)
  {
    keyManager_ = km;
  }


  protected KeyAndCert[] getClientCredentials(Principal[] acceptableIssuers,
    byte[] certificateTypes, PublicKey localePublicKey)
  {
    if (keyManager_ != null) {
      // The server's ordering of certificate types sets the preference, since the first usable
      // match returns immediately.
      for (int i=0; i<certificateTypes.length; i++) {
        String type = getCertTypeAsString(certificateTypes[i]);
        String[] aliases = keyManager_.getClientAliases(type, acceptableIssuers);
        if (aliases != null) {
          for (int a=0; a<aliases.length; a++) {
            X509Certificate[] certChain = keyManager_.getCertificateChain(aliases[a]);
            if (certChain != null) {
              PrivateKey privateKey = keyManager_.getPrivateKey(aliases[a]);
              if (privateKey != null)
                return new KeyAndCert[] {new KeyAndCert(certChain, privateKey)};
              // no private key for this alias, continue searching
            }
          }
        }
      }
      // An empty array, never null, signals that no credential was found.
      return new KeyAndCert[0];
    }
    return new KeyAndCert[0];
  }


  // overrides SSLClientContext.clone()
  public Object clone()
  {
    return new JSSEClientContext(this);
  }

}
