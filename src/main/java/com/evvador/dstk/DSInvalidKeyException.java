/*
 * A checked key error that extends InvalidKeyException, so code that catches that type also
 * receives it, while it keeps a facility and reason pair for DSErrorDescription. Its cause must be
 * an InvalidKeyException.
 */
package com.evvador.dstk;

import java.security.InvalidKeyException;

public class DSInvalidKeyException
      extends InvalidKeyException implements DSErrorCodeException {
   private static final long serialVersionUID = 20070203L;
   static final String _RCSID =
         "$Id: DSInvalidKeyException.java,v 1.6 2007-02-07 11:10:12 dev0001 Exp $";

   private int reasonCode;
   private int facilityCode;

   public DSInvalidKeyException(
         InvalidKeyException innerExc
         , int facility
         , int reason
         , String message) {
      super(message);
      initCause(innerExc);
      this.reasonCode = reason;
      this.facilityCode = facility;
   }

   public DSInvalidKeyException(
         InvalidKeyException innerExc
         , int facility
         , int reason) {
      // The message here comes from innerExc.getLocalizedMessage(), so innerExc must not be null
      // with this constructor.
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
