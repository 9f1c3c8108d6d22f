package iaik.security.jsse;

/**
 * This class implements TLS 1.1 version of the SSL context of JSSE.
 */
public class IAIKSSLContextTLSv11 extends IAIKSSLContext {

  /**
   * The protocol version.
   */
  protected int version_ = 4;
  
  /**
   * {@inheritDoc}
   * 
   * @see iaik.security.jsse.IAIKSSLContext#getSSLVersion()
   */
  public int getSSLVersion() {
    // Returns the protected field, so subclasses that reassign it change the result.
    return version_;    
  }  
  
}
