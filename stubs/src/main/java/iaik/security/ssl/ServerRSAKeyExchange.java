// Stand-in for the TLS library's RSA ServerKeyExchange (outside code that can't be had): the
// temporary RSA key (modulus, exponent) of the export key exchanges.
package iaik.security.ssl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

class ServerRSAKeyExchange extends ServerKeyExchange {

  /** Server side: the context's temporary key, 512 bits for RSA_EXPORT, else 1024 bits. */
  ServerRSAKeyExchange(CipherSuite cipherSuite, byte[] clientRandom, byte[] serverRandom,
    SSLTransport transport) throws IOException {
    super(2, clientRandom, serverRandom);
    SSLServerContext context = (SSLServerContext) transport.getContext();
    int which = cipherSuite.getKeyExchangeAlgorithm().equals("RSA_EXPORT") ? 0 : 1;
    RSAPublicKey key = (RSAPublicKey) ((KeyPair) context.getTemporaryParameter(transport, which))
      .getPublic();
    fields[0] = Utils.toByteArray(key.getModulus());
    fields[1] = Utils.toByteArray(key.getPublicExponent());
  }

  ServerRSAKeyExchange(InputRecord in, byte[] clientRandom, byte[] serverRandom)
    throws IOException {
    super(2, clientRandom, serverRandom);
    readFrom(in);
  }

  PublicKey getPublicKey() throws IOException {
    try {
      return SecurityProvider.getSecurityProvider().getKeyFactory("RSA").generatePublic(
        new RSAPublicKeySpec(new BigInteger(1, fields[0]), new BigInteger(1, fields[1])));
    } catch (GeneralSecurityException ex) {
      throw new SSLException("Bad RSA parameters: " + ex, 2, 47, false);
    }
  }
}
