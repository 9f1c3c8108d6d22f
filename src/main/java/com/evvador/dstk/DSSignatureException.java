package com.evvador.dstk;

import java.security.SignatureException;

/**
 * <code>DSSignatureException.java</code>
 *
 * <p> Thrown to indicate an exception during processing of a signature
 * or an incapability of signature algorithm (on both JAVA side
 * JAVA applications).
 *
 */

public class DSSignatureException 
  extends SignatureException 
  implements DSErrorCodeException 
{
  /** Class Serial Version UID. */
  private static final long serialVersionUID = 20070203L;
  
  /** CVS Id. */
  static final String _RCSID =
    "$Id: DSSignatureException.java,v 1.3 2007-02-07 11:10:12 user01 Exp $";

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
  public DSSignatureException(SignatureException exc, int facility, 
			     int reason, String addInfo)
  {
    // The message is addInfo, not the message of the cause. The cause is attached separately just
    // below.
    super(addInfo);
    // super(String) sets no cause, so this is the one initCause call allowed. A later initCause
    // call on this exception throws IllegalStateException.
    initCause(exc);
    // Both codes are fixed at construction and have no setters.
    this.reasonCode = reason;
    this.facilityCode = facility;
  }

  /**
   * Builds the exception using the inner exception's localized message.
   */
  public DSSignatureException(SignatureException exc, int facility, int reason)
  {
    // exc is dereferenced to get the message, so a null exc throws NullPointerException before any
    // code is stored.
    this(exc, facility, reason, exc.getLocalizedMessage());
  }

  /**
   * Returns the ReasonCode.
   * 
   * @return int the reasonCode
   */
  public int getReasonCode() 
  {
    return reasonCode;
  }

  /**
   * Returns the facilityCode.
   * 
   * @return int the facilityCode
   */
  public int getFacilityCode() 
  {
    return facilityCode;
  }

  /* (non-Javadoc)
   * @see com.evvador.dstk.DSErrorCodeException#getBriefDescription()
   */
  public String getBriefDescription() 
  {
    // Looked up from the facility and reason code pair on every call; nothing is cached here.
    return DSErrorDescription.getBriefDescription(this.facilityCode,
						  this.reasonCode);
  }

}
