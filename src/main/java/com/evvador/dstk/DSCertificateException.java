package com.evvador.dstk;

import java.security.cert.CertificateException;

/**
 * This exceptions contains an appropriate Digital Station error-code to inject in logs upstream.
 *
 */
public class DSCertificateException 
	extends CertificateException
	implements DSErrorCodeException
{

	/**
	 * serial version
	 */
	private static final long serialVersionUID = 20070203L;
	
    /** <em>User</em> - Initial value. Current revision of <tt>DSCertificateException</tt> class    */
    static final String _RCSID = "$Id: DSCertificateException.java,v 1.8 2007-02-16 07:07:13 devuser Exp $";
    
    private int facilityCode;
    private int reasonCode;

    /**
     * Constructs a new <tt>DSCertificateException</tt> whit the given <tt>reason</tt> code and <tt>message</tt>.
     * @param innerExc
     * @param reason
     * @param message  the detail message (will be available through {@link Throwable#getMessage()}).
     */
    public DSCertificateException(Exception innerExc, int facility, int reason, String message)
    {
    	// The message-only super call leaves the cause unset so initCause below succeeds; a second
    	// initCause on this instance would throw IllegalStateException.
    	super(message);
        initCause(innerExc);
        reasonCode = reason;
        facilityCode = facility;
    }

    /**
     * Constructs a new <tt>DSCertificateException</tt> with the given innerExc and <tt>reason</tt> code.
     * The message is taken from <tt>innerExc</tt>.
     * @param innerExc 
     * @param reason
     */
    public DSCertificateException(Exception innerExc, int facility, int reason)
    {
        // innerExc must be non-null here, unlike DSCertStoreException, because its localized
        // message is read directly.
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
		// The text comes from DSErrorDescription by facility and reason each time it is asked for.
		return DSErrorDescription.getBriefDescription(facilityCode,reasonCode);
	}

}
