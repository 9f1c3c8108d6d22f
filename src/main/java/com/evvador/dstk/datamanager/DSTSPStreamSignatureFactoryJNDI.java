/*
 * Lets a JNDI naming context turn stored entries into DSTSPStreamSignatureFactory objects. When
 * directory attributes are given, the factory is built from them; otherwise only a Reference is
 * accepted, and its URI address becomes the location handed to the factory.
 */
package com.evvador.dstk.datamanager;

import java.net.URI;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.directory.Attributes;
import javax.naming.spi.DirObjectFactory;

/**
 * JNDI helper class for DSTSPStreamSignatureFactory
 */

public class DSTSPStreamSignatureFactoryJNDI implements DirObjectFactory {

    static final String _RCSID =
        "$Id: DSTSPStreamSignatureFactoryJNDI.java,v 1.1 2007-10-26 13:53:13 dev01 Exp $";

    public Object getObjectInstance(
        Object obj, Name name, Context ctx, Hashtable env, Attributes inAttrs)
        throws Exception {

        return new DSTSPStreamSignatureFactory(inAttrs);
    }

    public Object getObjectInstance(
        Object obj, Name name, Context ctx, Hashtable env) throws Exception {

        // Returning null tells JNDI that this factory cannot create the object, so other factories
        // may be tried.
        if (obj instanceof Reference) {

            RefAddr refAddr = ((Reference) obj).get("URI");

                // A string that is not a valid URI makes the URI constructor throw
                // URISyntaxException, which leaves through the throws Exception clause.
                return new DSTSPStreamSignatureFactory(new URI((String)refAddr.getContent()));

        } else {
            // Not a reference: this factory cannot create the object
            return null;
        }
    }

}
