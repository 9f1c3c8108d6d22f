/*
 * Checks the singleton configuration in two cases. When the ini file does not exist, the built-in
 * defaults apply. When an ini file is written, lookups ignore the case of sections and keys, %VAR%
 * expands from the environment, &Section.Key& references resolve, wildcard section queries work
 * and a cyclic reference is refused. The @After method resets the singleton after each test, and
 * each test passes getInstance its own path.
 */
package com.evvador.dstk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.cfg.DSConfigurationSyntaxException;

public class DSConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        DSConfig.resetInstance();
    }

    @Test
    public void defaultsApplyWithoutIniFile() {
        DSConfig cfg = DSConfig.getInstance(new File(tmp.getRoot(), "missing.ini").getPath());
        assertEquals("TOKSOFT", cfg.getProperty("MyToken", "Cryptosystem"));
        // The default CDB name is built from the DSTK_VAR environment variable. If that variable
        // is unset, getenv returns null and the expected string begins with "null".
        assertEquals(System.getenv("DSTK_VAR") + "/dat/cdb", cfg.getProperty("CDB.CDBName"));
        assertEquals("org.bouncycastle.jce.provider.BouncyCastleProvider",
                cfg.getProperty("Cryptosystem", "JCEProviderClass"));
        assertTrue(cfg.getBooleanProperty("Trace", "TraceFlush"));
    }

    @Test
    public void iniValuesResolveReferencesAndEnvironment() throws Exception {
        // The sections and keys use a different case from the lookups below (mytoken, cdb.cdbname,
        // [Http]). Loop refers to itself.
        File ini = TestSupport.writeIni(tmp.getRoot(), "; comment\n[CDB]\nCDBName=%DSTK_VAR%/mycdb\n"
                + "[cryptosystemHSM]\nLabel=HSM\n[cryptosystemX]\nLabel=X\n"
                + "[mytoken]\nSubject=CN=[x]\nname=&cdb.cdbname&/token.sdb\nLoop=&MyToken.Loop&\n[Http]\nTimeout=7\n");
        DSConfig cfg = DSConfig.getInstance(ini.getPath());
        assertEquals(ini.getPath(), cfg.getIniFileName());
        String cdb = System.getenv("DSTK_VAR") + "/mycdb";
        // Name resolves in two steps: &cdb.cdbname& gives the already expanded %DSTK_VAR%/mycdb,
        // then /token.sdb is appended.
        assertEquals(cdb + "/token.sdb", cfg.getProperty("MyToken", "Name"));
        // The value splits at its first '=' only. The brackets inside it are not read as a section
        // header.
        assertEquals("CN=[x]", cfg.getProperty("MyToken", "Subject"));
        assertEquals(cdb + "/x", cfg.resolveProperty("&CDB.CDBName&/x"));
        // The same reference is resolved a second time, so a repeated call must give the same
        // result.
        assertEquals(cdb + "/x", cfg.resolveProperty("&CDB.CDBName&/x"));
        assertEquals(7, cfg.getIntProperty("HTTP", "Timeout"));
        // The pattern cryptosystem* matches both cryptosystemHSM and cryptosystemX. Only the map's
        // values are checked, not its keys.
        HashMap labels = cfg.getProperties("cryptosystem*", "Label");
        assertTrue(labels.toString(), labels.containsValue("HSM") && labels.containsValue("X"));
        // This finds the section whose Label is HSM. It is compared in lower case because the case
        // of the returned section name is not asserted.
        assertEquals("cryptosystemhsm", cfg.getCustomCryptosystemSection("HSM").toLowerCase());
        // The self-referencing key reads as null through getProperty, while resolveProperty throws
        // for it.
        assertNull(cfg.getProperty("MyToken.Loop"));
        try {
            cfg.resolveProperty("&MyToken.Loop&");
            throw new AssertionError("a cyclic reference must be refused");
        } catch (DSConfigurationSyntaxException expected) {
        }
    }
}
