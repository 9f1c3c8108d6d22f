// Stand-in for the TLS library's PSK ServerKeyExchange (outside code that can't be had): the PSK
// identity hint, followed for DHE_PSK by the server's temporary DH key (RFC 4279).
package iaik.security.ssl;

import java.io.IOException;
import java.security.PublicKey;

class ServerPSKKeyExchange extends ServerKeyExchange {

  /** Server side; this engine's servers send an empty identity hint. */
  ServerPSKKeyExchange(CipherSuite cipherSuite, SSLTransport transport) throws IOException {
    super(cipherSuite.getKeyExchangeAlgorithm().equals("DHE_PSK") ? 4 : 1, null, null);
    fields[0] = new byte[0];
    if (fields.length > 1) {
      generateDHKey(transport, 1024, 1);
    }
  }

  ServerPSKKeyExchange(InputRecord in, boolean dhe) throws IOException {
    super(dhe ? 4 : 1, null, null);
    readFrom(in);
  }

  /** The identity hint, null if empty. */
  byte[] getIdentityHint() {
    return (fields[0].length == 0) ? null : fields[0];
  }

  PublicKey getPublicKey() throws IOException {
    return (fields.length > 1) ? getDHPublicKey(1) : null;
  }
}
