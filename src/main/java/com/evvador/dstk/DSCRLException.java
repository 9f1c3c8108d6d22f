package com.evvador.dstk;

import java.security.cert.CRLException;

/**
 * This exceptions contains an appropriate Digital Station error-code to inject in logs upstream.
 *
 */
public class DSCRLException
	extends CRLException
	implements DSErrorCodeException
{
	/**
	* serial version
	*/
	private static final long serialVersionUID = 20070302L;
	
    /** <em>User</em> - Initial value. Current revision of <tt>DSCRLException</tt> class    */
    static final String _RCSID = "$Id: DSCRLException.java,v 1.5 2007-02-07 11:10:12 devuser Exp $";
    
    private int facilityCode;
    private int reasonCode;

    /**
     * Constructs a new <tt>DSCRLException</tt> whit the given <tt>reason</tt> code and <tt>message</tt>.
     * @param reason
     * @param message  the detail message (will be available through {@link Throwable#getMessage()}).
     */
    public DSCRLException(CRLException innerExc, int facility, int reason, String message) {
        // The message-only superclass constructor leaves the cause unset, which lets initCause
        // succeed on the next line; a cause already set would make it throw IllegalStateException.
        super(message);
        initCause(innerExc);
        reasonCode = reason;
        facilityCode = facility;
    }

    /**
     * Constructs a new <tt>DSCRLException</tt> with the given <tt>reason</tt> code.
     * The message is taken from <tt>innerExc</tt>.
     * @param reason
     */
    public DSCRLException(CRLException innerExc, int facility, int reason) {
        // innerExc must be non-null, since its localized message is read here.
        this(innerExc, facility, reason, innerExc.getLocalizedMessage());
    }

    /**
     * @see com.evvador.dstk.DSErrorCodeException#getReasonCode()
     */
	public int getReasonCode() {
		return reasonCode;
	}

    /**
     * @see com.evvador.dstk.DSErrorCodeException#getFacilityCode()
     */
	public int getFacilityCode() {
		return facilityCode;
	}

    /**
     * @see com.evvador.dstk.DSErrorCodeException#getBriefDescription()
     */
	public String getBriefDescription() {
		// The text is looked up from both codes on every call, not stored in the exception.
		return DSErrorDescription.getBriefDescription(facilityCode,reasonCode);
	}

}
