package com.evvador.dstk.datamanager;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * DSCMSStreamFactory is an object factory with an instance of DSCMSStream object. 
 */
public class DSCMSStreamFactory extends DSCMSFactory {
	
	final static String  _RCSID = "$Id$";
	  /** This attribute must be here to avoid a java.io.InvalidClassException 
	   *  ("local class incompatible" exceptions if an upgrade with different attributes is done */
	private static final long serialVersionUID = 200703091928L;

	public DSCMSStreamFactory(Properties props) {
		super(props);
	}

	public DSCMSStreamFactory(Attributes attrs) throws NamingException {
		super(attrs);
	}

	public DSCMSStreamFactory() {
	}

	public DSCMSStreamFactory(URI url) {
		super(url);
	}
	
	/**
	 * Nothing to release, because each DSCMSStream is created per call and is not pooled.
	 */
	public void releaseInstance(){
	}

	/**
   * Create a new DSCMSStream instance.
   * This method is used in DSCMSFactory
   * @see com.evvador.dstk.datamanager.DSCMSFactory#newInstance()
   */
	protected DSDataManager newInstance(){
	  // Called by DSCMSFactory.getInstance, which then applies the certificate store, cipher,
	  // signer and recipient settings.
	  return new DSCMSStream(this);
	}
}
