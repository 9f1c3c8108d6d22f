/*
 * Makes DSRemoteMediationFactory produce DSRemoteStreamMediation objects, so getInstance returns a
 * stream mediation carrying this factory's signer and recipient settings. The constructors only
 * forward their configuration source to the base.
 */
package com.evvador.dstk.http.client;

import com.evvador.dstk.datamanager.DSDataManager;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class DSRemoteStreamMediationFactory extends DSRemoteMediationFactory
{
    static final String _RCSID = "$Id: DSRemoteStreamMediationFactory.java,v 1.1 2007-05-18 16:12:27 dev01 Exp $";

    public DSRemoteStreamMediationFactory (Properties p)
    {
        super (p);
    }

    public DSRemoteStreamMediationFactory (Attributes at) throws NamingException
    {
        super (at);
    }

    public DSRemoteStreamMediationFactory()
    {
        super();
    }

    public DSRemoteStreamMediationFactory (URI url)
    {
        super (url);
    }

    protected DSDataManager getDataManager()
    {
        // A new mediation on each call, with this factory passed as its own factory.
        return new DSRemoteStreamMediation (this);
    }
    
}
