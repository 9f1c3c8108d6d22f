package com.evvador.dstk;

/** 
 * This exception thrown when a class is not found.
 * The original exception is a java.lang.{@link ClassNotFoundException} 
 */
public class DSClassNotFoundException
	extends ClassNotFoundException
	implements DSErrorCodeException
{
	private String message;
	private int facility;
	private static final long serialVersionUID = 920995711973558934L;

	public DSClassNotFoundException(ClassNotFoundException innerExc, int facility, String message) {
		// The cause is set through the constructor, so initCause on this instance would throw
		// IllegalStateException.
		super(message,innerExc);
		this.facility = facility;
		this.message = message;
	}

    /**
     * @see com.evvador.dstk.DSErrorCodeException#getBriefDescription()
     */
	public String getBriefDescription()
	{
		// Unlike the other exceptions, the brief description is the constructor message, not a
		// lookup by codes.
		return this.message;
	}

    /**
     * @see com.evvador.dstk.DSErrorCodeException#getFacilityCode()
     */
	public int getFacilityCode()
	{
		return facility;
	}
    /**
     * @see com.evvador.dstk.DSErrorCodeException#getReasonCode()
     */
	public int getReasonCode()
	{
		// reason code for a class that could not be found
		return 1912;
	}
}
