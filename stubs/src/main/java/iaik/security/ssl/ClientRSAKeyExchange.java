// Stand-in for the TLS library's RSA ClientKeyExchange (outside code that can't be had): the 48
// byte premaster secret (client version, 46 random bytes), PKCS#1 encrypted with the server's key.
package iaik.security.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Random;

import javax.crypto.Cipher;

class ClientRSAKeyExchange extends ClientKeyExchange {

  /** The negotiated version; SSL 3.0 sends the encrypted secret without a length. */
  int version;
  Random random;
  int max_client_version;
  /**
   * Client: put max_client_version (else version) into the secret; server: check that the secret
   * holds max_client_version.
   */
  boolean use_max_client_version;
  byte[] pre_master_secret;
  byte[] encrypted_pre_master_secret;

  ClientRSAKeyExchange(int keyExchangeAlgorithm) {
    super(keyExchangeAlgorithm);
  }

  /** Client side. */
  ClientRSAKeyExchange(int version, int maxClientVersion, SSLClientContext context) {
    this(KEY_EXCHANGE_RSA);
    this.version = version;
    this.random = context.getRandomGenerator();
    this.max_client_version = maxClientVersion;
    this.use_max_client_version = context.getUseMaxVersionForRSAPremasterSecret();
    createPremasterSecret();
  }

  /** Server side. */
  ClientRSAKeyExchange(InputRecord in, Random random, int version, int maxClientVersion,
    boolean checkVersion) throws IOException {
    this(KEY_EXCHANGE_RSA);
    this.version = version;
    this.random = random;
    this.max_client_version = maxClientVersion;
    this.use_max_client_version = checkVersion;
    readFrom(in);
  }

  void createPremasterSecret() {
    pre_master_secret = new byte[48];
    random.nextBytes(pre_master_secret);
    int v = use_max_client_version ? max_client_version : version;
    pre_master_secret[0] = (byte) (v >> 8);
    pre_master_secret[1] = (byte) v;
  }

  /** Encrypts the premaster secret with the server's key and returns it. */
  byte[] generate(PublicKey key) throws SSLException {
    try {
      Cipher rsa = SecurityProvider.getSecurityProvider().getCipher("RSA/ECB/PKCS1Padding",
        Cipher.ENCRYPT_MODE, key, null, null);
      encrypted_pre_master_secret = rsa.doFinal(pre_master_secret);
    } catch (GeneralSecurityException ex) {
      throw new SSLException("Cannot encrypt premaster secret: " + ex);
    }
    return pre_master_secret;
  }

  /**
   * Decrypts the premaster secret. A secret that does not decrypt to 48 bytes, or does not hold
   * the client's version when that is checked, is replaced by a random one, so that the handshake
   * fails at the Finished messages without telling why (RFC 2246 7.4.7.1).
   */
  byte[] getPreMasterSecret(PrivateKey key) throws SSLException {
    if (key == null) {
      throw new SSLException("No RSA private key for the key exchange");
    }
    byte[] pms = null;
    try {
      pms = SecurityProvider.getSecurityProvider().getCipher("RSA/ECB/PKCS1Padding",
        Cipher.DECRYPT_MODE, key, null, null).doFinal(encrypted_pre_master_secret);
    } catch (GeneralSecurityException ex) {
      // bad padding: go on with a random secret
    }
    if ((pms == null) || (pms.length != 48) || (use_max_client_version
        && (((pms[0] & 0xFF) << 8 | (pms[1] & 0xFF)) != max_client_version))) {
      use_max_client_version = true;
      createPremasterSecret();
      pms = pre_master_secret;
    }
    pre_master_secret = pms;
    return pms;
  }

  void readFrom(InputRecord in) throws IOException {
    encrypted_pre_master_secret = in.readUInt24Array();
    if (version != 0x0300) {
      encrypted_pre_master_secret = new InputRecord(encrypted_pre_master_secret).readUInt16Array();
    }
  }

  void writeTo(OutputRecord out) throws IOException {
    out.writeUInt8(HANDSHAKE_CLIENT_KEY_EXCHANGE);
    if (version == 0x0300) {
      out.writeUInt24Array(encrypted_pre_master_secret);
    } else {
      out.writeUInt24(encrypted_pre_master_secret.length + 2);
      out.writeUInt16Array(encrypted_pre_master_secret);
    }
  }
}
