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
 * This class implements the DirObjectFactory interface for the DSCMSStreamFactory class.
 * This is used to build a DSCMSStreamFactory from a Directory Service entry (e.g., LDAP)
 * or from a Reference holding a "URI" address.
 */
public class DSCMSStreamFactoryJNDI implements DirObjectFactory
{
    final static String _RCSID = "$Id$";
    
    /**
     * Transforms the attributes into an instance of DSCMSStreamFactory
     */
    public Object getObjectInstance(Object obj, 
                                    Name name, 
                                    Context ctx,
                                    Hashtable env, 
                                    Attributes inAttrs) throws Exception
    {
        return new DSCMSStreamFactory(inAttrs);
    }
    
    /**
     * The method provided for compatibility with ObjectFactory implementation
     */
    public Object getObjectInstance(Object obj, 
                                    Name name, 
                                    Context ctx,
                                    Hashtable env) throws Exception
    {
        if (obj instanceof Reference)
        {
            RefAddr refAddr=((Reference)obj).get("URI");
            return new DSCMSStreamFactory(new URI((String)refAddr.getContent()));
        }
        else
            // Not a reference: this factory cannot create the object
            return null;
    }
}
