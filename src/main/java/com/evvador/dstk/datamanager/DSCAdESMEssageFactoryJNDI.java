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
 * This class permits JNDI to build a new instance of DSCAdES data manager factory.
 * 
 */
public class DSCAdESMEssageFactoryJNDI implements DirObjectFactory {

    /* (non-Javadoc)
     * @see javax.naming.spi.DirObjectFactory#getObjectInstance(java.lang.Object, javax.naming.Name, javax.naming.Context, java.util.Hashtable, javax.naming.directory.Attributes)
     */
    @Override
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env, Attributes inAttrs)
            throws Exception {
        return new DSCAdESMessageFactory(inAttrs);
    }

    /* (non-Javadoc)
     * @see javax.naming.spi.ObjectFactory#getObjectInstance(java.lang.Object, javax.naming.Name, javax.naming.Context, java.util.Hashtable)
     */
    @Override
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
            throws Exception {

        if (obj instanceof Reference) {
            RefAddr refAddr = ((Reference) obj).get("URI");
            return new DSCAdESMessageFactory(new URI((String) refAddr.getContent()));
        }

        // Not a reference: this factory cannot create the object
        return null;
    }
}
