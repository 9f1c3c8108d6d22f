// Stand-in for the TLS library's SSLCertificateException (outside code that can't be had): a
// certificate that is not trusted or cannot be obtained.
package iaik.security.ssl;

public class SSLCertificateException extends SSLException {

  private static final long serialVersionUID = 1L;

  public SSLCertificateException(String msg) {
    super(msg);
  }

  public SSLCertificateException(String msg, int alertLevel, int alertDescription, boolean received) {
    super(msg, alertLevel, alertDescription, received);
  }
}
