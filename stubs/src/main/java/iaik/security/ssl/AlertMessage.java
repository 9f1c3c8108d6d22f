// Stand-in for the TLS library's AlertMessage (outside code that can't be had): an alert record
// (level 1 = warning, 2 = fatal; description as in RFC 2246, 4366, 4279).
package iaik.security.ssl;

import java.io.IOException;

class AlertMessage extends SSLMessage {

  private static final String NAMES = "0 close_notify,10 unexpected_message,20 bad_record_mac,"
    + "21 decryption_failed,22 record_overflow,30 decompression_failure,40 handshake_failure,"
    + "41 no_certificate,42 bad_certificate,43 unsupported_certificate,44 certificate_revoked,"
    + "45 certificate_expired,46 certificate_unknown,47 illegal_parameter,48 unknown_ca,"
    + "49 access_denied,50 decode_error,51 decrypt_error,60 export_restriction,"
    + "70 protocol_version,71 insufficient_security,80 internal_error,90 user_canceled,"
    + "100 no_renegotiation,110 unsupported_extension,111 certificate_unobtainable,"
    + "112 unrecognized_name,113 bad_certificate_status_response,"
    + "114 bad_certificate_hash_value,115 unknown_psk_identity,";

  int level;
  int description;

  AlertMessage(int version, int level, int description) {
    super(21);
    this.level = level;
    this.description = description;
  }

  AlertMessage(InputRecord in) throws IOException {
    super(21);
    readFrom(in);
  }

  void writeTo(OutputRecord out) throws IOException {
    out.writeUInt8(level);
    out.writeUInt8(description);
  }

  void readFrom(InputRecord in) throws IOException {
    level = in.read();
    description = in.read();
  }

  static String getDescription(int description) {
    String s = "," + NAMES;
    int i = s.indexOf("," + description + " ");
    return (i < 0) ? "unknown alert " + description
      : s.substring(s.indexOf(' ', i) + 1, s.indexOf(',', i + 1));
  }

  public String toString() {
    return ((level == 2) ? "fatal" : "warning") + " alert " + getDescription(description) + " ("
      + description + ")";
  }
}
