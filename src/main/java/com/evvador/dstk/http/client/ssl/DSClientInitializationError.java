/*
 * An Error subclass, so throwing it needs no throws clause and catch (Exception) blocks do not
 * catch it; constructors hand message and cause straight to Error.
 */
package com.evvador.dstk.http.client.ssl;

public class DSClientInitializationError
  extends Error
{

  private static final long serialVersionUID = 2437764590526756283L;

  public DSClientInitializationError()
  {
    super();
  }

  /**
   * @param message
   */
  public DSClientInitializationError(String message)
  {
    super( message );
  }

  /**
   * @param cause
   */
  public DSClientInitializationError(Throwable cause)
  {
    super( cause );
  }

  /**
   * @param message
   * @param cause
   */
  public DSClientInitializationError(String message, Throwable cause)
  {
    super( message, cause );
  }

}
