/*
 * Reports a failed remote action as a facility and reason code pair, passing each constructor's
 * arguments unchanged to DSGenericException.
 */
package com.evvador.dstk.http.client;

import com.evvador.dstk.DSGenericException;

public class DSRemoteActionException extends DSGenericException {

	private static final long serialVersionUID = 6938166447744499346L;

	public DSRemoteActionException(int facilityCode, int reasonCode) {
		super(facilityCode, reasonCode);
	}


	public DSRemoteActionException(int facilityCode, int reasonCode,
			String message) {
		super(facilityCode, reasonCode, message);
	}

	/**
	 * Only this constructor takes a cause, and it takes it as the first argument.
	 */
	public DSRemoteActionException(Throwable cause, int facilityCode, int reasonCode,
			String message) {
		super(cause, facilityCode, reasonCode, message);
	}
}
