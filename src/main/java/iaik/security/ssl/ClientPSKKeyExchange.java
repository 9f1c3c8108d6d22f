package iaik.security.ssl;

import java.io.IOException;
import java.util.Random;

import javax.crypto.SecretKey;

/**
 * This class implements the Pre Shared Key key exchange (RFC 4279).
 */
class ClientPSKKeyExchange extends ClientKeyExchange
{
  private byte[] pskIdentity_;

  private String pskIdentityString_;

  private SecretKey psk_;

  /**
   * Obtains the {@link PSKCredential} for the given PSK identity from the given {@link SSLContext}.
   * @param context The context to obtain the PSK from.
   * @param transport The transport using the PSK.
   * @param identity The PSK identity.
   * @return The {@link PSKCredential} for the given PSK identity.
   * @throws SSLException in case no PSK credential is available for the given PSK identity.
   */
  static PSKCredential getPSKCredential(SSLContext context, SSLTransport transport, byte[] identity) throws SSLException
  {
    // Only a missing credential is rejected here. A credential whose PSK is null is still
    // returned, and each caller decides how to handle that.
    PSKCredential pskCredential = context.getPSKCredential(identity, transport);

    if (pskCredential == null) {
      throw new SSLException("No pre shared key available!");
    }

    return pskCredential;
  }

  /**
   * Calculates the data as specified in RFC 4279 section 2 for the given key exchange related secret and the pre-shared key.
   *
   * @param otherSecret
   * The other secret related to the key exchange (may be <code>null</code>)
   * @param psk
   * The pre-shared key.
   * @return The calculated data.
   */
  static byte[] calculatePremasterSecret(byte[] otherSecret, byte[] psk)
  {
    // Plain PSK has no other secret, so its place is filled with as many zero bytes as the PSK is
    // long. The layout is a 2-byte length, the other secret, a 2-byte length, then the PSK. A
    // 16-byte PSK with a null otherSecret gives 36 bytes: 00 10, sixteen zeros, 00 10, the PSK.
    int otherSecretLen = otherSecret != null ? otherSecret.length : psk.length;
    int pskLen = psk.length;
    byte[] premasterSecret = new byte[4 + otherSecretLen + pskLen];
    int pos = 0;

    // Lengths are written big-endian in two bytes, so only the low 16 bits of each length are
    // kept.
    premasterSecret[pos++] = (byte) (otherSecretLen >> 8);
    premasterSecret[pos++] = (byte) otherSecretLen;
    if (otherSecret != null) {
      System.arraycopy(otherSecret, 0, premasterSecret, pos, otherSecretLen);
    }
    // else: already 0-filled!

    pos += otherSecretLen;

    premasterSecret[pos++] = (byte) (pskLen >> 8);
    premasterSecret[pos++] = (byte) pskLen;
    System.arraycopy(psk, 0, premasterSecret, pos, pskLen);

    return premasterSecret;
  }

  /**
   * Generates a random PSK.<br/>
   *
   * This is used as a fallback if no PSK can be obtained for the received identity.
   * @param random The randomness source for generating the PSK.
   * @return A randomly generated PSK.
   */
  static PreSharedKey generateRandomPSK(Random random)
  {
    // The 64 random bytes only let the handshake go on with a secret the peer cannot match.
    byte[] b = new byte[64];
    random.nextBytes(b);
    return new PreSharedKey(b);
  }

  private ClientPSKKeyExchange()
  {
    super(4);
  }

  /**
   * On the client side the hint selects the credential, and a missing PSK aborts at once.
   */
  ClientPSKKeyExchange(CipherSuite cipherSuite, SSLContext context, SSLTransport transport, byte[] pskIdentityHint) throws SSLException
  {
    this();

    PSKCredential pskCredential = getPSKCredential(context, transport, pskIdentityHint);
    psk_ = pskCredential.getPSK();
    if (psk_ == null) {
      throw new SSLException("No pre shared key available!");
    }

    pskIdentity_ = pskCredential.getIdentity();
    pskIdentityString_ = pskCredential.getIdentityString();
  }

  /**
   * Reconstructs this key exchange message from the given input record.
   * @param ir
   * The record from which this message should be reconstructed.
   * @param cipherSuite
   * The cipher suite used in this handshake.
   * @param context
   * The SSLContext from which subsequents credentials should be read.
   * @throws SSLException
   * In case of SSL related errors.
   * @throws java.io.IOException
   * In case of IO related problems.
   */
  ClientPSKKeyExchange(InputRecord ir, CipherSuite cipherSuite, SSLContext context, SSLTransport transport)
      throws SSLException, IOException
  {
    this();
    readFrom(ir);

    // The identity must be read before this lookup because it selects the credential. The identity
    // string comes from the stored credential, not from the received bytes.
    PSKCredential pskCredential = getPSKCredential(context, transport, pskIdentity_);

    psk_ = pskCredential.getPSK();
    pskIdentityString_ = pskCredential.getIdentityString();

    if (psk_ == null) {
      /* No PSK for the received identity: continue with a random PSK,
      so that the handshake fails later instead of here. */
      Random random = context.getRandomGenerator();
      psk_ = generateRandomPSK(random);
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
   * @return The generated premaster secret.
   */
  @Override
  byte[] generate()
  {
    // Each call builds a new array, and generate and getPreMasterSecret give equal bytes.
    return calculatePremasterSecret(null, psk_.getEncoded());
  }

  /**
   * Gets the premaster secret.
   * @return The premaster secret.
   */
  @Override
  byte[] getPreMasterSecret()
  {
    return calculatePremasterSecret(null, psk_.getEncoded());
  }

  /**
   * Restores this message from the given input stream.
   * @param ir
   * The input record from which the message data should be read.
   */
  @Override
  void readFrom(InputRecord ir) throws IOException
  {
    // The 24-bit body length is read and dropped. The identity's own 16-bit length prefix bounds
    // the data.
    ir.readUInt24();
    pskIdentity_ = ir.readUInt16Array();
  }

  /**
   * Writes this message to the given output stream.
   * @param or
   * The output record to which the message data should be written.
   */
  @Override
  void writeTo(OutputRecord or) throws IOException
  {
    // 16 is the client_key_exchange handshake type. The body is the identity with its 2-byte
    // length prefix, so a 5-byte identity gives a body length of 7.
    or.writeUInt8(16);
    or.writeUInt24(2 + pskIdentity_.length);
    or.writeUInt16Array(pskIdentity_);
  }
}
