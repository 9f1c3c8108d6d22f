package com.evvador.dstk.datamanager;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * DSCMSMessageFactory is an object factory with an instance of {@link DSCMSMessage} object. 
 */
public class DSCMSMessageFactory  extends DSCMSFactory {
	
  final static String        _RCSID = "$Id$";
  /** This attribute must be here to avoid a java.io.InvalidClassException
		*  ("local class incompatible" exceptions if an upgrade with different attributes is done */
	 private static final long serialVersionUID = 200703091928L;

  public DSCMSMessageFactory(Properties props) {
    super(props);
  }
  
  public DSCMSMessageFactory(Attributes attrs) throws NamingException {
    super(attrs);
  }

  public DSCMSMessageFactory() {
  }

  public DSCMSMessageFactory(URI url) {
    super(url);
  }

  /**
   * Nothing to release, because each DSCMSMessage is created per call and is not pooled.
   */
  public void releaseInstance(){
	}

	/**
   * Create a new DSCMSMessage instance.
   * This method is used in DSCMSFactory
   * @see com.evvador.dstk.datamanager.DSCMSFactory#newInstance()
   */
  protected DSDataManager newInstance(){
    // Called by DSCMSFactory.getInstance, which then applies the certificate store, cipher, signer
    // and recipient settings.
    return new DSCMSMessage(this);
  }

}
