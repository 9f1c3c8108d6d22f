// Stand-in for the TLS library's DH ServerKeyExchange (outside code that can't be had): the
// server's temporary DH key (p, g, Ys) of the DHE and DH_anon key exchanges.
package iaik.security.ssl;

import java.io.IOException;
import java.security.PublicKey;

class ServerDHEKeyExchange extends ServerKeyExchange {

  /** Server side: a new key in the context's group, 512 bits for the 40 bit export suites. */
  ServerDHEKeyExchange(CipherSuite cipherSuite, byte[] clientRandom, byte[] serverRandom,
    SSLTransport transport) throws IOException {
    super(3, clientRandom, serverRandom);
    String kx = cipherSuite.getKeyExchangeAlgorithm();
    generateDHKey(transport, (kx.endsWith("_EXPORT") ? 512 : 1024), 0);
  }

  ServerDHEKeyExchange(InputRecord in, byte[] clientRandom, byte[] serverRandom)
    throws IOException {
    super(3, clientRandom, serverRandom);
    readFrom(in);
  }

  PublicKey getPublicKey() throws IOException {
    return getDHPublicKey(0);
  }
}
