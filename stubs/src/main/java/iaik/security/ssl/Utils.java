// Stand-in for the TLS library's Utils (outside code that can't be had): byte, version and
// certificate helpers of the TLS engine and its demos.
package iaik.security.ssl;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;

public class Utils {

  private Utils() {
  }

  /** Whether both arrays hold the same bytes; false if either is null. */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    return (a != null) && (b != null) && (a.length == b.length)
      && equalsBlock(a, 0, b, 0, a.length);
  }

  public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    int diff = 0;
    for (int i = 0; i < len; i++) {
      diff |= a[aOff + i] ^ b[bOff + i];
    }
    return diff == 0;
  }

  /** The unsigned big-endian magnitude, without a sign byte. */
  public static byte[] toByteArray(BigInteger value) {
    byte[] b = value.toByteArray();
    if ((b.length > 1) && (b[0] == 0)) {
      byte[] t = new byte[b.length - 1];
      System.arraycopy(b, 1, t, 0, t.length);
      b = t;
    }
    return b;
  }

  /** Reads exactly len bytes; EOFException at the end of the stream. */
  public static void readN(InputStream in, byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      int n = in.read(b, off, len);
      if (n < 0) {
        throw new EOFException("Unexpected end of stream");
      }
      off += n;
      len -= n;
    }
  }

  /** Hex form, e.g. 0x0301. */
  public static String toString(int value) {
    return "0x" + Integer.toHexString(value | 0x10000).substring(1);
  }

  public static int min(int a, int b) {
    return Math.min(a, b);
  }

  public static String versionToString(int version) {
    switch (version) {
      case 0x0002: return "SSL 2.0";
      case 0x0300: return "SSL 3.0";
      case 0x0301: return "TLS 1.0";
      case 0x0302: return "TLS 1.1";
      case 0x0303: return "TLS 1.2";
      default: return "unknown version " + toString(version);
    }
  }

  /** Whether an export suite needs a temporary key, the certificate key being too long for it. */
  public static boolean isKeyTooLong(CipherSuite cs, PublicKey key) {
    String kx = cs.getKeyExchangeAlgorithm();
    int max = kx.equals("RSA_EXPORT") ? 512 : kx.equals("RSA_EXPORT1024") ? 1024 : 0;
    return (max > 0) && (getKeyLength(key) > max);
  }

  /** 1 = RSA, 2 = DSA, 3 = DH signed with RSA, 4 = DH signed with DSA, 0 = other. */
  public static int getCertificateType(X509Certificate cert) {
    PublicKey key = cert.getPublicKey();
    if (key instanceof RSAPublicKey) {
      return 1;
    } else if (key instanceof DSAPublicKey) {
      return 2;
    } else if (key instanceof DHPublicKey) {
      String sigAlg = cert.getSigAlgName().toUpperCase();
      return (sigAlg.indexOf("RSA") >= 0) ? 3 : (sigAlg.indexOf("DSA") >= 0) ? 4 : 0;
    }
    return 0;
  }

  public static int getKeyLength(X509Certificate cert) {
    return getKeyLength(cert.getPublicKey());
  }

  static int getKeyLength(PublicKey key) {
    if (key instanceof RSAPublicKey) {
      return ((RSAPublicKey) key).getModulus().bitLength();
    } else if (key instanceof DSAPublicKey) {
      return ((DSAPublicKey) key).getParams().getP().bitLength();
    } else if (key instanceof DHPublicKey) {
      return ((DHPublicKey) key).getParams().getP().bitLength();
    }
    return 0;
  }

  public static String certTypeToString(int type) {
    switch (type) {
      case 1: return "RSA";
      case 2: return "DSA";
      case 3: return "DH_RSA";
      case 4: return "DH_DSS";
      case 257: return "RSA (encryption)";
      default: return "unknown type " + type;
    }
  }

  /** Whether type is one of the allowed types; false if none are allowed (null). */
  public static boolean isOfType(int type, byte[] allowed) {
    for (int i = 0; (allowed != null) && (i < allowed.length); i++) {
      if (allowed[i] == type) {
        return true;
      }
    }
    return false;
  }

  /** Whether this engine can authenticate a client with a certificate of this type. */
  public static boolean isAvailableClientAuth(int type) {
    return (type >= 1) && (type <= 4);
  }

  public static BufferedReader getASCIIReader(InputStream in) {
    try {
      return new BufferedReader(new InputStreamReader(in, "US-ASCII"));
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex.toString());
    }
  }

  public static PrintWriter getASCIIWriter(OutputStream out) {
    return getASCIIWriter(out, false);
  }

  public static PrintWriter getASCIIWriter(OutputStream out, boolean autoFlush) {
    try {
      return new PrintWriter(new OutputStreamWriter(out, "US-ASCII"), autoFlush);
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex.toString());
    }
  }
}
