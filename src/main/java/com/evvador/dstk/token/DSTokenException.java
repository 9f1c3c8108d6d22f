package com.evvador.dstk.token;

/**
 * Exception thrown by the <code>DSIToken</code> methods
 */
public class DSTokenException extends Exception {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1734503848075103954L;
	// Error code associated with this exception
	private long errCode;
	
	/**
	 * Default constructor. Use this when there is no information about the source of the error
	 * @param errCode the error code
	 */
	public DSTokenException(long errCode) {
		// Carries neither a message nor a cause, only the code.
		super();
		this.errCode = errCode;
	}

	/**
	 * @param message The error message
	 * @param errCode the error code
	 * @param cause the exception that caused this exception to be thrown
	 */
	public DSTokenException(String message, long errCode, Throwable cause) {
		super(message, cause);
		this.errCode = errCode;
	}

	/**
	 * @param message The error message
	 * @param errCode the error code
	 */
	public DSTokenException(String message, long errCode) {
		super(message);
		this.errCode = errCode;
	}

	/**
	 * @param cause the exception that caused this exception to be thrown
	 * @param errCode the error code
	 */
	public DSTokenException(Throwable cause, long errCode) {
		super(cause);
		this.errCode = errCode;
	}
	
	/**
	 * Return the error code associated with this exception
	 * @return the error code
	 */
	public long getErrorCode() {
		// DSToken always passes -1 here.
		return errCode;
	}
}
