package iaik.security.jsse;

/**
 * This class implements TLS 1.0 version of the SSL context of JSSE.
 */
public class IAIKSSLContextTLSv1 extends IAIKSSLContext {

  /**
   * The protocol version.
   */
  protected int version_ = 3;
  
  /**
   * {@inheritDoc}
   * 
   * @see iaik.security.jsse.IAIKSSLContext#getSSLVersion()
   */
  public int getSSLVersion() {
    // The value comes straight from version_, which subclasses can reassign.
    return version_;    
  }  
  
}
