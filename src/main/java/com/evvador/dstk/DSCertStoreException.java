package com.evvador.dstk;

import java.security.cert.CertStoreException;

/**
 * This exception thrown by the CertStore Factory
 */

//TODO - manage locazition for the reason and the message
public class DSCertStoreException
	extends CertStoreException
	implements DSErrorCodeException
{
    /**
	 * serial version
	 */
	private static final long serialVersionUID = 20070203L;

	/** <em>User</em> - Initial value. Current revision of <tt>DSCertStoreException</tt> class    */
    static final String _RCSID = "$Id: DSCertStoreException.java,v 1.6 2007-02-07 11:10:12 devuser Exp $";
    
    private int facilityCode;
    private int reasonCode;

    /**
     * Constructs a new <tt>DSCertStoreException</tt> whit the given <tt>reason</tt> code and <tt>message</tt>.
     * @param innerExc
     * @param reason
     * @param message  the detail message (will be available through {@link Throwable#getMessage()}).
     */
    public DSCertStoreException(Exception innerExc, int facility, int reason, String message)
    {
    	// The message-only super call keeps the cause unset so initCause below does not throw.
    	super(message);
        // initCause accepts null, but the cause is then fixed as null and cannot be set later.
        initCause(innerExc);
        reasonCode = reason;
        facilityCode = facility;
    }

    /**
     * Constructs a new <tt>DSCertStoreException</tt> with the given innerExc and <tt>reason</tt> code.
     * The message is taken from <tt>innerExc</tt>, or is empty when <tt>innerExc</tt> is null.
     * @param innerExc 
     * @param reason
     */
    public DSCertStoreException(Exception innerExc, int facility, int reason)
    {
        // Unlike sibling exceptions, a null innerExc is accepted here and yields an empty message,
        // which the no-cause subclasses rely on.
        this(innerExc, facility, reason, innerExc!=null ? innerExc.getLocalizedMessage() : "");
    }
    
    /**
     * @see com.evvador.dstk.DSErrorCodeException#getReasonCode()
     */
	public int getReasonCode()
	{
		return reasonCode;
	}

    /**
     * @see com.evvador.dstk.DSErrorCodeException#getFacilityCode()
     */
	public int getFacilityCode()
	{
		return facilityCode;
	}

    /**
     * @see com.evvador.dstk.DSErrorCodeException#getBriefDescription()
     */
	public String getBriefDescription()
	{
		// The description is derived from both codes on each call.
		return DSErrorDescription.getBriefDescription(facilityCode,reasonCode);
	}

}
