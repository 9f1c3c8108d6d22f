/*
 * Runs the environment-expression tool in a child process. %NAME% is replaced from the
 * environment, and &Section.Key& is replaced by an ini value that is itself expanded. The test
 * expects %DSTK_VAR% to resolve to the temporary folder's absolute path.
 */
package com.evvador.dstk.tools.dsenv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.TestSupport;
import com.evvador.dstk.TestSupport.Result;

public class DSEnvTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String MAIN = "com.evvador.dstk.tools.dsenv.DSEnv";

    @Test
    public void resolvesEnvironmentAndReferences() throws Exception {
        File dir = tmp.getRoot();
        TestSupport.writeIni(dir, "[MyToken]\nName=%DSTK_VAR%/sdb/token.sdb\n[CDB]\nCDBName=&MyToken.Name&.cdb\n");
        String var = dir.getAbsolutePath();

        assertEquals(var + "/dat\n", TestSupport.run(dir, null, MAIN, "%DSTK_VAR%/dat").out);
        // CDBName refers to MyToken.Name, which contains %DSTK_VAR%, so both levels resolve:
        // <dir>/sdb/token.sdb with ".cdb" appended.
        assertEquals(var + "/sdb/token.sdb.cdb\n", TestSupport.run(dir, null, MAIN, "&CDB.CDBName&").out);
        // -f names the ini explicitly. With -v the output also includes that ini path, in addition
        // to the resolved value.
        Result verbose = TestSupport.run(dir, null, MAIN, "-v", "-f", new File(dir, "dstk.ini").getPath(),
                "&MyToken.Name&");
        assertTrue(verbose.out, verbose.out.contains(new File(dir, "dstk.ini").getPath()));
        assertTrue(verbose.out, verbose.out.contains(var + "/sdb/token.sdb"));
    }

    @Test
    public void helpAndMissingExpressionPrintTexts() throws Exception {
        File dir = tmp.getRoot();
        Result help = TestSupport.run(dir, null, MAIN, "-h");
        // Help text exits with 0, the same code as a successful run.
        assertEquals(0, help.exit);
        assertTrue(help.out, help.out.contains("DSEnv"));
        // -v with no expression still exits with 0 and prints a message, not a stack trace.
        Result missing = TestSupport.run(dir, null, MAIN, "-v");
        assertEquals(0, missing.exit);
        assertFalse(missing.out, missing.out.contains("Exception"));
        assertTrue(missing.out, missing.out.length() > 0);
    }
}
