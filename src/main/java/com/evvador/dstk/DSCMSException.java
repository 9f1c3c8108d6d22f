package com.evvador.dstk;

/**
 * This exceptions contains an appropriate Digital Station error-code to inject in logs upstream.
 *
 */
public class DSCMSException
	extends DSGenericException
{
	
	private static final long serialVersionUID = 20070203L;

	/** <em>User</em> - Initial value. Current revision of <tt>DSCMSException</tt> class    */
    static final String _RCSID = "$Id: DSCMSException.java,v 1.7 2007-02-07 11:10:12 devuser Exp $";

    /**
     * Constructs a new <tt>DSCMSException</tt> whit the given <tt>reason</tt> code and <tt>message</tt>.
     * @param reason
     * @param message  the detail message (will be available through {@link Throwable#getMessage()}).
     */
    public DSCMSException(Exception innerExc, int facility, int reason, String message)
    {
    	// This class adds no fields; the codes and message are held by DSGenericException.
    	super(innerExc, facility, reason, message);

    }

    /**
     * Constructs a new <tt>DSCMSException</tt> with the given <tt>reason</tt> code.
     * The message is taken from <tt>innerExc</tt>.
     * @param reason
     */
    public DSCMSException(Exception innerExc, int facility, int reason)
    {
        // innerExc must be non-null: its localized message is read before delegating, so a null
        // cause throws NullPointerException.
        this(innerExc, facility, reason, innerExc.getLocalizedMessage());
    }
    
}
