package iaik.security.jsse;

/**
 * Implementation of the generic TLS based <code>SSLContext</code>.
 */
public class IAIKSSLContextTLS extends IAIKSSLContext {

  /**
   * The protocol version.
   */
  protected int version_ = 5;

  /**
   * {@inheritDoc}
   * 
   * @see iaik.security.jsse.IAIKSSLContext#getSSLVersion()
   */
  public int getSSLVersion() {
    // Reads version_, so any subclass reassignment of it is reflected here.
    return version_;
  }

}
