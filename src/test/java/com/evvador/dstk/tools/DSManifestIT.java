package com.evvador.dstk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Run by failsafe after package, with target/dstk-1.0.jar on the class path in place of the classes. */
public class DSManifestIT {

    @Test
    public void readsImplementationEntriesFromPackagedJar() {
        String from = DSManifest.class.getResource("DSManifest.class").toString();
        assertTrue(from, from.startsWith("jar:") && from.contains("dstk-1.0.jar!"));
        assertEquals("DSTK security toolkit", DSManifest.getImplementationTitle());
        assertEquals("1.0", DSManifest.getImplementationVersion());
        assertEquals("Evvador", DSManifest.getImplementationVendor());
    }
}
