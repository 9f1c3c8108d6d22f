/*
 * A checked license error whose facility is always DSFacility.F_LICENSE. The caller supplies only
 * the reason and message, and the offending DSLicense is kept in the inherited license field.
 */
package com.evvador.dstk;

import com.evvador.dstk.license.DSLicense;

public class DSDuplicatedLicenseException
      extends DSLicenseException {

   public DSDuplicatedLicenseException(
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
