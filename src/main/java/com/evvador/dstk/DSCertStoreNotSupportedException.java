package com.evvador.dstk;

/**
 * This exception thrown by the CertStore Factory
 *
 */
public class DSCertStoreNotSupportedException
	extends DSCertStoreException
{
	/**
	 * serial version
	 */
	private static final long serialVersionUID = 20070203L;

    /**
     * Constructs a new <tt>DSCertStoreNotSupportedException</tt> with the given <tt>reason</tt> code.
     * The message is empty.
     * @param reason
     */
    public DSCertStoreNotSupportedException(int facility, int reason)
    {
        // No underlying exception is given, so the cause is fixed as null and the message is
        // empty.
        super(null, facility, reason);
    }

	/**
     * Constructs a new <tt>DSCertStoreNotSupportedException</tt> with the given <tt>reason</tt> code and <tt>message</tt>.
     * 
     * @param reason
     * @param message  the detail message (will be available through {@link Throwable#getMessage()}).
     */
    public DSCertStoreNotSupportedException(int facility, int reason, String message)
    {
    	// The cause is fixed as null; only the given message is kept.
    	super(null, facility, reason, message);
    }
   
}
