/*
 * An unchecked error that carries facility and reason codes and fits wherever an
 * IllegalArgumentException is expected. The three-argument constructor reuses the inner
 * exception's localized message, and getBriefDescription renders the codes through
 * DSErrorDescription.
 */
package com.evvador.dstk;

public class DSIllegalArgumentException
      extends IllegalArgumentException implements DSErrorCodeException {
   private static final long serialVersionUID = 20070203L;
   static final String _RCSID =
         "$Id: DSIllegalArgumentException.java,v 1.6 2007-02-07 11:10:12 dev0001 Exp $";

   private int reasonCode;
   private int facilityCode;

   public DSIllegalArgumentException(
         Exception innerExc
         , int facility
         , int reason
         , String message) {
      super(message);
      initCause(innerExc);
      this.reasonCode = reason;
      this.facilityCode = facility;
   }

   public DSIllegalArgumentException(
         Exception innerExc
         , int facility
         , int reason) {
      // The inner exception's message is read while the delegating call is built, so a null
      // innerExc ends in NullPointerException here.
      this(innerExc
            , facility
            , reason
            , innerExc.getLocalizedMessage());
   }

   public int getReasonCode() {
      return this.reasonCode;
   }

   public int getFacilityCode() {
      return this.facilityCode;
   }

   public String getBriefDescription() {
      return DSErrorDescription.getBriefDescription(
            facilityCode
            , reasonCode);
   }
}
