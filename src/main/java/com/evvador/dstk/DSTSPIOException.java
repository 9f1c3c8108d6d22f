package com.evvador.dstk;

import java.io.IOException;

/**
 * <code>DSTSPIOException.java</code>
 *
 * <p> <code>Exception</code> throwed by TSP classes on TSP IO error.
 *
 */

public class DSTSPIOException extends DSIOException 
{
  /** Class Serial Version UID. */
  private static final long serialVersionUID = 6463724427630560989L;
    
  /**
   * The Constructor
   * 
   * @param	exc       Exception cause of the specified error.
   * @param     facility  Facility that generated the exception.
   * @param	reason	  Reason Code for the caused exception.
   * @param 	addInfo   Additional information string.
   */
  public DSTSPIOException(IOException exc, int facility, int reason, 
		  	    String addInfo)
  {
    // The IOException cause, the codes and addInfo are all passed to DSIOException.
    super(exc, facility, reason, addInfo);
  }

  /**
   * @param	exc       Exception cause of the specified error.
   * @param     facility  Facility that generated the exception.
   * @param	reason	  Reason Code for the caused exception.
   */
  public DSTSPIOException(IOException exc, int facility, int reason)
  {
    // Unlike the sibling exceptions, this delegates to the three-argument superclass constructor.
    // The message is left to DSIOException, and exc is not dereferenced in this class.
    super(exc, facility, reason);
  }

}
