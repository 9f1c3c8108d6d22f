/*
 * Unchecked exception reporting a method that a class does not support, with a caller-given
 * facility code and a fixed reason code 1862; the brief description is looked up from that pair.
 */
package com.evvador.dstk;

import com.evvador.dstk.log.DSMessages;

public class DSUnsupportedMethodException extends RuntimeException implements DSErrorCodeException {
    static final String _RCSID = "$Id$";
	
	private int facility;
	private int reason;
	private static final long serialVersionUID = 20070203L; 


	public DSUnsupportedMethodException(int facilityCode, Class cls, String method) {
		// Formats message DSTK0064 from the class name and the method name; a null cls throws
		// NullPointerException here.
		super(DSMessages.format ("DSTK0064", new Object [] {cls.getName(), method}));
        reason = 1862;
        facility = facilityCode;		
	}
	
	/**
	 * Get brief description of the exception.
	 */
	public String getBriefDescription() {
		return DSErrorDescription.getBriefDescription(facility, reason);
	}

	/**
	 * @return Returns the facilityCode.
	 */
	public int getFacilityCode() {
		return facility;
	}


	/**
	 * @return Returns the reasonCode.
	 */
	public int getReasonCode() {
		return reason;
	}
}
