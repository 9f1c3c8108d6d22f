// Stand-in for the TLS library's SecurityProvider (outside code that can't be had): where the TLS
// engine gets its crypto objects; this one hands on to the installed JCA/JCE providers. A
// subclass set with setSecurityProvider may pick other implementations.
package iaik.security.ssl;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityProvider {

  private static SecurityProvider provider = new SecurityProvider();

  public SecurityProvider() {
  }

  public static synchronized void setSecurityProvider(SecurityProvider p) {
    provider = p;
  }

  public static synchronized SecurityProvider getSecurityProvider() {
    return provider;
  }

  /** MD5, SHA-1. */
  public MessageDigest getMessageDigest(String algorithm) throws GeneralSecurityException {
    return MessageDigest.getInstance(algorithm);
  }

  /** HmacMD5, HmacSHA1 keyed with secret. */
  public Mac getMac(String algorithm, byte[] secret) throws GeneralSecurityException {
    Mac mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(secret, algorithm));
    return mac;
  }

  /** A Cipher initialized for mode (Cipher.ENCRYPT_MODE ...); params may be null. */
  public Cipher getCipher(String transformation, int mode, Key key, AlgorithmParameterSpec params,
    SecureRandom random) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance(transformation);
    if (params == null) {
      c.init(mode, key, random);
    } else {
      c.init(mode, key, params, random);
    }
    return c;
  }

  /** NONEwithRSA, NONEwithDSA, SHA1withDSA. */
  public Signature getSignature(String algorithm) throws GeneralSecurityException {
    return Signature.getInstance(algorithm);
  }

  /** RSA, DH. */
  public KeyPairGenerator getKeyPairGenerator(String algorithm) throws GeneralSecurityException {
    return KeyPairGenerator.getInstance(algorithm);
  }

  /** RSA, DH. */
  public KeyFactory getKeyFactory(String algorithm) throws GeneralSecurityException {
    return KeyFactory.getInstance(algorithm);
  }

  public CertificateFactory getCertificateFactory() throws GeneralSecurityException {
    return CertificateFactory.getInstance("X.509");
  }

  public SecureRandom getSecureRandom() {
    return new SecureRandom();
  }
}
