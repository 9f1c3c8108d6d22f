package demo.chainverifier;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;

import java.lang.reflect.Array;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps trusted CA certificates in trustedCerts, keyed by subject DN; each value is an array of
 * the distinct certificates that share that subject.
 */
public class ExtendedChainVerifier extends ChainVerifier {

  /**
  * Verify the given certificate chain.
  *
  * @param certificateChain The certificate chain to verify.
  * @param socket The transport used.
  * @return True if the chain is valid, false else.
  */
  public boolean verifyChain (X509Certificate[] certificateChain, SSLTransport socket) {
    // use the default implementation in super
    return super.verifyChain(certificateChain, socket);
  }

  ///////////////////////////////
  /// some additional methods ///
  ///////////////////////////////

  /**
  * Adds the given certificate to the trusted CA certificates of
  * this implementation.
  *
  * @param cert A trusted CA certificate. If null, null certificate chains
  * are trusted.
  */
  public void addTrustedCertificate (X509Certificate cert) {
    // A null certificate is never stored; it only switches the flag that lets null chains pass.
    if (cert == null) {
      nullTrusted = true;
    } else {
      addCertificate(cert, trustedCerts);
    }
  }

  /**
  * Removes the given certificate from the trusted CA certificates of this implementation.
  * @param cert A trusted CA certificate. If null, null certificate chains
  * are no longer trusted.
  */
  public void removeTrustedCertificate (X509Certificate cert) {
    if (cert == null) {
      nullTrusted = false;
    } else {
      removeCertificate(cert, trustedCerts);
      // Only removal clears the cache. Adding a certificate leaves cached entries in place.
      clearCachedCertificates();
    }
  }

  /**
  * Returns whether the given certificate is included in this trusted certificates list.
  * This also includes the null certificate, to see if null certificate chains are allowed.
  *
  * @param cert A trusted CA certificate.
  * @return True if the given certificate is included, false else.
  */
  protected boolean isTrustedCertificate (X509Certificate cert) {
    if (cert == null) {
      // null certificate
      return nullTrusted;
    }
    // Only certificates whose subject DN equals this one's are compared, so an equal certificate
    // under another subject is never found.
    X509Certificate[] certs = (X509Certificate[]) trustedCerts.get(cert.getSubjectDN());
    if ((certs == null) || (certs.length == 0)) {
      return false;
    }
    return certIncluded(certs, cert);
  }

  /**
  * Get the trusted CA certificate that has signed the given certificate.
  *
  * @param cert The certificate whose signing certificate we search.
  * @return The (trusted CA)certificate that signed cert,
  * or null if no trusted certificate found that signed this certificate.
  */
  protected X509Certificate getIssuerCertificate (X509Certificate cert) {
    // Candidates are the trusted certificates whose subject equals this certificate's issuer.
    X509Certificate[] certs = (X509Certificate[]) trustedCerts.get(cert.getIssuerDN());

    int size = 0;
    if ((certs != null) && (size = certs.length) > 0) {
      // A single candidate is returned without checking its validity or the signature. With
      // several, the first one that is currently valid and verifies the signature wins, and any
      // exception skips that candidate.
      if (size == 1) {
        // only 1
        return certs[0];
      }

      // find one root certificate where the signature can be verified
      for (int i = 0; i < certs.length; i++) {
        try {
          X509Certificate caCert = certs[i];
          caCert.checkValidity();
          cert.verify(caCert.getPublicKey());
          // one root CA cert found that signed the given certificate
          return caCert;
        } catch (Exception ex) {
          // ignore
        }
      }
    }

    return null;
  }

  /**
   * Counts certificates across all subjects, not the number of subjects. The null-chain flag adds
   * nothing.
   */
  public int size () {
    int size = 0;
    Enumeration e = trustedCerts.elements();
    X509Certificate[] certs = null;
    while (e.hasMoreElements()) {
      certs = (X509Certificate[]) e.nextElement();
      size += certs.length;
    }
    return size;
  }

  public Principal[] getTrustedPrincipalsArray() {
    Enumeration e = getTrustedPrincipals();
    // Always returns an array, empty when there are no principals.
    if (e == null) {
      return new Principal[0];
    }
    Vector v =new Vector();
    while (e.hasMoreElements()) {
      v.addElement((Principal) e.nextElement());
    }
    Principal[] issuers = new Principal[v.size()];
    v.copyInto(issuers);
    return issuers;
  }


  ////////////////////////////
  /// private help methods ///
  ////////////////////////////

  private static void addCertificate (X509Certificate cert, Hashtable table) {
    Principal subject = cert.getSubjectDN();
    X509Certificate[] certs = (X509Certificate[]) table.get(subject);
    // Equal certificates are skipped, so each subject's array stays free of duplicates and new
    // ones go at the end.
    if ((certs != null) && (certs.length > 0)) {
      // already one or more certificates with same subject in table
      if (certIncluded(certs, cert)) {
        // trusted Certificate cert included in table
        // nothing to do
        return;
      }
      // add certificate
      certs = (X509Certificate[]) resizeArray(certs, certs.length + 1);
      certs[certs.length - 1] = cert;
    } else {
      certs = new X509Certificate[] { cert };
    }
    table.put(subject, certs);
  }

  /**
   * Whether an equal certificate is in certs; any X509Certificate class will do.
   */
  private static boolean certIncluded (X509Certificate[] certs, X509Certificate cert) {
    for (int i = 0; i < certs.length; i++) {
      if (certs[i].equals(cert)) {
        // trusted Certificate cert included in table
        return true;
      }
    }
    return false;
  }

  private static void removeCertificate (X509Certificate cert, Hashtable table) {
    Principal subject = cert.getSubjectDN();
    X509Certificate[] certs = (X509Certificate[]) table.get(subject);
    if ((certs != null) && (certs.length > 0)) {
      // already one or more certificates with same subject in table
      int len = certs.length;
      // The last certificate of a subject removes the whole key instead of leaving an empty array.
      if (len == 1) {
        // only one trusted Certificate with the same Subject DN
        if (certs[0].equals(cert)) {
          table.remove(subject);
        }
      } else {
        // several trusted Certificates with same Subject DN
        // -> look for an equal certificate
        for (int i = 0; i < len; i++) {
          if (certs[i].equals(cert)) {
            // cert found -> remove it
            certs[i] = null; // hide cert
            // Only the first equal entry is removed. Its slot is nulled, then the rest are copied
            // in order into an array one shorter.
            X509Certificate[] tmp = new X509Certificate[len - 1];
            for (int j = 0, k = 0; j < len; j++) {
              if (certs[j] != null) {
                tmp[k++] = certs[j];
              }
            } // for j
            table.put(subject, tmp);
            // finished now
            break;
          }
        } // for i
      }
    }
  }

  /**
   * The copy keeps the runtime component type, so the caller's cast to X509Certificate[] holds.
   * Growing pads with null and shrinking truncates.
   */
  private static Object[] resizeArray (Object[] array, int len) {
    Object[] tmp = (Object[]) Array.newInstance(array.getClass().getComponentType(), len);
    System.arraycopy(array, 0, tmp, 0, Math.min(len, array.length));
    return tmp;
  }

}
