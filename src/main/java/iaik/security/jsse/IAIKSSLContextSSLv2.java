package iaik.security.jsse;

/**
 * This class implements the SSL 2.0 version of the SSL context of JSSE.
 */
public class IAIKSSLContextSSLv2 extends IAIKSSLContext {

  /**
   * The protocol version.
   */
  protected int version_ = 1;
  
  /**
   * {@inheritDoc}
   * 
   * @see iaik.security.jsse.IAIKSSLContext#getSSLVersion()
   */
  public int getSSLVersion() {
    // Reports the field, so reassigning version_ in a subclass alters this result.
    return version_;    
  }
  
}
