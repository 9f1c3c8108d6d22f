package iaik.security.jsse;

/**
 * This class implements SSL 3.0 version of the SSL context of JSSE.
 */
public class IAIKSSLContextSSLv3 extends IAIKSSLContext {

  /**
   * The protocol version.
   */
  protected int version_ = 2;
  
  /**
   * {@inheritDoc}
   * 
   * @see iaik.security.jsse.IAIKSSLContext#getSSLVersion()
   */
  public int getSSLVersion() {
    // Returns version_ as stored; a subclass may reassign it to change this.
    return version_;    
  }  
  
}
