package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSException;

/**
 * DSX509CertificateValidatorException Exception class. 
 */
public class DSX509CertificateValidatorException extends DSException {

	/** Revision ID. */
	static final String		_RCSID = "$Id $"; 
	private static final long serialVersionUID = 9064639869823131241L;

	/** 
	 * Class constructor. 
	 * @param message Exception message. 
	 */
	public DSX509CertificateValidatorException(String message) {
		this(null, message);
	}
	
	/** 
	 * Class constructor. 
	 * @param cause Previous exception.
	 * @param message Exception message. 
	 */
	public DSX509CertificateValidatorException(Throwable cause, String message) {
		// Every instance carries the same fixed facility and reason code; only the message and
		// cause vary.
		super(cause, -535298048, 337, message);
	}

}
