/*
 * JNDI directory object factory that turns a naming entry into a DSPGPMessageFactory. The
 * directory form builds the factory from the entry's attributes and ignores the other arguments.
 * The plain form accepts only a Reference, reading the String content of its "URI" address, and
 * returns null for any other object so JNDI can try other factories.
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

public class DSPGPMessageFactoryJNDI implements DirObjectFactory {
    static final String _RCSID = "$Id: DSPGPMessageFactoryJNDI.java,v 1.1 2007-02-08 16:37:46 dev02 Exp $";
    
    public Object getObjectInstance(Object object, Name name, Context context, Hashtable environment, Attributes inAttrs) throws Exception {
	// The bound object, name, context and environment play no part; only the attributes configure
	// the factory.
	return new DSPGPMessageFactory(inAttrs);
    }
    
    public Object getObjectInstance(Object object, Name name, Context context, Hashtable environment) throws Exception {
	if (object instanceof Reference) {
	    Reference ref = (Reference)object;
	    RefAddr refAddr = ref.get("URI");
	    // The "URI" content must be a String in valid URI syntax, otherwise the cast or the URI
	    // constructor throws.
	    return new DSPGPMessageFactory(new URI((String)refAddr.getContent()));
	}
	// This factory cannot create an object from anything but a Reference
	return null;
    }
}
