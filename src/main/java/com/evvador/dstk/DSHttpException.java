package com.evvador.dstk;

/**
 * Gets codes, message and cause handling from DSException and adds no state of its own.
 */
public class DSHttpException
      extends DSException implements DSErrorCodeException {
   private static final long serialVersionUID = 20070203L;
   static final String _RCSID =
         "$Id: DSHttpException.java,v 1.5 2007-02-07 11:10:12 dev0001 Exp $";

   /**
    * Instantiates a new HTTP exception.
    *
    * @param innerExc inner exception
    * @param facility facility code
    * @param reason   reason code
    * @param message  additional message
    */
   public DSHttpException(
         Exception innerExc
         , int facility
         , int reason
         , String message) {
      super(innerExc, facility, reason, message);
   }

   /**
    * Instantiates an HTTP exception which uses the localized message of the inner exception as additional message.
    *
    * @param innerExc the inner exc
    * @param facility the facility
    * @param reason   the reason
    * @see DSHttpException
    */
   public DSHttpException(
         Exception innerExc
         , int facility
         , int reason) {
      // innerExc must not be null here, since its localized message is read before delegating; a
      // null localized message becomes the message.
      this(innerExc
            , facility
            , reason
            , innerExc.getLocalizedMessage());
   }

}
