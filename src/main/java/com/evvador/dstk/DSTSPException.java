package com.evvador.dstk;

/**
 * <code>DSTSPException.java</code>
 *
 * <p> This <code>Exception</code> manages problems related to
 * <code>TSP</code> processing (on both servlet and J2EE application
 * server side). 
 *
 */

public class DSTSPException extends DSGenericException
{
  /** CVS Id. */
  static final String _RCSID =
    "$Id: DSTSPException.java,v 1.5 2006-12-17 20:54:24 user01 Exp $";

  /** Facility Code. */
  private int facilityCode;

  /** Reason Code. */
  private int reasonCode;
  
  /**
   * The Constructor
   * 
   * @param	exc       Inner Exception cause of the specified error.
   * @param     facility  Facility that generated the exception.
   * @param	reason	  Reason Code for the caused exception.
   * @param 	addInfo   Additional information string.
   */
  public DSTSPException(Exception exc, int facility, int reason, String addInfo)
  {
    // The codes and message go to DSGenericException, which also keeps the cause.
    super(exc, facility, reason, addInfo);
  }

  /**
   * Builds the exception using the inner exception's localized message.
   */
  public DSTSPException(Exception exc, int facility, int reason)
  {
    // exc is dereferenced to build the message, so a null exc throws NullPointerException here.
    this(exc, facility, reason, exc.getLocalizedMessage());
  }
}
