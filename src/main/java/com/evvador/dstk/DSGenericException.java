/*
 * A concrete DSException with no state of its own. The two shorter constructors default the
 * message to empty and the cause to null before reaching the full DSException constructor.
 */
package com.evvador.dstk;

public class DSGenericException extends DSException {
   private static final long serialVersionUID = 20070203L;
   static final String _RCSID = "$Id$";

   public DSGenericException(int facilityCode, int reasonCode) {
      this(facilityCode, reasonCode, "");
   }

   public DSGenericException(int facilityCode, int reasonCode, String message) {
      this(null, facilityCode, reasonCode, message);
   }

   public DSGenericException(Throwable innerExc, int facilityCode, int reasonCode, String message) {
      super(innerExc, facilityCode, reasonCode, message);
   }
}
