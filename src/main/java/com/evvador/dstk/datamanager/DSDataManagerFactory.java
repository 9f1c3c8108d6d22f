package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertStoreNotSupportedException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.esb.DSMediation;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;

/**
 * Base of the mediation factories. Keeps the attributes that configure the mediations it
 * creates, given as Properties, as JNDI Attributes or read from the directory entry named by a
 * URI, plus default values that subclasses put for unset attributes.
 */
public abstract class DSDataManagerFactory implements DSMediationFactory, Serializable {

	static final String _RCSID = "$Id$";
	private static DSTrc trc = DSLogFactory.getTrc("F_ESB", DSDataManagerFactory.class);
	/** This attribute must be here to avoid a java.io.InvalidClassException
	 *  ("local class incompatible" exceptions if an upgrade with different attributes is done */
	private static final long serialVersionUID = 200703091928L;

	/** Attribute IDs are case insensitive, as in a directory entry. */
	private Attributes attrs = new BasicAttributes(true);
	private Attributes defaults = new BasicAttributes(true);
	private URI attributesURI;

	public DSDataManagerFactory() {
	}

	/**
	 * Each property becomes a single-valued attribute.
	 */
	public DSDataManagerFactory(Properties props) {
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
			String id = (String) e.nextElement();
			putAttribute(id, props.getProperty(id));
		}
	}

	public DSDataManagerFactory(Attributes attrs) throws NamingException {
		copy(attrs);
	}

	/**
	 * Reads the attributes of the directory entry named by the URI (e.g. ldap://host/dn).
	 */
	public DSDataManagerFactory(URI uri) {
		putAttributesURI(uri);
		InitialDirContext ctx = null;
		try {
			ctx = new InitialDirContext();
			copy(ctx.getAttributes(uri.toString()));
		} catch (NamingException e) {
			trc.error("Cannot read the factory attributes from " + uri, e);
			throw new IllegalArgumentException(uri + ": " + e.getMessage());
		} finally {
			if (ctx != null)
				try {
					ctx.close();
				} catch (NamingException e) {
				}
		}
	}

	private void copy(Attributes from) throws NamingException {
		if (from != null)
			for (NamingEnumeration e = from.getAll(); e.hasMore();)
				attrs.put((Attribute) ((Attribute) e.next()).clone());
	}

	public abstract DSMediation getInstance() throws NamingException, DSNoSuchProviderException,
			DSCertStoreNotSupportedException;

	/**
	 * Gets a new mediation whose own attributes replace the factory's.
	 */
	public DSMediation getInstance(Attributes attrs) throws NamingException, DSNoSuchProviderException,
			DSCertStoreNotSupportedException {
		DSMediation mediation = getInstance();
		if (attrs != null)
			for (NamingEnumeration e = attrs.getAll(); e.hasMore();) {
				Attribute attr = (Attribute) e.next();
				mediation.delAttribute(attr.getID());
				for (int i = 0; i < attr.size(); i++)
					mediation.addAttribute(attr.getID(), attr.get(i));
			}
		return mediation;
	}

	/**
	 * Adds a value: attributes such as dstkEnvelopeRecipient take several.
	 */
	public void putAttribute(String attributeId, String value) {
		Attribute attr = attrs.get(attributeId);
		if (attr == null)
			attrs.put(new BasicAttribute(attributeId, value, true));
		else
			attr.add(value);
	}

	/**
	 * Value used when the attribute is not set.
	 */
	protected void putDefaultAttribute(String attributeId, String value) {
		defaults.put(attributeId, value);
	}

	public void delAttribute(String attributeId) {
		attrs.remove(attributeId);
	}

	public String getAttribute(String attributeId) {
		String value = getAttribute(attributeId, 0);
		if (value == null && attrs.get(attributeId) == null)
			value = value(defaults.get(attributeId), 0);
		return value;
	}

	public String getAttribute(String attributeId, String defaultValue) {
		String value = getAttribute(attributeId);
		return value == null ? defaultValue : value;
	}

	public String getAttribute(String attributeId, int position) {
		return value(attrs.get(attributeId), position);
	}

	private static String value(Attribute attr, int position) {
		try {
			if (attr == null || position >= attr.size() || attr.get(position) == null)
				return null;
			return attr.get(position).toString();
		} catch (NamingException e) {
			return null;
		}
	}

	/**
	 * @return the values, or null when the attribute is not set.
	 */
	public String[] getAttributeValues(String attributeId) {
		Attribute attr = attrs.get(attributeId);
		if (attr == null)
			attr = defaults.get(attributeId);
		if (attr == null)
			return null;
		String[] out = new String[attr.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = value(attr, i);
		return out;
	}

	public String[] attributeIDs() {
		ArrayList ids = new ArrayList();
		for (NamingEnumeration e = attrs.getIDs(); e.hasMoreElements();)
			ids.add(e.nextElement());
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	public URI getAttributesURI() {
		return attributesURI;
	}

	public void putAttributesURI(URI dn) {
		attributesURI = dn;
	}

	/**
	 * The first value of every attribute, defaults included (the certificate path validation
	 * parameters, e.g. dstkCRLEnable and dstkCRLPath, are read from here).
	 */
	public Properties getProperties() {
		Properties props = new Properties();
		Attributes[] sets = { defaults, attrs };
		for (int i = 0; i < sets.length; i++) {
			Attributes set = sets[i];
			for (NamingEnumeration e = set.getIDs(); e.hasMoreElements();) {
				String id = (String) e.nextElement();
				String value = value(set.get(id), 0);
				if (value != null)
					props.setProperty(id, value);
			}
		}
		return props;
	}

	public Attributes getAttributes() {
		return attrs;
	}

	/**
	 * The signer configured by dstkKeyAlias, dstkMyTokenType, dstkMyTokenName,
	 * dstkSignDigestAlgorithm and dstkCryptosystemJCEProvider.
	 */
	protected DSSigner[] getSigners() {
		return new DSSigner[] { new DSSigner(this) };
	}
}
