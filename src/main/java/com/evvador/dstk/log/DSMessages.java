package com.evvador.dstk.log;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Wrapper class for accessing the language-dependent messages.
 * 
 */
public class DSMessages {

	private static final String BUNDLE_NAME = "dstkmessages";

	/**
	 * Loaded once when the class initialises. If the "dstkmessages" bundle is missing, loading
	 * DSMessages itself fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private DSMessages() {
	}

	/**
	 * @see #getString(java.lang.String, boolean)
	 */
	public static String getString(String resourceId) {
		return getString(resourceId, true);
	}

	/**
	 * Gets a string for the given key from the resource bundle. If the key is
	 * not found, the key enclosed in '!' is returned instead.
	 * 
	 * @param resourceId
	 *            The identifier for the string resource.
	 * @param withResourceId
	 *            Specify whether the resource id is included in the resulting
	 *            text.
	 * @return The internationalized string or the resource id enclosed in '!'
	 *         if the string cannot be found.
	 */
	public static String getString(String resourceId, boolean withResourceId) {
		String message = null;
		try {
			if (withResourceId)
				message = getMessage(resourceId, RESOURCE_BUNDLE
						.getString(resourceId));
			else
				message = RESOURCE_BUNDLE.getString(resourceId);
		} catch (MissingResourceException e) {
			// A missing key yields "!key!" only here. The format methods throw
			// MissingResourceException through getMessageFormat instead.
			message = '!' + resourceId + '!';
		}
		return message;
	}

	/**
	 * Returns a MessageFormat object for a certain resourceId.
	 * 
	 * @param resourceId
	 *            The identifier of the string resource containing the format
	 *            information.
	 * @return The associated MessageFormat object.
	 * @exception MissingResourceException
	 */
	public static MessageFormat getMessageFormat(String resourceId) {
		// A new MessageFormat is built on every call. Single quotes in the bundle text act as
		// MessageFormat escapes.
		return new MessageFormat(RESOURCE_BUNDLE.getString(resourceId));
	}

	/**
	 * Formats a String with replacements. This method replaces the tags defined
	 * using the MessageFormat syntax with the parameters specified.
	 * 
	 * @param resourceId
	 *            The identifier for the string resource to be used.
	 * @param args
	 *            An array of strings representing the values to be used in the
	 *            string.
	 * @return The resulting internationalized string with the replacements.
	 */
	public static String format(String resourceId, Object[] args) {
		// The result is prefixed with the id, for example "[DSTK0104] ...".
		return getMessage(resourceId, getMessageFormat(resourceId).format(args));
	}

	/**
	 * Formats a string with replacements. This method replaces the tags defined
	 * using the MessageFormat syntax with the parameters specified.
	 * 
	 * @param resourceId
	 *            The identifier for the string resource to be used.
	 * @param args
	 *            An array of strings representing the values to be used in the
	 *            string.
	 * @param withResourceId
	 *            Specify whether the resource id is included in the resulting
	 *            text.
	 * @return The resulting internationalized string with the replacements.
	 */
	public static String format(String resourceId, Object[] args,
			boolean withResourceId) {
		if (withResourceId)
			return getMessage(resourceId, getMessageFormat(resourceId).format(
					args));
		return getMessageFormat(resourceId).format(args);
	}

	/**
	 * Formats a String with replacements. This method replaces the tag defined
	 * using the MessageFormat syntax with the parameter specified.
	 * 
	 * @param resourceId
	 *            The identifier for the string resource to be used.
	 * @param arg
	 *            An object representing the value to be used in the string.
	 * @return The resulting internationalized string with the replacements.
	 */
	public static String format(String resourceId, Object arg) {
		// The single argument is wrapped in an array. A variable declared as Object[] selects the
		// array overload at compile time instead.
		return format(resourceId, arg, true);
	}

	/**
	 * Formats a String with replacements. This method replaces the tag defined
	 * using the MessageFormat syntax with the parameter specified.
	 * 
	 * @param resourceId
	 *            The identifier for the string resource to be used.
	 * @param arg
	 *            An object representing the value to be used in the string.
	 * @param withResourceId
	 *            Specify whether the resource id is included in the resulting
	 *            text.
	 * @return The resulting internationalized string with the replacements.
	 */
	public static String format(String resourceId, Object arg,
			boolean withResourceId) {
		String message = getMessageFormat(resourceId).format(new Object[] { arg });
		if (withResourceId)
			return getMessage(resourceId, message);
		return message;
	}

	/**
	 * Constructs message from resourceId and the message itself.
	 * 
	 * @param resId
	 *            resource Id as included in the resource bundle
	 * @param message
	 *            the result of retrieving resource message from the bundle and
	 *            performing eventual string formatting
	 * @return The formated tracing message
	 */
	public static String getMessage(String resId, String message) {
		// For example, ("ID", "text") gives "[ID] text".
		return "[" + resId + "] " + message;
	}

}
