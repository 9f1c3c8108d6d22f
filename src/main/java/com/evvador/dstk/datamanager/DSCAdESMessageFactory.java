package com.evvador.dstk.datamanager;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * This class represents a CAdES data manager factory for CAdES signature subset.
 * 
 */
public class DSCAdESMessageFactory extends DSCMSMessageFactory {

    /**
     * Default constructor for JNDI reference.
     * 
     */
    public DSCAdESMessageFactory() {
        super();
    }

    /**
     * Constructor.
     * @param properties properties of CAdES data manager factory.
     */
    public DSCAdESMessageFactory(Properties properties) {
        super(properties);
    }

    /**
     * Constructor.
     * @param attrs JNDI attributes of CAdES data manager factory, used during JNDI reference building.
     * @throws NamingException exception 
     */
    public DSCAdESMessageFactory(Attributes attrs) throws NamingException {
        super(attrs);
    }

    /**
     * Constructor.
     * @param uri uri of CAdES data manager factory.
     */
    public DSCAdESMessageFactory(URI uri) {
        super(uri);
    }
    
    /**
     * {@inheritDoc}
     */
    protected DSDataManager newInstance() {
        return new DSCAdESMessage(this);
    }
}
