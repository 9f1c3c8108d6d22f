// Stand-in for the TLS library's ExtensionList (outside code that can't be had): the extensions
// of a hello message, read from and written to the wire.
package iaik.security.ssl;

import java.io.IOException;
import java.util.Vector;

class ExtensionList {

  private Vector extensions = new Vector();

  void addExtension(Extension ext) {
    extensions.addElement(ext);
  }

  Extension getExtension(ExtensionType type) {
    for (int i = 0; i < extensions.size(); i++) {
      Extension ext = (Extension) extensions.elementAt(i);
      if (ext.getType().equals(type)) {
        return ext;
      }
    }
    return null;
  }

  boolean hasExtensions() {
    return !extensions.isEmpty();
  }

  /** The local extensions the peer has also sent. */
  ExtensionList calculateActiveExtensions(ExtensionList peer) {
    ExtensionList active = new ExtensionList();
    for (int i = 0; (peer != null) && (i < extensions.size()); i++) {
      Extension ext = (Extension) extensions.elementAt(i);
      if (peer.getExtension(ext.getType()) != null) {
        active.addExtension(ext);
      }
    }
    return active;
  }

  /** Reads the extensions block (16 bit length, then type and data of each). */
  static ExtensionList read(InputRecord ir) throws IOException {
    ExtensionList list = new ExtensionList();
    int len = ir.readUInt16();
    while (len > 0) {
      ExtensionType type = new ExtensionType(ir);
      byte[] data = ir.readUInt16Array();
      len -= 4 + data.length;
      if (type.equals(SessionTicket.TYPE)) {
        list.addExtension(new SessionTicket(data));
      } else if (type.equals(CertificateStatusRequest.TYPE)) {
        list.addExtension(new CertificateStatusRequest(data));
      } else if (type.equals(ClientCertificateURL.TYPE)) {
        list.addExtension(new ClientCertificateURL(data));
      } else {
        list.addExtension(new Extension(type, data));
      }
    }
    return list;
  }

  /** The encoded extensions block. */
  byte[] getEncoded() throws IOException {
    ExtensionOutputRecord out = new ExtensionOutputRecord();
    out.writeUInt16(0);
    for (int i = 0; i < extensions.size(); i++) {
      Extension ext = (Extension) extensions.elementAt(i);
      ext.getType().writeTo(out);
      out.writeUInt16Array(ext.data);
    }
    out.writeUInt16(out.size() - 2, 0);
    return out.toByteArray();
  }

  public String toString() {
    return extensions.toString();
  }
}
