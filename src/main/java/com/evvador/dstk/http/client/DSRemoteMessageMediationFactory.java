/*
 * Makes DSRemoteMediationFactory produce DSRemoteMessageMediation objects, so getInstance returns
 * a byte-array mediation carrying this factory's signer and recipient settings. The constructors
 * only forward their configuration source to the base.
 */
package com.evvador.dstk.http.client;

import com.evvador.dstk.datamanager.DSDataManager;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class DSRemoteMessageMediationFactory extends DSRemoteMediationFactory
{
    static final String _RCSID = "$Id: DSRemoteMessageMediationFactory.java,v 1.1 2007-05-18 16:12:27 dev01 Exp $";

    public DSRemoteMessageMediationFactory (Properties p)
    {
        super (p);
    }

    public DSRemoteMessageMediationFactory (Attributes at) throws NamingException
    {
        super (at);
    }

    public DSRemoteMessageMediationFactory()
    {
        super();
    }

    public DSRemoteMessageMediationFactory (URI url)
    {
        super (url);
    }

    protected DSDataManager getDataManager()
    {
        // A new mediation on each call, with this factory passed as its own factory.
        return new DSRemoteMessageMediation (this);
    }
        
}
