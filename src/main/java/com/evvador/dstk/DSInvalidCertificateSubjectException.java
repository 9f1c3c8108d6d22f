/*
 * A subtype of DSCertStoreException with no state of its own, so any catch of DSCertStoreException
 * also catches it. Both constructors hand their arguments unchanged to the superclass.
 */
package com.evvador.dstk;

public class DSInvalidCertificateSubjectException
      extends DSCertStoreException {
   private static final long serialVersionUID = 20070203L;

   public DSInvalidCertificateSubjectException(
         Exception innerExc
         , int facility
         , int reason
         , String message) {
      super(innerExc, facility, reason, message);
   }

   public DSInvalidCertificateSubjectException(
         Exception innerExc
         , int facility
         , int reason) {
      super(innerExc, facility, reason);
   }
}
