/*
 * Drives the distribution-point editor in child processes over one CDB. Points are added by name,
 * imported from the CRL distribution point URL in certificates, listed, and removed. The tool's
 * state persists between runs, so later assertions rely on the order of the earlier commands; each
 * run's standard output is checked for a status text.
 */
package com.evvador.dstk.tools.crledit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.TestSupport;
import com.evvador.dstk.crl.TestPki;

public class DSDPEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String MAIN = "com.evvador.dstk.tools.crledit.DSDPEditor";

    private String run(String... args) throws Exception {
        return TestSupport.run(tmp.getRoot(), null, MAIN, args).out;
    }

    @Test
    public void addListImportRemove() throws Exception {
        File dir = tmp.getRoot();
        TestSupport.writeIni(dir, "[CDB]\nCDBName=" + dir + "/cdb\n");
        new File(dir, "cdb").mkdir();
        TestPki ca = new TestPki("CN=CA,O=X");
        // Each certificate carries one distribution point URL. ee3's URL equals the CA1 point
        // added below, which makes its import a duplicate.
        TestPki.write(new File(dir, "ee1.der"), ca.issue("ee1", "http://127.0.0.1:1/one.crl").getEncoded());
        TestPki.write(new File(dir, "ee2.der"), ca.issue("ee2", "ldap://127.0.0.1:2/cn=CA,o=X?crl").getEncoded());
        TestPki.write(new File(dir, "ee3.der"), ca.issue("ee3", "http://127.0.0.1:1/ca1.crl").getEncoded());

        assertTrue(run("--add-dp", "CA1", "http://127.0.0.1:1/ca1.crl").contains("completed successfully"));
        assertTrue(run("--add-dp", "CA2", "http://127.0.0.1:1/ca2.crl").contains("completed successfully"));
        String list = run("--list-dp");
        // The list shows names in lower case, padded to a fixed column before "|" and the URL.
        assertTrue(list, list.contains(" ca1           | http://127.0.0.1:1/ca1.crl"));
        assertTrue(list, list.contains(" ca2           | http://127.0.0.1:1/ca2.crl"));

        // Imported points receive generated names in order: ee1 becomes dp1, and ee2 becomes dp2.
        assertTrue(run("--import-dp", "ee1.der").contains("completed successfully"));
        assertTrue(run("--import-dp", "ee2.der").contains("completed successfully"));
        String dup = run("--import-dp", "ee3.der");
        assertTrue(dup, dup.contains("http://127.0.0.1:1/ca1.crl already exists (ca1)"));
        // A duplicate URL reports the name of the point that already holds it, and the command
        // must not report success.
        assertFalse(dup, dup.contains("completed successfully"));

        // Removal accepts the upper-case name even though the list shows it in lower case. The
        // second removal of CA1 below reports it as not found.
        assertTrue(run("--remove-dp", "CA1").contains("completed successfully"));
        list = run("--list-dp");
        assertFalse(list, list.contains("ca1"));
        assertTrue(list, list.contains(" dp1           | http://127.0.0.1:1/one.crl"));
        assertTrue(list, list.contains(" dp2           | ldap://127.0.0.1:2/cn=CA,o=X?crl"));
        assertTrue(run("--remove-dp", "CA1").contains("Distribution point CA1 not found"));
    }
}
