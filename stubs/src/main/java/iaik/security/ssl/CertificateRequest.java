// Stand-in for the TLS library's CertificateRequest (outside code that can't be had): the
// certificate types and the authorities a server accepts for client authentication.
package iaik.security.ssl;

import java.io.IOException;
import java.security.Principal;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

class CertificateRequest extends HandshakeMessage {

  private byte[] types;
  private Principal[] authorities;

  CertificateRequest(byte[] types, Principal[] authorities) {
    super(HANDSHAKE_CERTIFICATE_REQUEST);
    this.types = types;
    this.authorities = authorities;
  }

  CertificateRequest(InputRecord in) throws IOException {
    super(HANDSHAKE_CERTIFICATE_REQUEST);
    readFrom(in);
  }

  byte[] getTypes() {
    return types;
  }

  /** The authorities as X500Principal. */
  Principal[] getAuthorities() {
    return authorities;
  }

  void readFrom(InputRecord in) throws IOException {
    InputRecord body = new InputRecord(in.readUInt24Array());
    types = body.readUInt8Array();
    InputRecord names = new InputRecord(body.readUInt16Array());
    Vector v = new Vector();
    while (names.available() > 0) {
      try {
        v.addElement(new X500Principal(names.readUInt16Array()));
      } catch (IllegalArgumentException ex) {
        throw new SSLException("Bad distinguished name: " + ex, 2, 50, false);
      }
    }
    authorities = new Principal[v.size()];
    v.copyInto(authorities);
  }

  void writeTo(OutputRecord out) throws IOException {
    ExtensionOutputRecord names = new ExtensionOutputRecord();
    for (int i = 0; i < authorities.length; i++) {
      names.writeUInt16Array(toX500Principal(authorities[i]).getEncoded());
    }
    ExtensionOutputRecord body = new ExtensionOutputRecord();
    body.writeUInt8Array(types);
    body.writeUInt16Array(names.toByteArray());
    out.writeUInt8(HANDSHAKE_CERTIFICATE_REQUEST);
    out.writeUInt24Array(body.toByteArray());
  }

  static X500Principal toX500Principal(Principal p) {
    return (p instanceof X500Principal) ? (X500Principal) p : new X500Principal(p.getName());
  }
}
