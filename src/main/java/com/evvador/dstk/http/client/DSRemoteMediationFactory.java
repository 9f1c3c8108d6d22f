/*
 * Builds a configured data manager for remote mediation. A subclass supplies the concrete manager
 * through getDataManager, and getInstance then gives it a signer built from factory attributes
 * and, when the attribute is present, the envelope recipients. The four constructors only pass
 * their configuration source (properties, directory attributes, a URI or nothing) to the
 * DSDataManagerFactory base, which getAttribute and getAttributeValues later read.
 */
package com.evvador.dstk.http.client;

import com.evvador.dstk.DSCertStoreNotSupportedException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.datamanager.DSDataManager;
import com.evvador.dstk.datamanager.DSDataManagerFactory;
import com.evvador.dstk.datamanager.DSSigner;
import com.evvador.dstk.esb.DSMediation;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public abstract class DSRemoteMediationFactory extends DSDataManagerFactory
{

    static final String _RCSID = "$Id: DSRemoteMediationFactory.java,v 1.1 2007-05-18 16:12:27 dev01 Exp $";

    public DSRemoteMediationFactory (Properties p)
    {
        super (p);
    }

    public DSRemoteMediationFactory (Attributes at) throws NamingException
    {
        super (at);
    }

    public DSRemoteMediationFactory()
    {
        super();
    }

    public DSRemoteMediationFactory (URI url)
    {
        super (url);
    }

    /**
     * Called once per getInstance call; both subclasses here return a new manager bound to this
     * factory, so each getInstance result is a separate object.
     */
    protected abstract DSDataManager getDataManager();
        
    public DSMediation getInstance() throws NamingException, DSNoSuchProviderException, DSCertStoreNotSupportedException
    {
        DSDataManager handler = getDataManager ();

        // The dstkRemoteTokenPassword attribute fills both password positions of the signer; the
        // key alias, digest algorithm and provider fall back to the given defaults when their
        // attribute is absent.
        DSSigner defaultSigner = new DSSigner (  getAttribute ("dstkKeyAlias", ""),
                                                                                getAttribute ("dstkRemoteTokenPassword"),
                                                                                getAttribute ("dstkMyTokenType"),
                                                                                getAttribute ("dstkMyTokenName"),
                                                                                getAttribute ("dstkRemoteTokenPassword"),
                                                                                getAttribute ("dstkSignDigestAlgorithm", "1.3.14.3.2.26"),
                                                                                getAttribute ("dstkCryptosystemJCEProvider", "BC"));
        handler.setSignerKeyStore (defaultSigner);

        String[] recipients = getAttributeValues ("dstkEnvelopeRecipient");
        
        // Recipients are set only when the attribute yields values; a null result leaves the
        // manager's recipients as they were.
        if (recipients!=null)
            handler.setRecipients (recipients);

        return handler;
    }
    
}
