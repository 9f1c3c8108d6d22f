package iaik.security.ssl;

import java.io.IOException;

/**
 * The Finished handshake message carrying the final handshake hash.
 */
class Finished extends HandshakeMessage {

  private byte[] hash = null;

  /**
   * Creates a Finished message for the given hash.
   *
   * @param finalHash the final handshake hash
   */
  Finished(final byte[] finalHash) {
    super(Finished.HANDSHAKE_FINISHED);
    // The array is stored as given, so changes the caller makes to it afterwards change this
    // message.
    this.hash = finalHash;
  }

  /**
   * Constructor.
   *
   * @param in the InputRecord to construct the object from
   * @throws IOException if unsucessful
   */
  Finished(final InputRecord in) throws IOException {
    // readFrom reads only the length-prefixed hash, so the type byte must already be consumed from
    // the input.
    super(Finished.HANDSHAKE_FINISHED);
    this.readFrom(in);
  }

  /**
   * This function verifies the contained hash.
   *
   * @param finalHash the expected hash
   * @return true if the hash matches
   */
  boolean verifyHash(final byte[] finalHash) {
    return Utils.equalsBlock(this.hash, finalHash);
  }


  // SSLMessage methods

  /**
   * Writes this object to an OutputRecord.
   *
   * @param out the OutputRecord to write to
   * @throws IOException if write fails
   */
  void writeTo(final OutputRecord out) throws IOException {
    // Type byte, then a 3-byte length and the hash. This is the one-byte type and 24-bit length
    // framing a handshake message.
    out.writeUInt8(Finished.HANDSHAKE_FINISHED);
    out.writeUInt24Array(this.hash);
  }

  /**
   * Reads the Finished message from the given InputRecord.
   *
   * @param in the InputRecord to read from
   * @throws IOException if reading fails
   */
  void readFrom(final InputRecord in) throws IOException {
    this.hash = in.readUInt24Array();
  }

}
