// Stand-in for the TLS library's ChainVerifier (outside code that can't be had): decides whether
// a peer's certificate chain is trusted, from a set of trusted certificates kept by subject.
package iaik.security.ssl;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChainVerifier {

  /** Whether a peer that sends no certificate is trusted. */
  protected boolean nullTrusted;
  /** The trusted certificates: subject Principal to X509Certificate[]. */
  protected Hashtable trustedCerts = new Hashtable();
  /** Certificates already found to be issued by a trusted one. */
  private Hashtable verified = new Hashtable();

  /**
   * A chain is trusted if each certificate is within its validity and signed by the next, and one
   * of them is trusted or signed by a trusted certificate. With no trusted certificate at all any
   * chain is accepted. An empty chain is trusted only if nullTrusted is set.
   */
  public boolean verifyChain(X509Certificate[] chain, SSLTransport transport) {
    if ((chain == null) || (chain.length == 0)) {
      return isTrustedCertificate(null);
    }
    if (trustedCerts.isEmpty()) {
      return true;
    }
    try {
      for (int i = 0; i < chain.length; i++) {
        X509Certificate cert = chain[i];
        cert.checkValidity();
        if (isTrustedCertificate(cert) || verified.containsKey(cert)) {
          return true;
        }
        X509Certificate issuer = getIssuerCertificate(cert);
        if (issuer != null) {
          cert.verify(issuer.getPublicKey());
          verified.put(cert, issuer);
          return true;
        }
        if (i + 1 < chain.length) {
          cert.verify(chain[i + 1].getPublicKey());
        }
      }
    } catch (Exception ex) {
      // invalid or badly signed certificate
    }
    return false;
  }

  /** null: trust a peer that sends no certificate. */
  public void addTrustedCertificate(X509Certificate cert) {
    if (cert == null) {
      nullTrusted = true;
      return;
    }
    X509Certificate[] certs = (X509Certificate[]) trustedCerts.get(cert.getSubjectDN());
    if (certs == null) {
      certs = new X509Certificate[0];
    }
    X509Certificate[] more = new X509Certificate[certs.length + 1];
    System.arraycopy(certs, 0, more, 0, certs.length);
    more[certs.length] = cert;
    trustedCerts.put(cert.getSubjectDN(), more);
  }

  /** null: no longer trust a peer that sends no certificate. */
  public void removeTrustedCertificate(X509Certificate cert) {
    if (cert == null) {
      nullTrusted = false;
      return;
    }
    X509Certificate[] certs = (X509Certificate[]) trustedCerts.get(cert.getSubjectDN());
    if (certs != null) {
      Vector v = new Vector();
      for (int i = 0; i < certs.length; i++) {
        if (!certs[i].equals(cert)) {
          v.addElement(certs[i]);
        }
      }
      if (v.isEmpty()) {
        trustedCerts.remove(cert.getSubjectDN());
      } else {
        certs = new X509Certificate[v.size()];
        v.copyInto(certs);
        trustedCerts.put(cert.getSubjectDN(), certs);
      }
    }
    clearCachedCertificates();
  }

  protected boolean isTrustedCertificate(X509Certificate cert) {
    if (cert == null) {
      return nullTrusted;
    }
    X509Certificate[] certs = (X509Certificate[]) trustedCerts.get(cert.getSubjectDN());
    for (int i = 0; (certs != null) && (i < certs.length); i++) {
      if (certs[i].equals(cert)) {
        return true;
      }
    }
    return false;
  }

  /** The trusted certificate that signed cert, or null. */
  protected X509Certificate getIssuerCertificate(X509Certificate cert) {
    X509Certificate[] certs = (X509Certificate[]) trustedCerts.get(cert.getIssuerDN());
    for (int i = 0; (certs != null) && (i < certs.length); i++) {
      try {
        cert.verify(certs[i].getPublicKey());
        return certs[i];
      } catch (Exception ex) {
        // not this one
      }
    }
    return null;
  }

  protected void clearCachedCertificates() {
    verified.clear();
  }

  protected Enumeration getTrustedPrincipals() {
    return trustedCerts.keys();
  }

  public Principal[] getTrustedPrincipalsArray() {
    Vector v = new Vector();
    for (Enumeration e = getTrustedPrincipals(); e.hasMoreElements();) {
      v.addElement(e.nextElement());
    }
    Principal[] p = new Principal[v.size()];
    v.copyInto(p);
    return p;
  }

  public int size() {
    int n = 0;
    for (Enumeration e = trustedCerts.elements(); e.hasMoreElements();) {
      n += ((X509Certificate[]) e.nextElement()).length;
    }
    return n;
  }

  /**
   * The chain behind a client's certificate URLs (RFC 6066 client_certificate_url). This engine
   * fetches no URLs, so the certificates cannot be obtained (alert certificate_unobtainable).
   */
  X509Certificate[] getCertificateChain(int certChainType, Object urlAndHashList)
    throws SSLCertificateException {
    throw new SSLCertificateException("Cannot obtain certificates from URLs", 2, 111, false);
  }
}
