// Stand-in for the TLS library's status_request extension (outside code that can't be had): a
// client's request for certificate status (RFC 4366): status type and request data.
package iaik.security.ssl;

class CertificateStatusRequest extends Extension {

  static final ExtensionType TYPE = new ExtensionType(5, "status_request");

  CertificateStatusRequest(byte[] data) {
    super(TYPE, data);
  }

  int getStatusType() {
    return (data.length == 0) ? 0 : data[0] & 0xFF;
  }

  /** The encoded request following the status type. */
  Object getStatusRequest() {
    byte[] r = new byte[Math.max(0, data.length - 1)];
    System.arraycopy(data, data.length - r.length, r, 0, r.length);
    return r;
  }
}
