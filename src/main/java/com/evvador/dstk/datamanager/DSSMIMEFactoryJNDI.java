/*
 * Lets a JNDI provider create a DSSMIMEFactory, either from directory attributes or from the "URI"
 * address of a Reference. Any other object yields null so that JNDI can try other factories.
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
 * JNDI Factory for the creation of a DSSMIMEFactory Object through JNDI.
 */
public class DSSMIMEFactoryJNDI implements DirObjectFactory {
	static final String
    	_RCSID = "$Id: DSSMIMEFactoryJNDI.java,v 1.5 2006-12-29 11:34:49 user3 Exp $";

    public Object getObjectInstance(Object obj, Name name, Context ctx,
        Hashtable env, Attributes inAttrs)
        throws Exception {
        return new DSSMIMEFactory(inAttrs);
    }

    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
        throws Exception {
        if (obj instanceof Reference) {
            Reference ref = ((Reference)obj);
            // A reference without a "URI" address makes getContent throw NullPointerException, and
            // an invalid URI string throws URISyntaxException.
            RefAddr refAddr = ref.get("URI");
            return new DSSMIMEFactory(new URI((String)refAddr.getContent()));
        } else {
            // Not a reference: this factory cannot create the object
            return null;
        }
    }
}
