package com.evvador.dstk;

import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateExpiredException;

/** This exception thrown by the CMS Builder
  *
 */
public class DSCertificateExpiredException
	extends CertPathBuilderException
	implements DSErrorCodeException
{
	
	/**
	 * serial version
	 */
	private static final long serialVersionUID = 20070203L;

	/** <em>User</em> - Initial value. Current revision of <tt>DSCertificateExpiredException</tt> class    */
    static final String _RCSID = "$Id: DSCertificateExpiredException.java,v 1.5 2007-02-07 11:10:12 devuser Exp $";
    
    private int facilityCode;
    private int reasonCode;

    /**
     * Constructs a new <tt>DSCertificateExpiredException</tt> whit the given <tt>reason</tt> code and <tt>message</tt>.
     * @param innerExc
     * @param reason
     * @param message  the detail message (will be available through {@link Throwable#getMessage()}).
     */
    public DSCertificateExpiredException(CertificateExpiredException innerExc, int facility, int reason, String message)
    {
    	// This type extends CertPathBuilderException, not CertificateExpiredException, so handlers
    	// for the latter will not catch it; the expired exception is reachable only through
    	// getCause().
    	super(message);
        // This works because super(message) leaves the cause unset; the cause can be set only
        // once.
        initCause(innerExc);
        reasonCode = reason;
        facilityCode = facility;
    }

    /**
     * Constructs a new <tt>DSCertificateExpiredException</tt> with the given innerExc and <tt>reason</tt> code.
     * The message is taken from <tt>innerExc</tt>.
     * @param innerExc 
     * @param reason
     */
    public DSCertificateExpiredException(CertificateExpiredException innerExc, int facility, int reason)
    {
        // innerExc must be non-null; its localized message is read before delegating.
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
	public String getBriefDescription() {
		// The text is derived from both codes on each call.
		return DSErrorDescription.getBriefDescription(facilityCode,reasonCode);
	}

}
