package com.evvador.dstk;

/**
 * <code>DSSMIMEException.java</code>
 *
 * <p> This <code>Exception</code> manages problems related to
 * <code>SMIME</code> processing (on both servlet and J2EE application
 * server side). 
 *
 */

public class DSSMIMEException extends DSGenericException
{
  /** Class Serial Version UID. */
  private static final long serialVersionUID = 20070203L;

  /** CVS Id. */
  static final String _RCSID =
    "$Id: DSSMIMEException.java,v 1.6 2007-02-07 11:10:12 user01 Exp $";

  /**
   * The Constructor
   * 
   * @param	exc       Inner Exception cause of the specified error.
   * @param     facility  Facility that generated the exception.
   * @param	reason	  Reason Code for the caused exception.
   * @param 	addInfo   Additional information string.
   */
  public DSSMIMEException(Exception exc, int facility, int reason, 
		   	    String addInfo)
  {
    // Facility, reason and message are all stored by DSGenericException; this class adds no state
    // of its own.
    super(exc, facility, reason, addInfo);
  }

  /**
   * Builds the exception using the inner exception's localized message.
   */
  public DSSMIMEException(Exception exc, int facility, int reason)
  {
    // exc is dereferenced to build the message, so a null exc throws NullPointerException here.
    this(exc, facility, reason, exc.getLocalizedMessage());
  }
}
