package com.evvador.dstk.datamanager;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Creates TSP signature message data processing algorithm interface provider.
 */
public class DSTSPMessageSignatureFactory extends DSTSPSignatureFactory {

	static final String _RCSID = "$Id: DSTSPMessageSignatureFactory.java,v 1.1 2007-10-26 13:53:13 cu0139 Exp $";
	
	/**
	 * Construct a new mediation algorithm factory having the given attributes.
	 */
	public DSTSPMessageSignatureFactory(Properties props)
	{
		super(props);
	}

	/**
	 * Construct a new mediation algorithm factory.
	 */
	public DSTSPMessageSignatureFactory()
	{
		super();
	}

	/**
	 * Construct a new mediation algorithm factory having attribute with the
	 * given JNDI Attributes.
	 * @exception NamingException if an error occurs getting the attributes
	 */
	public DSTSPMessageSignatureFactory(Attributes attrs)
	throws NamingException
	{
		super(attrs);
	}

	/**
	 * Construct a new mediation algorithm factory having the attribute
	 * with the given URL representation of the attribute
	 */
	public DSTSPMessageSignatureFactory(URI uri)
	{
		super(uri);
	}

	@Override
	protected DSTSPSignature newInstance()
	{
		return new DSTSPMessageSignature(this);
	}

}
