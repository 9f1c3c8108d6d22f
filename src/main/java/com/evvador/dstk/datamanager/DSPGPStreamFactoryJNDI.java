/*
 * Lets a JNDI provider create a DSPGPStreamFactory. The attribute-based call always builds one
 * from the directory attributes. The reference-based call reads the "URI" address of a Reference,
 * and returns null for any other object, the JNDI signal that this factory cannot produce it.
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
 * JNDI Factory for the creation of a DSPGPStreamFactory Object through JNDI.
 */
public class DSPGPStreamFactoryJNDI implements DirObjectFactory {
	static final String
    	_RCSID = "$Id: DSPGPStreamFactoryJNDI.java,v 1.1 2007-02-08 16:37:46 user1 Exp $";

    public Object getObjectInstance(Object obj, Name name, Context ctx,
        Hashtable env, Attributes inAttrs)
        throws Exception {
        return new DSPGPStreamFactory(inAttrs);
    }

    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
        throws Exception {
        if (obj instanceof Reference) {
            Reference ref = ((Reference)obj);
            // If the reference has no "URI" address, get returns null and the next line throws
            // NullPointerException; a malformed string makes new URI throw URISyntaxException.
            RefAddr refAddr = ref.get("URI");
            return new DSPGPStreamFactory(new URI((String)refAddr.getContent()));
        } else {
            // Not a reference: this factory cannot create the object
            return null;
        }
    }
}
