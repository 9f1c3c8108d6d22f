package com.evvador.dstk;

import java.security.cert.CertPathBuilderException;

/** This exception thrown by the CMS Builder
  *
 */

//FIXME - manage locazition for the reson and the message
public class DSCertPathBuilderException
	extends CertPathBuilderException
	implements DSErrorCodeException
{
    /**
	 * serial version
	 */
	private static final long serialVersionUID = 20070203L;

	/** <em>User</em> - Initial value. Current revision of <tt>DSCertPathBuilderException</tt> class    */
    static final String _RCSID = "$Id: DSCertPathBuilderException.java,v 1.5 2007-02-07 11:10:12 devuser Exp $";
    
    private int facilityCode;
    private int reasonCode;

    /**
     * Constructs a new <tt>DSCertPathBuilderException</tt> whit the given <tt>reason</tt> code and <tt>message</tt>.
     * @param innerExc
     * @param reason
     * @param message  the detail message (will be available through {@link Throwable#getMessage()}).
     */
    public DSCertPathBuilderException(CertPathBuilderException innerExc, int facility, int reason, String message)
    {
    	// The message-only superclass constructor leaves the cause unset, so initCause below does
    	// not throw.
    	super(message);
        // The cause can be set only once; any later initCause call on this instance throws
        // IllegalStateException.
        initCause(innerExc);
        reasonCode = reason;
        facilityCode = facility;
    }

    /**
     * Constructs a new <tt>DSCertPathBuilderException</tt> with the given innerExc and <tt>reason</tt> code.
     * The message is taken from <tt>innerExc</tt>.
     * @param innerExc 
     * @param reason
     */
    public DSCertPathBuilderException(CertPathBuilderException innerExc, int facility, int reason)
    {
        // innerExc must be non-null; a null here fails before the exception is built.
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
		return DSErrorDescription.getBriefDescription(facilityCode,reasonCode);
	}

}
