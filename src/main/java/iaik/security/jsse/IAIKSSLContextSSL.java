package iaik.security.jsse;

/**
 * This class implements the generic SSL version of the SSL context of JSSE.
 */
public class IAIKSSLContextSSL extends IAIKSSLContext {

  /**
   * The protocol version.
   */
  protected int version_ = 0;
  
  /**
   * {@inheritDoc}
   * 
   * @see iaik.security.jsse.IAIKSSLContext#getSSLVersion()
   */
  public int getSSLVersion() {
    // Reads the field, so a subclass that reassigns version_ changes the reported version.
    return version_;    
  }
  
}
