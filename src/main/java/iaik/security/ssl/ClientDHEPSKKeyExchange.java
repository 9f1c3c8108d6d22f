package iaik.security.ssl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * Client side of key exchange when DHE_PSK is used.
 * 
 */
class ClientDHEPSKKeyExchange extends ClientDHKeyExchange {
  /**
   * The pre-shared key identity.
   */
  private byte[] pskIdentity_;

  /**
   * The key identity String.
   */
  private String pskIdentityString_;

  /**
   * The pre-shared key itself.
   */
  private SecretKey psk_;

  /**
   * Client creates client key exchange for DHE_PSK.
   * 
   * @param cipherSuite
   *          the cipher suite chosen
   * @param context
   *          the SSL context to get information from
   * @param trans
   *          the ssl transport to get information from
   * @param pskIdentityHint
   *          information about preshared keys
   * @exception SSLException
   *              if no PSK is available
   */
  ClientDHEPSKKeyExchange(final CipherSuite cipherSuite, final SSLContext context, 
      final SSLTransport trans, final byte[] pskIdentityHint) throws SSLException {
    // The int constructor leaves random unset, so it has to be assigned before generate() draws
    // the private value from it.
    super(KEY_EXCHANGE_DHE_PSK);

    random = context.getRandomGenerator();

    // The server's identity hint is passed on to the credential lookup, which decides which PSK
    // and identity the client uses.
    final PSKCredential pskCredential = ClientPSKKeyExchange.getPSKCredential(context, trans, pskIdentityHint);

    this.psk_ = pskCredential.getPSK();
    this.pskIdentityString_ = pskCredential.getIdentityString();

    // On the client side a missing PSK ends the handshake, because this key cannot be replaced by
    // any other.
    if (this.psk_ == null) {
      throw new SSLException("No pre shared key available!");
    }
    // The identity is assigned only once a PSK exists. writeTo sends these bytes, so they must not
    // be null.
    this.pskIdentity_ = pskCredential.getIdentity();
  }

  /**
   * Creates ClientDHEPSKKeyExchange from a given InputRecord. The given
   * information about pre-shared keys is used if possible; otherwise a random
   * pre-shared key is generated.
   * 
   * @param ir
   *          the InputRecord to read from
   * @param cipherSuite
   *          chosen cipher suite
   * @param context
   *          the SSLContext to get information from
   * @param trans
   *          the SSLTransport to get information from
   * @exception SSLException
   *              if the pre-shared key credential cannot be obtained
   * @exception IOException
   *              if some I/O error occurs
   */
  ClientDHEPSKKeyExchange(final InputRecord ir, final CipherSuite cipherSuite, final SSLContext context,
      final SSLTransport trans) throws SSLException, IOException {
    super(KEY_EXCHANGE_DHE_PSK);

    // readFrom must run first, because the identity it reads is the key used to look up the
    // credential.
    readFrom(ir);

    final PSKCredential pskCredential = ClientPSKKeyExchange.getPSKCredential(context, trans, pskIdentity_);

    this.psk_ = pskCredential.getPSK();
    this.pskIdentityString_ = pskCredential.getIdentityString();

    // When the identity is unknown, the server continues with a random PSK instead of throwing.
    // Random is only needed on this path.
    if (this.psk_ == null) {
      this.random = context.getRandomGenerator();
      this.psk_ = ClientPSKKeyExchange.generateRandomPSK(random);
    }
  }
  
  String getPSKIdentity() {
    return pskIdentityString_;
  }

  /**
   * Client generates the pre-master secret for DHE_PSK.
   * 
   * @param pk
   *          the server's public DH value
   * @return the pre-master secret
   */
  byte[] generate(final PublicKey pk) {
    // super.generate also sets y_client, which writeTo sends. The plain DH result is only an input
    // here.
    final byte[] Z = super.generate(pk);

    // The combined value replaces the DH-only secret, so later reads of pre_master_secret see the
    // PSK form.
    pre_master_secret = ClientPSKKeyExchange.calculatePremasterSecret(Z, psk_.getEncoded());

    return pre_master_secret;
  }

  /**
   * Calculates the pre-master secret for DHE_PSK from the received client
   * public value.
   * 
   * @param pk
   *          the server's private DH value
   * @return the pre-master secret
   */
  byte[] getPreMasterSecret(final PrivateKey pk) {
    final byte[] Z = super.getPreMasterSecret(pk);

    pre_master_secret = ClientPSKKeyExchange.calculatePremasterSecret(Z, psk_.getEncoded());

    return pre_master_secret;
  }

  void readFrom(final InputRecord ir) throws IOException {
    // The 24-bit body length is read and discarded. Both fields carry their own 16-bit prefixes.
    ir.readUInt24();
    pskIdentity_ = ir.readUInt16Array();
    final byte[] arr = ir.readUInt16Array();
    y_client = new BigInteger(1, arr);
  }

  void writeTo(final OutputRecord or) throws IOException {
    // 16 is the client_key_exchange handshake type. y_client must already be set by generate().
    or.writeUInt8(16);
    final byte[] ya = Utils.toByteArray(y_client);
    // +2 for length of DH public value + 2 for length of pre-shared key
    // identity
    or.writeUInt24(4 + pskIdentity_.length + ya.length);
    or.writeUInt16Array(pskIdentity_);
    or.writeUInt16Array(ya);
  }
}
