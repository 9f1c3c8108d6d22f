package com.evvador.dstk;

import java.io.IOException;

/**
 * Extends IOException so it can be thrown wherever only IOException is declared, while still
 * carrying facility and reason codes.
 */
public class DSIOException
      extends IOException implements DSErrorCodeException {
   static final String _RCSID =
         "$Id: DSIOException.java,v 1.5 2007-02-07 11:10:12 dev0001 Exp $";
   private static final long serialVersionUID = 20070203L;

   private int reasonCode;
   private int facilityCode;

   public DSIOException(
         Exception innerExc
         , int facility
         , int reason
         , String message) {
      super(message);
      // The cause is set after super(message) because initCause may run only once.
      initCause(innerExc);
      this.facilityCode = facility;
      this.reasonCode = reason;
   }

   /**
    * Uses the localized message of the inner exception as message.
    */
   public DSIOException(
         Exception innerExc
         , int facility
         , int reason) {
      // The localized message of innerExc becomes this exception's message; a null innerExc
      // gives an empty message, as in DSKeyStoreException.
      this(innerExc
            , facility
            , reason
            , innerExc != null ? innerExc.getLocalizedMessage() : "");
   }

   public String getBriefDescription() {
      return DSErrorDescription.getBriefDescription(
            facilityCode
            , reasonCode);
   }

   public int getFacilityCode() {
      return facilityCode;
   }

   public int getReasonCode() {
      return reasonCode;
   }
}
