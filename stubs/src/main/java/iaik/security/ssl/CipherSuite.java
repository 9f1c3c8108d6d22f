// Stand-in for the TLS library's CipherSuite (outside code that can't be had): the SSL 3.0 /
// TLS 1.0-1.1 cipher suites this engine implements (RFC 2246, 4346, 3268, 4279, 4785), each with
// a cipher the JDK provides, and the groups of them a caller may remove from a list.
package iaik.security.ssl;

import java.util.Hashtable;
import java.util.Vector;

public class CipherSuite {

  static final Vector ALL = new Vector();
  private static final Hashtable BY_ID = new Hashtable();

  private int id;
  private String name;
  private String keyExchange;
  private String cipher;        // JCE algorithm, null for the NULL cipher
  private int keyLength;        // bytes of key material
  private int expandedKeyLength;
  private int blockSize;        // 0 for stream ciphers
  private String mac;           // MD5 or SHA

  /**
   * Takes key exchange, cipher and MAC from the name: "SSL_" or "TLS_", key exchange, "_WITH_",
   * cipher, "_" and MAC.
   */
  private CipherSuite(int id, String name) {
    this.id = id;
    this.name = name;
    int w = name.indexOf("_WITH_");
    int m = name.lastIndexOf('_');
    keyExchange = (w < 0) ? "NULL" : name.substring(4, w);
    mac = name.substring(m + 1);
    String c = (w < 0) ? "NULL" : name.substring(w + 6, m);
    String[][] ciphers = {
      // name, JCE algorithm, key material, expanded key, block size
      { "NULL", null, "0", "0", "0" }, { "RC4_40", "RC4", "5", "16", "0" },
      { "RC4_56", "RC4", "7", "16", "0" }, { "RC4_128", "RC4", "16", "16", "0" },
      { "RC2_CBC_40", "RC2", "5", "16", "8" }, { "DES40_CBC", "DES", "5", "8", "8" },
      { "DES_CBC", "DES", "8", "8", "8" }, { "3DES_EDE_CBC", "DESede", "24", "24", "8" },
      { "AES_128_CBC", "AES", "16", "16", "16" }, { "AES_256_CBC", "AES", "32", "32", "16" } };
    for (int i = 0; i < ciphers.length; i++) {
      if (ciphers[i][0].equals(c)) {
        cipher = ciphers[i][1];
        keyLength = Integer.parseInt(ciphers[i][2]);
        expandedKeyLength = Integer.parseInt(ciphers[i][3]);
        blockSize = Integer.parseInt(ciphers[i][4]);
      }
    }
    ALL.addElement(this);
    BY_ID.put(Integer.valueOf(id), this);
  }

  public static final CipherSuite SSL_NULL_WITH_NULL_NULL = new CipherSuite(0x0000, "SSL_NULL_WITH_NULL_NULL");
  public static final CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA = new CipherSuite(0x0035, "TLS_RSA_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA = new CipherSuite(0x002F, "TLS_RSA_WITH_AES_128_CBC_SHA");
  public static final CipherSuite SSL_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite(0x000A, "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_RSA_WITH_RC4_128_SHA = new CipherSuite(0x0005, "SSL_RSA_WITH_RC4_128_SHA");
  public static final CipherSuite SSL_RSA_WITH_RC4_128_MD5 = new CipherSuite(0x0004, "SSL_RSA_WITH_RC4_128_MD5");
  public static final CipherSuite SSL_RSA_WITH_DES_CBC_SHA = new CipherSuite(0x0009, "SSL_RSA_WITH_DES_CBC_SHA");
  public static final CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA = new CipherSuite(0x0039, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA = new CipherSuite(0x0033, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
  public static final CipherSuite SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite(0x0016, "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_DHE_RSA_WITH_DES_CBC_SHA = new CipherSuite(0x0015, "SSL_DHE_RSA_WITH_DES_CBC_SHA");
  public static final CipherSuite TLS_DHE_DSS_WITH_AES_256_CBC_SHA = new CipherSuite(0x0038, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_DHE_DSS_WITH_AES_128_CBC_SHA = new CipherSuite(0x0032, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
  public static final CipherSuite SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = new CipherSuite(0x0013, "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_DHE_DSS_WITH_RC4_128_SHA = new CipherSuite(0x0066, "SSL_DHE_DSS_WITH_RC4_128_SHA");
  public static final CipherSuite SSL_DHE_DSS_WITH_DES_CBC_SHA = new CipherSuite(0x0012, "SSL_DHE_DSS_WITH_DES_CBC_SHA");
  public static final CipherSuite TLS_DH_RSA_WITH_AES_256_CBC_SHA = new CipherSuite(0x0037, "TLS_DH_RSA_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_DH_RSA_WITH_AES_128_CBC_SHA = new CipherSuite(0x0031, "TLS_DH_RSA_WITH_AES_128_CBC_SHA");
  public static final CipherSuite SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite(0x0010, "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_DH_RSA_WITH_DES_CBC_SHA = new CipherSuite(0x000F, "SSL_DH_RSA_WITH_DES_CBC_SHA");
  public static final CipherSuite TLS_DH_DSS_WITH_AES_256_CBC_SHA = new CipherSuite(0x0036, "TLS_DH_DSS_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_DH_DSS_WITH_AES_128_CBC_SHA = new CipherSuite(0x0030, "TLS_DH_DSS_WITH_AES_128_CBC_SHA");
  public static final CipherSuite SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA = new CipherSuite(0x000D, "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_DH_DSS_WITH_DES_CBC_SHA = new CipherSuite(0x000C, "SSL_DH_DSS_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_RSA_EXPORT1024_WITH_RC4_56_SHA = new CipherSuite(0x0064, "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA");
  public static final CipherSuite SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA = new CipherSuite(0x0062, "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA = new CipherSuite(0x0065, "SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA");
  public static final CipherSuite SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA = new CipherSuite(0x0063, "SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_RSA_EXPORT_WITH_RC4_40_MD5 = new CipherSuite(0x0003, "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
  public static final CipherSuite SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = new CipherSuite(0x0006, "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
  public static final CipherSuite SSL_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite(0x0008, "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite(0x0014, "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite(0x0011, "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite(0x000E, "SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite(0x000B, "SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite TLS_DH_anon_WITH_AES_256_CBC_SHA = new CipherSuite(0x003A, "TLS_DH_anon_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_DH_anon_WITH_AES_128_CBC_SHA = new CipherSuite(0x0034, "TLS_DH_anon_WITH_AES_128_CBC_SHA");
  public static final CipherSuite SSL_DH_anon_WITH_3DES_EDE_CBC_SHA = new CipherSuite(0x001B, "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_DH_anon_WITH_RC4_128_MD5 = new CipherSuite(0x0018, "SSL_DH_anon_WITH_RC4_128_MD5");
  public static final CipherSuite SSL_DH_anon_WITH_DES_CBC_SHA = new CipherSuite(0x001A, "SSL_DH_anon_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 = new CipherSuite(0x0017, "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5");
  public static final CipherSuite SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite(0x0019, "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite TLS_PSK_WITH_AES_256_CBC_SHA = new CipherSuite(0x008D, "TLS_PSK_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_PSK_WITH_AES_128_CBC_SHA = new CipherSuite(0x008C, "TLS_PSK_WITH_AES_128_CBC_SHA");
  public static final CipherSuite TLS_PSK_WITH_3DES_EDE_CBC_SHA = new CipherSuite(0x008B, "TLS_PSK_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite TLS_PSK_WITH_RC4_128_SHA = new CipherSuite(0x008A, "TLS_PSK_WITH_RC4_128_SHA");
  public static final CipherSuite TLS_DHE_PSK_WITH_AES_256_CBC_SHA = new CipherSuite(0x0091, "TLS_DHE_PSK_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_DHE_PSK_WITH_AES_128_CBC_SHA = new CipherSuite(0x0090, "TLS_DHE_PSK_WITH_AES_128_CBC_SHA");
  public static final CipherSuite TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA = new CipherSuite(0x008F, "TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite TLS_DHE_PSK_WITH_RC4_128_SHA = new CipherSuite(0x008E, "TLS_DHE_PSK_WITH_RC4_128_SHA");
  public static final CipherSuite TLS_RSA_PSK_WITH_AES_256_CBC_SHA = new CipherSuite(0x0095, "TLS_RSA_PSK_WITH_AES_256_CBC_SHA");
  public static final CipherSuite TLS_RSA_PSK_WITH_AES_128_CBC_SHA = new CipherSuite(0x0094, "TLS_RSA_PSK_WITH_AES_128_CBC_SHA");
  public static final CipherSuite TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA = new CipherSuite(0x0093, "TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite TLS_RSA_PSK_WITH_RC4_128_SHA = new CipherSuite(0x0092, "TLS_RSA_PSK_WITH_RC4_128_SHA");
  public static final CipherSuite SSL_RSA_WITH_NULL_SHA = new CipherSuite(0x0002, "SSL_RSA_WITH_NULL_SHA");
  public static final CipherSuite SSL_RSA_WITH_NULL_MD5 = new CipherSuite(0x0001, "SSL_RSA_WITH_NULL_MD5");
  public static final CipherSuite TLS_PSK_WITH_NULL_SHA = new CipherSuite(0x002C, "TLS_PSK_WITH_NULL_SHA");
  public static final CipherSuite TLS_DHE_PSK_WITH_NULL_SHA = new CipherSuite(0x002D, "TLS_DHE_PSK_WITH_NULL_SHA");
  public static final CipherSuite TLS_RSA_PSK_WITH_NULL_SHA = new CipherSuite(0x002E, "TLS_RSA_PSK_WITH_NULL_SHA");

  /** The suites with RSA key exchange and a real cipher. */
  public static final CipherSuite[] CS_RSA = group("RSA", false);
  /** The suites with RSA key exchange and no encryption. */
  public static final CipherSuite[] CS_RSA_WITH_NULL = group("RSA", true);
  public static final CipherSuite[] CS_RSA_EXPORT = group("RSA_EXPORT", false);
  public static final CipherSuite[] CS_RSA_EXPORT1024 = group("RSA_EXPORT1024", false);
  public static final CipherSuite[] CS_DH_ANON = group("DH_anon", false);
  public static final CipherSuite[] CS_DH_ANON_EXPORT = group("DH_anon_EXPORT", false);

  private static CipherSuite[] group(String keyExchange, boolean nullCipher) {
    Vector v = new Vector();
    for (int i = 0; i < ALL.size(); i++) {
      CipherSuite cs = (CipherSuite) ALL.elementAt(i);
      if (cs.keyExchange.equals(keyExchange) && ((cs.cipher == null) == nullCipher)) {
        v.addElement(cs);
      }
    }
    CipherSuite[] group = new CipherSuite[v.size()];
    v.copyInto(group);
    return group;
  }

  /** The suite with this id, or null if this engine does not implement it. */
  static CipherSuite getByID(int id) {
    return (CipherSuite) BY_ID.get(Integer.valueOf(id));
  }

  int getID() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getKeyExchangeAlgorithm() {
    return keyExchange;
  }

  /** 1 = stream cipher (or none), 2 = block cipher in CBC mode. */
  public int getCipherType() {
    return (blockSize > 0) ? 2 : 1;
  }

  String getCipherAlgorithm() {
    return cipher;
  }

  int getKeyLength() {
    return keyLength;
  }

  int getExpandedKeyLength() {
    return expandedKeyLength;
  }

  int getBlockSize() {
    return blockSize;
  }

  /** The digest of the record MAC: MD5 or SHA. */
  String getMacAlgorithm() {
    return mac;
  }

  boolean isExportable() {
    return keyExchange.indexOf("EXPORT") >= 0;
  }

  public boolean equals(Object obj) {
    return (obj instanceof CipherSuite) && ((CipherSuite) obj).id == id;
  }

  public int hashCode() {
    return id;
  }

  public String toString() {
    return name;
  }
}
