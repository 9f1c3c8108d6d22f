/*
 * Creates DSPGPStream data managers from a factory configured by properties, directory attributes
 * or a URI, all of which are handed to DSPGPFactory. getInstance builds a fresh stream object
 * bound to this factory and then applies defaults from the DSConfig singleton.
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
 * Factory creating DSPGPStream data managers.
 */
public class DSPGPStreamFactory extends DSPGPFactory {
    static final String _RCSID = "$Id$";

    private static final long serialVersionUID = 20060718140400L;

    public DSPGPStreamFactory(Properties props) {
        super(props);
    }

    public DSPGPStreamFactory(Attributes attrs) throws NamingException {
        super(attrs);
    }
    
    public DSPGPStreamFactory() { /* Makes the default constructor available to subclasses */ }
    
    public DSPGPStreamFactory(URI uri) {
        super(uri);
    }
    
    public DSMediation getInstance()
        throws NamingException, DSNoSuchProviderException,
        DSCertStoreNotSupportedException {
        DSPGP mediation = new DSPGPStream(this);

        // Get default Parameters
        DSConfig conf = DSConfig.getInstance();
        // Configuration is applied after construction, so every call returns a new, fully
        // initialised instance.
        initInstance(mediation, conf);
        return mediation;
    }
}
