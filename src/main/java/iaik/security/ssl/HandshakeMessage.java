package iaik.security.ssl;

/**
 * A so-called handshake message.
 */
abstract class HandshakeMessage extends SSLMessage {

  /**
   * Handshake type codes, written as the first byte of a message, as Finished.writeTo does.
   */
  static final int HANDSHAKE_HELLO_REQUEST = 0x00;
  static final int HANDSHAKE_CLIENT_HELLO = 0x01;
  static final int HANDSHAKE_SERVER_HELLO = 0x02;

  static final int HANDSHAKE_NEW_SESSION_TICKET = 0x04;

  static final int HANDSHAKE_CERTIFICATE = 0x0b;
  static final int HANDSHAKE_SERVER_KEY_EXCHANGE = 0x0c;

  static final int HANDSHAKE_CERTIFICATE_REQUEST = 0x0d;
  static final int HANDSHAKE_SERVER_HELLO_DONE = 0x0e;

  static final int HANDSHAKE_CERTIFICATE_VERIFY = 0x0f;
  static final int HANDSHAKE_CLIENT_KEY_EXCHANGE = 0x10;

  static final int HANDSHAKE_FINISHED = 0x14;

  static final int HANDSHAKE_CERTIFICATE_URL = 0x15;
  static final int HANDSHAKE_CERTIFICATE_STATUS = 0x16;


  /** The handshake message type. */
  private int msg_type;

  /**
   * Skeleton Constructor.
   *
   * @param msgType the message type
   */
  HandshakeMessage(final int msgType) {
    // 22 is the record content type for handshake messages
    super(22);
    // Every subclass shares record content type 22. msg_type is what tells handshake messages
    // apart within it.
    this.msg_type = msgType;
  }

  /**
   * Get the type of this handshake message.
   *
   * @return the type of this handshake message
   */
  int getHandshakeType() {
    return this.msg_type;
  }

}
