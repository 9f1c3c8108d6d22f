/*
 * Checks how DSDPManager numbers imported CRL distribution points and how it refuses a duplicate
 * URL. setUp points CDBName at the temporary folder and creates its cfg subfolder, where crldp.ini
 * is written. It also creates a test CA whose certificates carry the distribution point URL they
 * are issued with.
 */
package com.evvador.dstk.crl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.TestSupport;

public class DSDPManagerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestPki ca;

    @BeforeClass
    public static void setUp() throws Exception {
        File dir = tmp.getRoot();
        DSConfig.getInstance(TestSupport.writeIni(dir, "[CDB]\nCDBName=" + dir + "\n").getPath());
        new File(dir, "cfg").mkdir();
        ca = new TestPki("CN=CA");
    }

    private static String cert(String name, String dp) throws Exception {
        // Issues a certificate for name with distribution point dp, writes its DER bytes to
        // tmp/name and returns that path.
        return TestPki.write(new File(tmp.getRoot(), name), ca.issue(name, dp).getEncoded()).getPath();
    }

    /** Imported names continue after the largest DP number, whatever case the file has. */
    @Test
    public void importNumbersAfterLargestDp() throws Exception {
        // Among these keys only DP7 counts as a numbered DP. MyDP has no number and XDP9 does not
        // begin with DP. The largest number is therefore 7, and the import is named DP8.
        TestPki.write(new File(tmp.getRoot(), "cfg/crldp.ini"),
                "[CRLDP]\nDP7=http://h/7\nMyDP=http://h/m\nXDP9=http://h/9\n".getBytes("UTF-8"));
        DSDPManager dp = new DSDPManager();
        dp.importDP(cert("a.der", "http://h/a"));
        assertEquals("http://h/a", dp.getDP("DP8"));
    }

    /** A URL that is already a distribution point is refused by importDP as by addDP. */
    @Test
    public void importOfKnownUrlThrows() throws Exception {
        DSDPManager dp = new DSDPManager();
        // "Known" is registered first. The error message shows it in lower case, as (known).
        dp.addDP("Known", "http://h/k");
        try {
            dp.importDP(cert("k.der", "http://h/k"));
            fail();
        } catch (DSIOException e) {
            // Only the end of the message is asserted, so endsWith is used.
            assertTrue(e.getMessage(), e.getMessage().endsWith("http://h/k already exists (known)"));
        }
    }
}
