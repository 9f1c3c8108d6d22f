package com.evvador.dstk.cfg;

import com.evvador.dstk.DSException;

/**
 * This Exception is thrown by 
 * {@link DSConfigurationManager} when resolving
 * parameterized keys.
 */
public class DSConfigurationSyntaxException extends DSException {
	/**
	 * Every instance carries the same fixed pair of codes. The key, text and position appear only
	 * in the message.
	 */
	private static final long serialVersionUID = 6009022122266517048L;
	
	/**
	 * Create a new instance of <code>DSConfigurationSyntaxException</code>.
	 * @param key unresolved key.
	 * @param line text where error occur
	 * @param position position in the text where error occur
	 */
	public DSConfigurationSyntaxException(String key, String line, int position) {
		// With an empty message, the text ends in a newline.
		this(key, line, position, "");
	}
	
	/**
	 * Create a new instance of <code>DSConfigurationSyntaxException</code>.
	 * @param key unresolved key.
	 * @param line text where error occur
	 * @param position position in the text where error occur
	 * @param message description of the exception
	 */
	public DSConfigurationSyntaxException(
		String key,
		String line,
		int position,
		String message) {
		this(null, key, line, position, message);
	}
	
	/**
	 * Create a new instance of <code>DSConfigurationSyntaxException</code>.
	 * @param cause inner exception
	 * @param key unresolved key.
	 * @param line text where error occur
	 * @param position position in the text where error occur
	 * @param message description of the exception
	 */
	public DSConfigurationSyntaxException(
		Throwable cause,
		String key,
		String line,
		int position,
		String message) {
		// Key a.b, text 'x&y' and position 1 give "Syntax error: unresolved variable 'a.b' in text
		// 'x&y' at pos 1", then a newline and the message.
		super(
			cause,
			-532676608,
			1843,
			"Syntax error: unresolved variable '"
				+ key
				+ "' in text '"
				+ line
				+ "' at pos "
				+ position
				+ "\n"
				+ message);
	}
}
