/*
 * Supplies DSCipherMessage mediations, each built through the package-private constructor with
 * this factory, so every getInstance call returns a new instance tied to it. Each constructor
 * first lets the superclass take its attributes from a directory entry, a URI, Properties or
 * nothing, then records the AES-128-CBC OID as the default value of dstkSymmetricCipherAlgorithm.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertStoreNotSupportedException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.esb.DSMediation;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * 
 * Factory of DSCipherMessage mediations
 * 
 */
public class DSCipherMessageFactory extends DSDataManagerFactory {
    
    public DSCipherMessageFactory(Attributes attrs) throws NamingException {
      super(attrs);
      initDefaults();
    }
    
    public DSCipherMessageFactory() {
      initDefaults();
    }
    
    private void initDefaults()
    {
    	
    	// AES-128-CBC as default symmetric algorithm
    	addDefault("dstkSymmetricCipherAlgorithm",
    											"2.16.840.1.101.3.4.1.2");
    
    }
    
    private void addDefault(String attr, String def)
    {
    	putDefaultAttribute(attr, def);
    }

    public DSCipherMessageFactory(URI toUri) {
      super(toUri);
      initDefaults();
    }
    
    public DSCipherMessageFactory(Properties props) {
      super(props);
      initDefaults();
    }
        
    public DSMediation getInstance() throws NamingException, DSNoSuchProviderException, DSCertStoreNotSupportedException{
      return new DSCipherMessage(this);
    }
  
}
