// Stand-in for the helpers of the IAIK JSSE layer (outside code that can't be had): JSSE protocol
// names to the TLS engine's version numbers and back, JSSE suite names to the engine's cipher
// suites, and certificates to the old javax.security.cert form.
package iaik.security.jsse.utils;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class Util {

  /** The protocols of the engine, oldest first. */
  public static String[] supportedProtocolVersions_ = { "SSLv3", "TLSv1", "TLSv1.1" };

  private static final int[] VERSIONS = { 0x0300, 0x0301, 0x0302 };

  /** "SSLv2" for 0x0002 (the engine has no SSL 2.0 handshake), else the name of the version. */
  public static String toProtocol(int version) {
    if (version == 0x0002) {
      return "SSLv2";
    }
    for (int i = 0; i < VERSIONS.length; i++) {
      if (VERSIONS[i] == version) {
        return supportedProtocolVersions_[i];
      }
    }
    return "NONE";
  }

  /** The names of the versions from min to max ({min, max}). */
  public static String[] toProtocol(int[] versions) {
    int n = 0;
    String[] names = new String[VERSIONS.length];
    for (int i = 0; i < VERSIONS.length; i++) {
      if ((VERSIONS[i] >= versions[0]) && (VERSIONS[i] <= versions[1])) {
        names[n++] = supportedProtocolVersions_[i];
      }
    }
    String[] result = new String[n];
    System.arraycopy(names, 0, result, 0, n);
    return result;
  }

  /**
   * {lowest, highest} version of the named protocols; IllegalArgumentException for an unknown
   * name or none.
   */
  public static int[] toProtocolVersion(String[] protocols) {
    int min = Integer.MAX_VALUE;
    int max = -1;
    for (int i = 0; i < protocols.length; i++) {
      int version = -1;
      for (int j = 0; j < VERSIONS.length; j++) {
        if (supportedProtocolVersions_[j].equals(protocols[i])) {
          version = VERSIONS[j];
        }
      }
      if (version < 0) {
        throw new IllegalArgumentException("Unsupported protocol: " + protocols[i]);
      }
      min = Math.min(min, version);
      max = Math.max(max, version);
    }
    if (max < 0) {
      throw new IllegalArgumentException("No protocol");
    }
    return new int[] { min, max };
  }

  /** The engine's suites of these names, in this order; IllegalArgumentException for an unknown one. */
  public static CipherSuiteList fromStringArray(String[] suites) {
    CipherSuite[] all = new CipherSuiteList(CipherSuiteList.L_IMPLEMENTED).toArray();
    CipherSuiteList list = new CipherSuiteList();
    for (int i = 0; i < suites.length; i++) {
      CipherSuite found = null;
      for (int j = 0; (j < all.length) && (found == null); j++) {
        if (all[j].getName().equals(suites[i])) {
          found = all[j];
        }
      }
      if (found == null) {
        throw new IllegalArgumentException("Unsupported cipher suite: " + suites[i]);
      }
      list.add(found);
    }
    return list;
  }

  /** The same certificates as javax.security.cert certificates; null for null. */
  public static javax.security.cert.X509Certificate[] convert(X509Certificate[] certs) {
    if (certs == null) {
      return null;
    }
    javax.security.cert.X509Certificate[] result = new javax.security.cert.X509Certificate[certs.length];
    try {
      for (int i = 0; i < certs.length; i++) {
        result[i] = javax.security.cert.X509Certificate.getInstance(certs[i].getEncoded());
      }
    } catch (CertificateEncodingException ex) {
      throw new IllegalStateException("Cannot encode certificate: " + ex);
    } catch (javax.security.cert.CertificateException ex) {
      throw new IllegalStateException("Cannot convert certificate: " + ex);
    }
    return result;
  }
}
