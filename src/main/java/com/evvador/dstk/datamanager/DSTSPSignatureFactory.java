/*
 * Builds TSP signature mediations. getInstance asks the subclass for a fresh DSTSPSignature
 * through newInstance, then gives it certificate store parameters made from the CDBName property
 * of the CDB configuration section, a null second argument and an empty Properties object. The
 * constructors only pass their configuration source up to DSDataManagerFactory.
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
 * Factory for TSP signature modules.
 */
public abstract class DSTSPSignatureFactory extends DSDataManagerFactory {

    /* (non-Javadoc)
     * @see com.evvador.dstk.esb.DSMediationFactory#getInstance()
     */
    public DSMediation getInstance() throws NamingException, DSNoSuchProviderException, DSCertStoreNotSupportedException {

        DSTSPSignature handler = newInstance();

        // A new parameters object is built on every call, so handlers do not share one; sign and
        // openSigned() later read it back from the handler's field.
        handler.setCertStoreParameters(new DSCertStoreParameters(DSConfig.getInstance().getProperty("CDB", "CDBName"),
        															null, 
        															new Properties()));
 
        return handler;
    }

    /**
     * Subclasses choose the concrete handler type; getInstance calls this once per request.
     */
    protected abstract DSTSPSignature newInstance();
    
    public DSTSPSignatureFactory(Properties props) {
        super(props);
    }

    public DSTSPSignatureFactory(Attributes attrs) throws NamingException {
        super(attrs);
    }

    public DSTSPSignatureFactory() {
        super();
    }
    
    public DSTSPSignatureFactory(URI url) {
        super(url);
    }
    
 }
