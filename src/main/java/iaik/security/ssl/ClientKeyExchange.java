package iaik.security.ssl;

import java.io.IOException;

/**
 * HandshakeMessage type CLIENT_KEY_EXCHANGE.
 * <p>
 * The client key exchange message is sent by the client. It must always be sent
 * after the client certificate message (if it is sent) and the client hello
 * message.<br>
 * The client chooses a pre_master_secret and - depending on the key exchange
 * algorithm used - encrypts it under the server's public key from the server
 * certificate or the server key exchange message. The purpose of this message
 * is to get the pre_master_secret known only to the client and the server.
 * </p>
 * <p>
 * struct { select ( KeyExchangeAlgorithm ) { case rsa: EncryptedPreMasterSecret;
 * case diffie_hellman: ClientDiffieHellmanPublic; } exchange_keys; } ClientKeyExchange;
 * 
 * struct {<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; ProtocolVersion client_version;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; opaque random[46];<br>
 * }; PreMasterSecret;
 * </p>
 * client_version The version of the protocol, used to detect version rollback
 * attacks.
 * <p>
 * random 46 securely generated random bytes.
 * </p>
 * 
 * 
 * @see HandshakeMessage
 */
abstract class ClientKeyExchange extends HandshakeMessage {

  /**
   * Constant for key exchange RSA.
   */
  static final int KEY_EXCHANGE_RSA = 1;

  /**
   * Constant for DH key exchange.
   */
  static final int KEY_EXCHANGE_DIFFIE_HELLMAN = 2;

  /**
   * Constant for key exchange Fortezza.
   */
  static final int KEY_EXCHANGE_FORTEZZA_DMS = 3;

  /**
   * Constant for key exchange PSK.
   */
  static final int KEY_EXCHANGE_PSK = 4;

  /**
   * Constant for key exchange DHE_PSK.
   */
  static final int KEY_EXCHANGE_DHE_PSK = 5;

  /**
   * Constant for key exchange RSA_PSK.
   */
  static final int KEY_EXCHANGE_RSA_PSK = 6;

  /**
   * Used key exchange algorithm.
   */
  protected int key_exchange_algorithm;

  /**
   * This method is used only internally.<br>
   * 
   * @param keyExchangeAlgorithm
   *          type of the used key exchange
   */
  ClientKeyExchange(int keyExchangeAlgorithm) {
    // 16 is the handshake type number of client_key_exchange.
    super(16);
    // Subclasses pass one of the KEY_EXCHANGE_ constants defined above.
    this.key_exchange_algorithm = keyExchangeAlgorithm;
  }

  /**
   * This constructor creates a new ClientKeyExchange.
   * 
   * @param ir
   *          the InputRecord, containing the client key exchange message to
   *          construct this object from
   * @exception IOException
   *              if an I/O error occurs
   */
  ClientKeyExchange(InputRecord ir) throws IOException {
    // This readFrom dispatches to the subclass before the subclass constructor and field
    // initializers run. Any field that readFrom sets and that also has an initializer is reset
    // afterwards.
    super(16);
    // call readFrom on our subclass
    this.readFrom(ir);
  }

  // INSTANCE METHODS

  /**
   * This method is used only internally.<br>
   * Call the writeTo() method on a (sub)class of HandshakeMessage to write the
   * handshake message to an OutputStream.
   * 
   * @param or
   *          the OutputRecord to write to
   * @exception IOException
   *              if some IOException occurs
   * @see HandshakeMessage#writeTo(OutputRecord)
   */
  abstract void writeTo(OutputRecord or) throws IOException;

  /**
   * This method is used only internally.<br>
   * Call the readFrom() method on a (sub)class of HandshakeMessage to read the
   * handshake message from an InputStream.
   * 
   * @param ir
   *          the InputRecord to read from
   * @exception IOException
   *              if some IOException occurs
   * @see HandshakeMessage#readFrom(InputRecord)
   */
  abstract void readFrom(InputRecord ir) throws IOException;

  /** The premaster secret of a key exchange without the peer's key (PSK overrides these). */
  byte[] generate() throws SSLException {
    throw new SSLException("Key exchange needs the peer's key");
  }

  byte[] getPreMasterSecret() throws SSLException {
    throw new SSLException("Key exchange needs the private key");
  }
}
