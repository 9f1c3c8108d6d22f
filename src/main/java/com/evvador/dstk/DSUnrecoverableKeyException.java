package com.evvador.dstk;

import java.security.UnrecoverableKeyException;

/**
 * DS exception that wraps an unrecoverable key error.
 */
public class DSUnrecoverableKeyException extends UnrecoverableKeyException implements DSErrorCodeException {
	/**
	 * Pairs the key error with a facility and reason code so callers can look up a brief
	 * description. The original exception is kept as the cause.
	 */
	private static final long serialVersionUID = 20070203L;
	static final String _RCSID = "$Id: DSUnrecoverableKeyException.java,v 1.5 2007-02-07 11:10:12 builder Exp $";

	private int facilityCode;
	private int reasonCode;

	/**
	 * Construct an exception with the specified facility, reason and
	 * description of this exception.
	 * 
	 * @param innerExc Original exception
	 * @param facility the facility code 
	 * @param reason the reason code 
	 * @param message returned by Throwable.getMessage()
	 */
	public DSUnrecoverableKeyException(UnrecoverableKeyException innerExc, int facility, int reason, String message) {
		super(message);
		// initCause works here only because super(message) set no cause. A second call would throw
		// IllegalStateException.
		initCause(innerExc);
		reasonCode = reason;
		facilityCode = facility;
	}

	/**
	 * Construct an exception with the specified facility and reason.
	 * The description of this exception is taken from the original
	 * exception's localized message.
	 * 
	 * @param innerExc Original exception
	 * @param facility the facility code 
	 * @param reason the reason code 
	 */
	public DSUnrecoverableKeyException(UnrecoverableKeyException innerExc, int facility, int reason) {
		// innerExc must not be null, because its localized message is read before delegating.
		this(innerExc, facility, reason, innerExc.getLocalizedMessage());
	}

	/**
	 * Get reason code.
	 */
	public int getReasonCode() {
		return reasonCode;
	}
	
	/**
	 * Get facility code.
	 */
	public int getFacilityCode() {
		return facilityCode;
	}
	
	/**
	 * Get brief description of the exception.
	 */
	public String getBriefDescription() {
		return DSErrorDescription.getBriefDescription(facilityCode, reasonCode);
	}
}
