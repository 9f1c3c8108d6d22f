package iaik.security.ssl;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * This class implements the RSA PSK key exchange (RFC 4279).
 */
class ClientRSAPSKKeyExchange extends ClientRSAKeyExchange
{
  private byte[] pskIdentity_;

  private String pskIdentityString_;

  private SecretKey psk_;

  /**
   * Constructs a client RSA PSK key exchange message for sending to the server.
   * @param cipherSuite
   * The cipher suite used in this handshake.
   * @param version
   * The protocol version which will be used.
   * @param maxClientVersion
   * The maximum client version to be contained in the pre-master secret. This argument should
   * be ignored if this version is &lt; 0.
   * @param context
   * The surrounding client context.
   * @throws SSLException
   * In case of SSL related substantial errors.
   */
  ClientRSAPSKKeyExchange(CipherSuite cipherSuite, int version, int maxClientVersion, SSLContext context, SSLTransport transport, byte[] pskIdentityHint) throws SSLException
  {
    super(6);

    this.version = version;
    this.random = context.getRandomGenerator();
    this.max_client_version = maxClientVersion;
    // This requires an SSLClientContext; any other context type throws a ClassCastException.
    this.use_max_client_version = ((SSLClientContext) context).getUseMaxVersionForRSAPremasterSecret();

    // As in the plain PSK exchange, a missing PSK is fatal on the client.
    PSKCredential pskCredential = ClientPSKKeyExchange.getPSKCredential(context, transport, pskIdentityHint);
    psk_ = pskCredential.getPSK();
    if (psk_ == null) {
      throw new SSLException("No pre shared key available!");
    }

    pskIdentity_ = pskCredential.getIdentity();
    pskIdentityString_ = pskCredential.getIdentityString();

    createPremasterSecret();
  }

  /**
   * Reconstructs this key exchange message from the given input record.
   * @param ir
   * The record from which this message should be reconstructed.
   * @param cipherSuite
   * The cipher suite used in this handshake.
   * @param version
   * The protocol version which will be used.
   * @param maxClientVersion
   * The maximum version of the client.
   * @param context
   * The surrounding server context.
   * @throws SSLException
   * In case of SSL related errors.
   * @throws java.io.IOException
   * In case of IO related problems.
   */
  ClientRSAPSKKeyExchange(InputRecord ir, CipherSuite cipherSuite, int version, int maxClientVersion, SSLContext context, SSLTransport transport)
      throws SSLException, IOException
  {
    super(6);

    this.version = version;
    // The random PSK fallback below draws on this generator, so it must be set first.
    this.random = context.getRandomGenerator();
    this.max_client_version = maxClientVersion;
    // The server reads a different context setting into use_max_client_version. A non-server
    // context throws a ClassCastException.
    this.use_max_client_version = ((SSLServerContext) context).getCheckVersionInRSAPremasterSecret();

    readFrom(ir);

    PSKCredential pskCredential = ClientPSKKeyExchange.getPSKCredential(context, transport, pskIdentity_);
    psk_ = pskCredential.getPSK();
    pskIdentityString_ = pskCredential.getIdentityString();
    if (psk_ == null) {
      /* No PSK for the received identity: continue with a random PSK,
      so that the handshake fails later instead of here. */
      psk_ = ClientPSKKeyExchange.generateRandomPSK(random);
    }
  }

  /**
   * Gets the identity (as String) sent by the client.<br/>
   *
   * @return The client identity or <code>null</code> if no identity is available.
   */
  String getPSKIdentity()
  {
    return pskIdentityString_;
  }

  /**
   * Generates the premaster secret.
   * @param pk
   * The server public key obtained from the server's certificate.
   * @return The generated premaster secret.
   */
  @Override
  byte[] generate(PublicKey pk) throws SSLException
  {
    // The RSA premaster secret becomes the other secret. With a 48-byte RSA secret and a 32-byte
    // PSK the result is 4 + 48 + 32 = 84 bytes. Storing it in pre_master_secret replaces the
    // RSA-only value.
    byte[] pms = super.generate(pk);
    pre_master_secret = ClientPSKKeyExchange.calculatePremasterSecret(pms, psk_.getEncoded());
    return pre_master_secret;
  }

  /**
   * Gets the premaster secret, combining the RSA premaster secret
   * (obtained with the server's private key if not yet present) with the PSK.
   * @param pk
   * The server private key when the premaster secret has not
   * yet been generated.
   * @return The premaster secret.
   */
  @Override
  byte[] getPreMasterSecret(PrivateKey pk) throws SSLException
  {
    // The server combines in the same way, so both ends derive equal bytes only if they hold the
    // same PSK.
    byte[] pms = super.getPreMasterSecret(pk);
    pre_master_secret = ClientPSKKeyExchange.calculatePremasterSecret(pms, psk_.getEncoded());
    return pre_master_secret;
  }

  /**
   * Writes this message to the given output stream.
   * @param or
   * The output record to which the message data should be written.
   */
  @Override
  void writeTo(OutputRecord or) throws IOException
  {
    or.writeUInt8(16);
    // Two 2-byte length prefixes add 4, so a 5-byte identity and a 128-byte encrypted secret give
    // 137. The identity must precede the encrypted secret to match readFrom.
    or.writeUInt24(4 + pskIdentity_.length + encrypted_pre_master_secret.length);

    or.writeUInt16Array(pskIdentity_);
    or.writeUInt16Array(encrypted_pre_master_secret);
  }

  /**
   * Reconstructs this message from the given input record.
   * @param ir
   * The input record from which the message data should be read.
   */
  @Override
  void readFrom(InputRecord ir) throws IOException
  {
    // The 24-bit body length is ignored, and each field is bounded by its own 16-bit prefix.
    ir.readUInt24();
    pskIdentity_ = ir.readUInt16Array();
    encrypted_pre_master_secret = ir.readUInt16Array();
  }

}
