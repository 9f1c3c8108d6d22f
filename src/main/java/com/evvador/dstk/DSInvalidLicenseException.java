/*
 * A license error built like DSDuplicatedLicenseException: the facility is fixed to
 * DSFacility.F_LICENSE, the reason and message come from the caller, and the DSLicense is stored
 * in the inherited license field.
 */
package com.evvador.dstk;

import com.evvador.dstk.license.DSLicense;

public class DSInvalidLicenseException
      extends DSLicenseException {

   public DSInvalidLicenseException(
         Exception innerExc
         , DSLicense license
         , int reason
         , String message) {
      super(innerExc
            , DSFacility.F_LICENSE
            , reason
            , message);
      this.license = license;
   }
}
