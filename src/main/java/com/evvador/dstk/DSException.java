/*
 * A checked exception that pairs a message and an optional cause with a facility code and a reason
 * code. The shorter constructors pass an empty message and a null cause down to the full one, and
 * getBriefDescription renders both codes through DSErrorDescription.
 */
package com.evvador.dstk;

public class DSException extends Exception implements DSErrorCodeException {
   private static final long serialVersionUID = 20070203L;
   static final String _RCSID = "$Id$";
   private int facilityCode;
   private int reasonCode;

   public DSException(int facilityCode, int reasonCode) {
      this(facilityCode, reasonCode, "");
   }

   public DSException(int facilityCode, int reasonCode, String message) {
      this(null, facilityCode, reasonCode, message);
   }

   public DSException(Throwable innerExc, int facilityCode, int reasonCode, String message) {
      super(message);
      // initCause accepts null, but Throwable allows it only once, so a subclass that calls
      // initCause again gets IllegalStateException.
      initCause(innerExc);
      this.facilityCode = facilityCode;
      this.reasonCode = reasonCode;
   }

   /* (non-Javadoc)
    * @see com.evvador.dstk.DSErrorCodeException#getReasonCode()
    */
   public int getReasonCode() {
      return this.reasonCode;
   }

   /* (non-Javadoc)
    * @see com.evvador.dstk.DSErrorCodeException#getFacilityCode()
    */
   public int getFacilityCode() {
      return this.facilityCode;
   }

   /* (non-Javadoc)
    * @see com.evvador.dstk.DSErrorCodeException#getBriefDescription()
    */
   public String getBriefDescription() {
      return DSErrorDescription.getBriefDescription(facilityCode, reasonCode);
   }
}
