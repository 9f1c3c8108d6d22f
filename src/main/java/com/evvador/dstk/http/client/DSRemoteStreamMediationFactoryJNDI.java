/*
 * Lets a JNDI directory build a DSRemoteStreamMediationFactory for a bound entry, either from the
 * entry's directory attributes or from a Reference that carries a URI. The factory itself is
 * returned; a caller then calls getInstance on it to obtain a stream mediation.
 */
package com.evvador.dstk.http.client;

import java.net.URI;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.directory.Attributes;
import javax.naming.spi.DirObjectFactory;

public class DSRemoteStreamMediationFactoryJNDI implements DirObjectFactory
{
    static final String _RCSID = "$Id: DSRemoteStreamMediationFactoryJNDI.java,v 1.1 2007-05-18 16:12:27 dev01 Exp $";

    public Object getObjectInstance (Object obj, Name name, Context ctx, Hashtable env, Attributes inAttrs) throws Exception
    {
        // Ignores obj, name, ctx and env and builds the factory straight from inAttrs.
        return  new DSRemoteStreamMediationFactory (inAttrs);
    }

    public Object getObjectInstance (Object obj, Name name, Context ctx, Hashtable env) throws Exception
    {
        if (obj instanceof Reference)
        {
            Reference ref = (Reference) obj;
            // The "URI" address content must be a string that parses as a URI, otherwise
            // URISyntaxException propagates to the naming lookup.
            RefAddr refAddr = ref.get("URI");
            
            return new DSRemoteStreamMediationFactory (new URI((String) refAddr.getContent()));
        }

        // Not a reference: this factory cannot create the object
        return null;
    }
}
