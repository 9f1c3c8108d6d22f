// Stand-in for the TLS library's SSLMessage (outside code that can't be had): the base of the
// messages of the TLS record protocol, written to and read from the records.
package iaik.security.ssl;

import java.io.IOException;

abstract class SSLMessage {

  private int contentType;

  SSLMessage(int contentType) {
    this.contentType = contentType;
  }

  int getContentType() {
    return contentType;
  }

  abstract void writeTo(OutputRecord out) throws IOException;

  abstract void readFrom(InputRecord in) throws IOException;

  /** The name of a record content type; 257 is an SSL 2.0 record. */
  static String getMessageName(int recordType) {
    switch (recordType) {
      case 20: return "change_cipher_spec";
      case 21: return "alert";
      case 22: return "handshake";
      case 23: return "application_data";
      case 257: return "SSL 2.0 message";
      default: return "unknown message " + recordType;
    }
  }
}
