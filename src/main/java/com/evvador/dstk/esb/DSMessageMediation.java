package com.evvador.dstk.esb;

/**
 * The DSMessageMediation public interface.
 */
public interface DSMessageMediation extends DSMediation {

	/** Revision ID. */
	public static final String _RCSID = "$Id$";

	/**
	 * Set mediation input.
	 *
	 * @param message  Mediation input message attribute.
	 */
	void setInputMessage(Object message);

	/**
	 * Set mediation input.
	 *
	 * @param message  Mediation input message attribute.
	 * @param idx    	Position of input message attribute.
	 */
	void setInputMessage(Object message, int idx);

	/**
	 * Get mediation input.
	 *
	 * @return Mediation input message attribute.
	 *
	 */
	Object getInputMessage();

	/**
	 * Get mediation input from position.
	 *
	 * @param idx    		Position of input message attribute.
	 * @return Mediation input message attribute.
	 */
	Object getInputMessage(int idx);
	
	/**
	 * Get mediation output.
	 *
	 * @return Mediation processing output.
	 */
	Object getOutputMessage();
	
	/**
	 * Execute the configured action(s) over the input's data.
	 *
	 * @param message Object to process.
	 *<PRE>
	 * java.lang.Object - [most common]
	 * java.lang.String
	 * java.lang.Byte[]
	 * java.lang.StringBuffer
	 *</PRE>
	 * @exception Exception When an exception is thrown by the mediation class.
	 * @return Object
	 *<PRE>
	 * java.lang.String - [most common]
	 * java.lang.Object[]
	 * java.lang.Byte[]
	 * java.lang.StringBuffer
	 *</PRE>
	 */
	public Object exec(Object message) throws Exception;

	/**
	 * Execute the configured action(s) over the input's data.
	 *
	 * @param messages Object array to process.
	 *<PRE>
	 * java.lang.Object - [most common]
	 * java.lang.String
	 * java.lang.Byte[]
	 * java.lang.StringBuffer
	 *</PRE>
	 * @exception Exception When an exception is thrown by the mediation class.
	 * @return Object
	 *<PRE>
	 * java.lang.String - [most common]
	 * java.lang.Object[]
	 * java.lang.Byte[]
	 * java.lang.StringBuffer
	 *</PRE>
	 */
	public Object exec(Object[] messages) throws Exception;
}
