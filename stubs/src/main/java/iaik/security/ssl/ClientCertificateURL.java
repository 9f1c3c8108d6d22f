// Stand-in for the TLS library's client_certificate_url extension (outside code that can't be
// had): a client offers certificate URLs instead of certificates (RFC 4366).
package iaik.security.ssl;

class ClientCertificateURL extends Extension {

  static final ExtensionType TYPE = new ExtensionType(2, "client_certificate_url");

  ClientCertificateURL(byte[] data) {
    super(TYPE, data);
  }
}
