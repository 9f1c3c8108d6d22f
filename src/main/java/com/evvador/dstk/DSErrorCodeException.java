package com.evvador.dstk;

/**
 * The Interface DSErrorCodeException is implemented by the DSTK exceptions
 * that carry a facility code and a reason code.
 * <p>
 * The methods {@link #getReasonCode()}, {@link #getFacilityCode}
 * and {@link #getBriefDescription()} return respectively the numeric reason code,
 * the facility code identifying the source of the error and a description
 * of both codes.
 */
public interface DSErrorCodeException {

   public int getReasonCode();

   /**
    * Implementations here return the facility unshifted, in the high 16 bits, matching the
    * DSFacility constants.
    */
   public int getFacilityCode();

   public String getBriefDescription();
}
