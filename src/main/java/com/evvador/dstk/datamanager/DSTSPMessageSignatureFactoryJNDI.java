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
 * A factory class for DSTSPMessageSignatureFactory JNDI Reference objects.
 */

public class DSTSPMessageSignatureFactoryJNDI implements DirObjectFactory {
	static final String _RCSID = "$Id: DSTSPMessageSignatureFactoryJNDI.java,v 1.1 2007-10-26 13:53:13 cu0139 Exp $";

	public Object getObjectInstance(Object ref, Name name, Context nameCtx,
		Hashtable env, Attributes inAttrs)
	throws Exception
	{
		return new DSTSPMessageSignatureFactory(inAttrs);
	}

	/**
	 * Creates the factory from a JNDI Reference carrying its URI.
	 * Returns null if the object is not a Reference.
	 */
	public Object getObjectInstance(Object ref, Name name, Context nameCtx,
		Hashtable env)
	throws Exception
	{
		if (ref instanceof Reference)
			{
				RefAddr refAddr = ((Reference)ref).get("URI");
				return new DSTSPMessageSignatureFactory(new URI((String)refAddr.getContent()));
			}
		return null;
	}
}
