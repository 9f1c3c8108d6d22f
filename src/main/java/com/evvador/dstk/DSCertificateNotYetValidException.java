package com.evvador.dstk;

import java.security.cert.CertificateNotYetValidException;

/** This exception thrown by the CMS Builder
  *
 */

public class DSCertificateNotYetValidException
	extends CertificateNotYetValidException
	implements DSErrorCodeException
{
    /**
	 * serial version
	 */
	private static final long serialVersionUID = 20070203L;

	/** <em>User</em> - Initial value. Current revision of <tt>DSCertificateNotYetValidException</tt> class    */
    static final String _RCSID = "$Id: DSCertificateNotYetValidException.java,v 1.5 2007-02-07 11:10:12 devuser Exp $";
    
    private int facilityCode;
    private int reasonCode;

    /**
     * Constructs a new <tt>DSCertificateNotYetValidException</tt> whit the given <tt>reason</tt> code and <tt>message</tt>.
     * @param innerExc
     * @param reason
     * @param message  the detail message (will be available through {@link Throwable#getMessage()}).
     */
    public DSCertificateNotYetValidException(CertificateNotYetValidException innerExc, int facility, int reason, String message)
    {
    	// Unlike the expired case, this type extends CertificateNotYetValidException, so handlers
    	// for that class catch it; the wrapped one stays reachable through getCause().
    	super(message);
        // This is allowed only because the message-only super call left the cause unset; a second
        // call throws IllegalStateException.
        initCause(innerExc);
        reasonCode = reason;
        facilityCode = facility;
    }

    /**
     * Constructs a new <tt>DSCertificateNotYetValidException</tt> with the given innerExc and <tt>reason</tt> code.
     * The message is taken from <tt>innerExc</tt>.
     * @param innerExc 
     * @param reason
     */
    public DSCertificateNotYetValidException(CertificateNotYetValidException innerExc, int facility, int reason)
    {
        // innerExc must be non-null; its localized message is read directly.
        this(innerExc, facility, reason, innerExc.getLocalizedMessage());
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
		// The text is resolved from both codes on each call.
		return DSErrorDescription.getBriefDescription(facilityCode,reasonCode);
	}

}
