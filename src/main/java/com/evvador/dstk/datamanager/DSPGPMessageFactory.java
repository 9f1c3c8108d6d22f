/*
 * Creates DSPGPMessage handlers: the constructors pass properties, JNDI directory attributes or a
 * URI to DSPGPFactory for its configuration. getInstance binds each new handler to this factory
 * and applies the global DSConfig through initInstance before returning it.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertStoreNotSupportedException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.esb.DSMediation;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * MessageFactory class.Tk interface for PGP Message
 * 
 */
public class DSPGPMessageFactory extends DSPGPFactory {
    static final String _RCSID = "$Id$";
    /**
     * Fixed serial version that keeps serialized factories compatible.
     */
    private static final long serialVersionUID = 20060718140400L;
    
    public DSPGPMessageFactory(Properties props) {
        super(props);
    }

    public DSPGPMessageFactory(Attributes attrs) throws NamingException {
	super(attrs);
    }
    
    public DSPGPMessageFactory() {}

    public DSPGPMessageFactory(URI url) {
        super(url);
    }

    @Override
    public DSMediation getInstance() throws NamingException, DSNoSuchProviderException, DSCertStoreNotSupportedException {
	/* new handler */
        DSPGP handler = new DSPGPMessage(this);
	/* config */
	DSConfig conf = DSConfig.getInstance();

        // Applies the factory's settings and the global configuration to the new handler, so
        // callers receive a fully configured instance.
        initInstance(handler, conf);
        return handler;
    }

}
