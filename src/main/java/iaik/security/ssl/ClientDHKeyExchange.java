package iaik.security.ssl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Random;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Adaption of ClientDHKeyExchange to JCE API.
 * 
 * @see ClientKeyExchange
 */
class ClientDHKeyExchange extends ClientKeyExchange {

  /**
   * Constant for debugging.
   */
  private final static boolean DEBUG = false;

  /**
   * Parameter object to generate client private DH value.
   * 
   */
  Random random;

  /**
   * Client public value.
   * 
   */
  BigInteger y_client = null;

  /**
   * Private DH value.
   * 
   */
  BigInteger x = null;

  /**
   * Buffer to hold the shared secret.
   * 
   */
  byte[] pre_master_secret = null;

  /**
   * True if a client authentication took place.
   * 
   */
  private boolean dhClientAuth;

  /**
   * Create new ClientDHKeyExchange object.
   * 
   * @param keyExchangeAlgorithm
   *          type of the used key exchange
   */
  ClientDHKeyExchange(int keyExchangeAlgorithm) {
    super(keyExchangeAlgorithm);
  }

  /**
   * Create new ClientDHKeyExchange object.
   * 
   * @param random
   *          The random number generator.
   */
  ClientDHKeyExchange(Random random) {
    this(KEY_EXCHANGE_DIFFIE_HELLMAN);
    this.random = random;
  }

  /**
   * Create new ClientDHKeyExchange object, use this constructor when receiving
   * ClientKeyExchange.
   * 
   * @param ir
   *          Stream.
   * @exception IOException
   *              Socket error.
   */
  ClientDHKeyExchange(InputRecord ir) throws IOException {
    this(KEY_EXCHANGE_DIFFIE_HELLMAN);
    readFrom(ir);
  }

  /**
   * Generate pre-master secret and public value.
   * 
   * @param pk
   *          Server public value.
   * @return Shared secret.
   */
  byte[] generate(PublicKey pk) {
    // A key that is not a DHPublicKey fails here with a ClassCastException.
    DHPublicKey dhp = (DHPublicKey) pk;
    BigInteger y_server = dhp.getY();
    BigInteger g = dhp.getParams().getG();
    BigInteger p = dhp.getParams().getP();
    // The server value is checked before any exponentiation uses it.
    checkPublicValue(y_server, p);

    // A private value set by setClientPrivateValue is kept. Otherwise a fresh value below 2^300 is
    // drawn, and random must not be null.
    if (x == null) {
      x = new BigInteger(300, random);
    }
    pre_master_secret = Utils.toByteArray(y_server.modPow(x, p));
    // This is the value writeTo sends when there is no DH client authentication.
    y_client = g.modPow(x, p);

    return pre_master_secret;
  }

  /**
   * Generate shared secret from the client public value.
   * 
   * @param pk
   *          Server private value.
   * @return Shared secret.
   */
  byte[] getPreMasterSecret(PrivateKey pk) {
    DHPrivateKey dhpk = (DHPrivateKey) pk;
    // On the server side, x is overwritten with the server's own private value.
    x = dhpk.getX();
    BigInteger p = dhpk.getParams().getP();
    // y_client must come from readFrom or setClientPublicValue first. A null value fails in the
    // range check.
    checkPublicValue(y_client, p);

    pre_master_secret = Utils.toByteArray(y_client.modPow(x, p));
    return pre_master_secret;
  }

  /**
   * Checks that a peer's DH public value lies in the range 1 &lt; y &lt; p-1.
   * 
   * @param y
   *          the public value
   * @param p
   *          the DH modulus
   */
  private static void checkPublicValue(BigInteger y, BigInteger p) {
    // For p = 23, only 2..21 pass. The values 0, 1 and 22 would make the shared secret 0 or ±1
    // whatever the private value.
    if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
      throw new IllegalArgumentException("Invalid DH public value!");
    }
  }

  /**
   * Set private client value for dh client auth.
   * 
   * @param x
   *          Private client value.
   */
  void setClientPrivateValue(BigInteger x) {
    this.x = x;
    // This flag makes writeTo send an empty body, since the public value travels elsewhere.
    this.dhClientAuth = true;
  }

  /**
   * Set public value from ClientDHPublicKey message.
   * 
   * @param y
   *          Client public value.
   */
  void setClientPublicValue(BigInteger y) {
    this.y_client = y;
  }

  /**
   * This method is used only internally.<br>
   * Call the writeTo() method on a (sub)class of HandshakeMessage to write the
   * handshake message to an OutputStream.
   * 
   * @param or
   *          the OutputRecord to write to
   * @exception IOException
   *              if some IOException occurs
   * @see ClientKeyExchange#writeTo(OutputRecord)
   */
  void writeTo(OutputRecord or) throws IOException {
    or.writeUInt8(16);
    if (dhClientAuth) {
      // client public value is sent along with the diffie-hellman client
      // certificate
      or.writeUInt24(0);
    } else {
      byte[] ya = Utils.toByteArray(y_client);
      // The body length includes the 2-byte prefix, so a 128-byte value gives 130.
      or.writeUInt24(2 + ya.length);
      or.writeUInt16Array(ya);
    }
  }

  /**
   * This method is used only internally.<br>
   * Call the readFrom() method on a (sub)class of HandshakeMessage to read the
   * handshake message from an InputStream.
   * 
   * @param ir
   *          the InputRecord to read from
   * @exception IOException
   *              if some IOException occurs
   * @see ClientKeyExchange#readFrom(InputRecord)
   */
  void readFrom(InputRecord ir) throws IOException {
    byte[] arr = null;
    int len = ir.readUInt24();
    // A body length of 0 or 2 both mean no public value; the two bytes of an empty vector are
    // skipped. y_client then stays null until setClientPublicValue is called.
    if (len == 0 || len == 2) {
      // no client public value sent (dh client auth)
      ir.readN(new byte[len]);
      y_client = null;
    } else {
      if (len < 2) {
        throw new IOException("Invalid ClientKeyExchange message length!");
      }
      int y_client_len = ir.readUInt16();
      // The first two bytes are treated as a length only if they match the body. For example, len
      // 130 with prefix 128 is prefixed; any mismatch is read as a raw value of len bytes.
      if (y_client_len + 2 != len) {
        // value not length-prefixed: the two bytes already read belong to it
        arr = new byte[len];
        arr[0] = (byte) (y_client_len >> 8);
        arr[1] = (byte) y_client_len;
        // This fills the rest of the raw value after the two bytes already consumed.
        ir.readN(arr, 2, len - 2);
      } else {
        arr = new byte[y_client_len];
        ir.readN(arr);
      }
      y_client = new BigInteger(1, arr);
    }
  }
}
