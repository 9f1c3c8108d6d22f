package com.evvador.dstk.esb;

import com.evvador.dstk.DSCertStoreNotSupportedException;
import com.evvador.dstk.DSNoSuchProviderException;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * A public interface to be implemented by an ESB vendor to provide
 * access to register mediation methods in its internal registry.
 *
 */

public interface DSMediationFactory {

	/**
	 * Get an ESB Mediation instance to be used within the ESB environment.
	 *
	 * @return An ESB mediation instance to use.
	 * @exception NamingException Error getting context.
	 */
	DSMediation getInstance() throws NamingException, DSNoSuchProviderException, DSCertStoreNotSupportedException;

	/**
	 * Get instance with pre-configured attributes.
	 *
	 * @param attrs PreConfigured attributes for this mediation instance.
	 * @return An ESB mediation instance to use.
	 * @exception NamingException Error getting context.
	 */
	DSMediation getInstance(Attributes attrs) throws NamingException, DSNoSuchProviderException, DSCertStoreNotSupportedException;

	/**
	 * Put an attribute used to configure new Mediation instances.
	 * @param attributeId Name of the attribute.
	 * @param value       Attribute value.
	 */
	void putAttribute(final String attributeId, final String value);

	/**
	 * Delete given attribute and corresponding value.
	 *
	 * @param attributeId Name of the attribute to delete.
	 */
	void delAttribute(final String attributeId);

	/**
	 * Get an attribute used to configure new Mediation instances.
	 *
	 * @param attributeId Attribute to retrieve.
	 *
	 * @return the value set for the given attribute
	 */
	String getAttribute(final String attributeId);

	/**
	 * Get attribute, or the given defaultValue if not found.
	 *
	 * @param attributeId  Attribute to retrieve.
	 * @param defaultValue Default value in case attribute is empty.
	 */
	String getAttribute(final String attributeId, final String defaultValue);

	/**
	 * Get attribute value at given position.
	 *
	 * @param attributeId Attribute to retrieve.
	 * @param position    Position index of the attribute.
	 */
	String getAttribute(final String attributeId, int position);

	/**
	 * Get attribute values.
	 *
	 * @param attributeId Attribute to retrieve.
	 *
	 */
	String[] getAttributeValues(final String attributeId);

	/**
	 * Get Factory attribute names.
	 *
	 */
	String[] attributeIDs();

	/**
	 * Get DN context of the configured factory.
	 *
	 * @return DN context of the factory.
	 */
	URI getAttributesURI();

	/**
	 * Set DN context of the configured factory.
   *
	 * @param dn Context of the factory.
	 */
	void putAttributesURI(URI dn);

	/**
	 * Get properties from attributes.
	 *
	 * @return Properties  initialized with attributes.
	 */
	Properties getProperties();

	/**
	 * Get Factory attributes.
	 *
	 * @return Factory attributes.
	 */
	Attributes getAttributes();

}
