// Stand-in for the TLS library's ServerKeyExchange (outside code that can't be had): the server's
// key exchange parameters (a list of 16 bit length vectors), signed with the server certificate's
// key over both hello randoms where the key exchange asks for it.
package iaik.security.ssl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

abstract class ServerKeyExchange extends HandshakeMessage {

  /** The parameters, each written as a 16 bit length vector. */
  byte[][] fields;
  byte[] signature;
  byte[] clientRandom;
  byte[] serverRandom;
  /** The server's temporary private key (DH). */
  PrivateKey temporaryKey;

  ServerKeyExchange(int fieldCount, byte[] clientRandom, byte[] serverRandom) {
    super(HANDSHAKE_SERVER_KEY_EXCHANGE);
    fields = new byte[fieldCount][];
    this.clientRandom = clientRandom;
    this.serverRandom = serverRandom;
  }

  /** The server's public key for the client's key exchange. */
  abstract PublicKey getPublicKey() throws IOException;

  /** Signs the parameters with the credentials' key; none (DH_anon, PSK) leaves them unsigned. */
  void createSignature(SSLServerContext context, KeyAndCert credentials) throws IOException {
    if (credentials != null) {
      signature = Handshaker.sign(credentials.getPrivateKey(), getSignedHash());
    }
  }

  /** Client side: whether the parameters carry a good signature of key. */
  boolean verifySignature(PublicKey key) throws IOException {
    return (signature != null) && Handshaker.verify(key, getSignedHash(), signature);
  }

  Object getTemporaryKey() {
    return temporaryKey;
  }

  private byte[] getSignedHash() throws IOException {
    return Handshaker.md5sha(new byte[][] { clientRandom, serverRandom, getParams() });
  }

  private byte[] getParams() throws IOException {
    ExtensionOutputRecord params = new ExtensionOutputRecord();
    for (int i = 0; i < fields.length; i++) {
      params.writeUInt16Array(fields[i]);
    }
    return params.toByteArray();
  }

  /** Makes a DH key pair of the context's group of this size into fields at..at+2 (p, g, Ys). */
  void generateDHKey(SSLTransport transport, int size, int at) throws IOException {
    SSLServerContext context = (SSLServerContext) transport.getContext();
    try {
      DHParameterSpec spec = context.getDHParameter(size);
      KeyPairGenerator kpg = SecurityProvider.getSecurityProvider().getKeyPairGenerator("DH");
      kpg.initialize(spec, context.getRandomGenerator());
      KeyPair kp = kpg.generateKeyPair();
      temporaryKey = kp.getPrivate();
      fields[at] = Utils.toByteArray(spec.getP());
      fields[at + 1] = Utils.toByteArray(spec.getG());
      fields[at + 2] = Utils.toByteArray(((DHPublicKey) kp.getPublic()).getY());
    } catch (GeneralSecurityException ex) {
      throw new SSLException("Cannot create DH key: " + ex, 2, 80, false);
    }
  }

  /** The DH public key in fields at..at+2. */
  PublicKey getDHPublicKey(int at) throws IOException {
    try {
      return SecurityProvider.getSecurityProvider().getKeyFactory("DH").generatePublic(
        new DHPublicKeySpec(new BigInteger(1, fields[at + 2]), new BigInteger(1, fields[at]),
          new BigInteger(1, fields[at + 1])));
    } catch (GeneralSecurityException ex) {
      throw new SSLException("Bad DH parameters: " + ex, 2, 47, false);
    }
  }

  void readFrom(InputRecord in) throws IOException {
    InputRecord body = new InputRecord(in.readUInt24Array());
    for (int i = 0; i < fields.length; i++) {
      fields[i] = body.readUInt16Array();
    }
    if (body.available() > 0) {
      signature = body.readUInt16Array();
    }
  }

  void writeTo(OutputRecord out) throws IOException {
    byte[] params = getParams();
    out.writeUInt8(HANDSHAKE_SERVER_KEY_EXCHANGE);
    out.writeUInt24(params.length + ((signature == null) ? 0 : signature.length + 2));
    out.write(params);
    if (signature != null) {
      out.writeUInt16Array(signature);
    }
  }
}
