/*
 * Checks the brief error text built from a facility and a reason, given either as two values or as
 * one combined int. Also checks that DSNoSuchProviderException carries reason 1744 (0x6D0) and
 * puts its argument in the message.
 */
package com.evvador.dstk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DSErrorDescriptionTest {

    @Test
    public void briefDescriptionNamesFacilityAndReason() throws Exception {
        String d = DSErrorDescription.getBriefDescription(DSFacility.F_LICENSE, 0x757);
        assertTrue(d, d.startsWith("FACILITY= (0XE057) F_LICENSE"));
        assertTrue(d, d.contains("REASON= (0X0757)"));
        // F_LICENSE holds the facility in the high 16 bits, so OR-ing in the reason gives the same
        // code. Parsing "0xE0570757" likewise gives back the reason 0x757.
        assertEquals(d, DSErrorDescription.getBriefDescription(DSFacility.F_LICENSE | 0x757));
        assertEquals(0x757, DSErrorDescription.getReasonCode("0xE0570757"));
        DSNoSuchProviderException e = new DSNoSuchProviderException(null, DSFacility.F_DSCONFIG, "XYZ");
        assertEquals(1744, e.getReasonCode());
        assertTrue(e.getMessage(), e.getMessage().contains("XYZ"));
        assertTrue(e.getBriefDescription(), e.getBriefDescription().contains("0X06D0"));
        // Each facility and reason code is found under its own name.
        d = DSErrorDescription.getBriefDescription(DSFacility.F_ESB, DSReasonCode.ERR_DUPLICATED_PASSWORD_ENTRIES);
        assertTrue(d, d.contains("F_ESB: Enterprise") && d.contains("ERR_DUPLICATED_PASSWORD_ENTRIES"));
    }
}
