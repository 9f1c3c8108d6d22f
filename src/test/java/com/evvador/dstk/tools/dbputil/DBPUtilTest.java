/*
 * Runs the DBPUtil password-database tool in a child process and checks the text it prints. Each
 * test first writes an ini whose [PWDDB] section names pw.db and a Type of v3 or Legacy. It then
 * chains add, verify, change, remove and list calls, so each call sees the pw.db left by the calls
 * before it. Some tests rewrite the ini partway through to switch Type over the same file, which
 * exercises reading and converting V1 files.
 */
package com.evvador.dstk.tools.dbputil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.TestSupport;

public class DBPUtilTest {

    /**
     * Gives each test a fresh folder that every run gets as its directory, so the relative PWDFile
     * pw.db lands here, where the File checks below look for it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String MAIN = "com.evvador.dstk.tools.dbputil.DBPUtil";
    /**
     * Success lines read "Command <name> completed successfully", so tests prefix this text with
     * the command name.
     */
    private static final String OK = "completed successfully";
    private static final String WRONG = "ERR_PIN_INCORRECT";

    /**
     * A null stdin feeds no input. The exit code is not checked here, so a failure shows only as
     * missing or extra text.
     */
    private String dbp(String stdin, String... args) throws Exception {
        return TestSupport.run(tmp.getRoot(), stdin, MAIN, args).out;
    }

    /**
     * Overwrites the whole ini on each call. Calling it again mid-test changes Type for the
     * existing pw.db, and extra appends lines such as Cache=true.
     */
    private void ini(String type, String extra) throws Exception {
        TestSupport.writeIni(tmp.getRoot(), "[MyToken]\nCryptosystem=TOKSOFT\nName=token.sdb\n"
                + "[PWDDB]\nPWDFile=pw.db\nType=" + type + "\n" + extra);
    }

    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out, out.contains(p));
        }
    }

    @Test
    public void addThenVerifyRightAndWrongPassword() throws Exception {
        ini("v3", "");
        // -a adds, -v verifies and -p supplies the password. The wrong password below is the right
        // one minus its last character.
        has(dbp(null, "-u", "alice", "-a", "tok.sdb", "-p", "secret123"), "Command add " + OK);
        has(dbp(null, "-u", "alice", "-v", "tok.sdb", "-p", "secret123"), "Command verify " + OK);
        String wrong = dbp(null, "-u", "alice", "-v", "tok.sdb", "-p", "secret12");
        has(wrong, WRONG);
        // A failed check must not also report success.
        assertFalse(wrong, wrong.contains(OK));
    }

    @Test
    public void listsAllAndFiltersByUserAndType() throws Exception {
        ini("v3", "");
        dbp(null, "-u", "alice", "-a", "tok.sdb", "-p", "secret123");
        // -t JKS gives this entry a type the other two lack, so the "-l -t JKS" filter below can
        // tell them apart.
        dbp(null, "-u", "alice", "-t", "JKS", "-a", "ks.jks", "-p", "secret123");
        dbp(null, "-u", "bob", "-a", "bob.sdb", "-p", "secret123");
        has(dbp(null, "-l"), "tok.sdb", "ks.jks", "bob.sdb");
        String alice = dbp(null, "-l", "-u", "alice");
        has(alice, "tok.sdb", "ks.jks");
        assertFalse(alice, alice.contains("bob"));
        String jks = dbp(null, "-l", "-t", "JKS");
        has(jks, "ks.jks");
        // No "sdb" in the output shows that both non-JKS entries were filtered out.
        assertFalse(jks, jks.contains("sdb"));
    }

    @Test
    public void changeReplacesThePassword() throws Exception {
        ini("v3", "");
        dbp(null, "-u", "alice", "-a", "tok.sdb", "-p", "secret123");
        // -o gives the current password and -p the new one; afterwards only the new one verifies.
        has(dbp(null, "-u", "alice", "-c", "tok.sdb", "-o", "secret123", "-p", "newpass456"), "Command change " + OK);
        has(dbp(null, "-u", "alice", "-v", "tok.sdb", "-p", "newpass456"), "Command verify " + OK);
        has(dbp(null, "-u", "alice", "-v", "tok.sdb", "-p", "secret123"), WRONG);
    }

    @Test
    public void removeNeedsTheYAnswer() throws Exception {
        ini("v3", "");
        dbp(null, "-u", "alice", "-a", "tok.sdb", "-p", "secret123");
        // Answering N declines the removal, so the entry is still listed; only Y removes it.
        dbp("N\n", "-u", "alice", "-r", "tok.sdb");
        has(dbp(null, "-l"), "tok.sdb");
        has(dbp("Y\n", "-u", "alice", "-r", "tok.sdb"), "Command remove " + OK);
        has(dbp(null, "-l"), "No entries found");
    }

    @Test
    public void promptsReadPipedStandardInput() throws Exception {
        ini("v3", "");
        // Without -p, the password is read from stdin: add reads two lines, change reads three
        // (old, new, new) and verify reads one.
        has(dbp("secret123\nsecret123\n", "-u", "alice", "-a", "tok.sdb"), "Command add " + OK);
        has(dbp("secret123\nnewpass456\nnewpass456\n", "-u", "alice", "-c", "tok.sdb"), "Command change " + OK);
        has(dbp("newpass456\n", "-u", "alice", "-v", "tok.sdb"), "Command verify " + OK);
    }

    /** Legacy makes and reads a V1 file; under v3 the Y answer converts it, keeping pw.db.old. */
    @Test
    public void legacyV1FileIsConvertedToV3() throws Exception {
        ini("Legacy", "");
        has(dbp(null, "-u", "alice", "-a", "tok.sdb", "-p", "secret123"), "Command add " + OK);
        dbp(null, "-u", "bob", "-a", "tok.sdb", "-p", "bobpass99");
        // The verify names no resource, yet the V1 entry is still found by user alone.
        has(dbp(null, "-u", "alice", "-v", "-p", "secret123"), "Command verify " + OK);
        // Two V1 entries leave pw.db at exactly 144 bytes; the same length is checked on the
        // backup below.
        assertTrue(new File(tmp.getRoot(), "pw.db").length() == 144);

        ini("v3", "");
        // Under v3, listing a V1 file asks whether to convert it. Y agrees, and the remaining
        // lines name each old entry: alice's becomes res-a of type JKS and bob's becomes res-b, as
        // the two verify calls below (with and without -t) confirm.
        has(dbp("Y\nres-a\nJKS\nres-b\n\n", "-l"), "converted");
        assertTrue(new File(tmp.getRoot(), "pw.db.old").length() == 144);
        has(dbp(null, "-l"), "res-a", "JKS", "res-b");
        has(dbp(null, "-u", "alice", "-t", "JKS", "-v", "res-a", "-p", "secret123"), "Command verify " + OK);
        has(dbp(null, "-u", "bob", "-v", "res-b", "-p", "bobpass99"), "Command verify " + OK);
    }

    /** At end of input a prompt that asks again stops instead of looping. */
    @Test(timeout = 60000)
    public void promptsStopAtEndOfInput() throws Exception {
        // A V1 file is opened as v3 with no stdin, so the conversion prompt meets end of input at
        // once.
        ini("Legacy", "");
        dbp(null, "-u", "alice", "-a", "tok.sdb", "-p", "secret123");
        ini("v3", "");
        has(dbp(null, "-l"), "No input data");
        // No backup means the conversion was abandoned rather than half done.
        assertFalse(new File(tmp.getRoot(), "pw.db.old").exists());
        // The add has no -p, so its password prompt also meets end of input and must stop; the
        // timeout catches a loop.
        has(dbp(null, "-d", "v3.db", "-u", "alice", "-a", "tok.sdb"), "No input data");
    }

    /** A V1 password verifies only in full, not by a prefix. */
    @Test
    public void v1PrefixDoesNotVerify() throws Exception {
        ini("Legacy", "");
        dbp(null, "-u", "alice", "-a", "tok.sdb", "-p", "secret123");
        // secret12 is a prefix of the stored secret123 and must be refused.
        has(dbp(null, "-u", "alice", "-v", "-p", "secret12"), WRONG);
    }

    /** Type=Legacy reads a V3 file as V3. */
    @Test
    public void legacyOpensV3File() throws Exception {
        // A file written under v3 must still be listed and verified after Type switches to Legacy.
        ini("v3", "");
        dbp(null, "-u", "alice", "-a", "tok.sdb", "-p", "secret123");
        ini("Legacy", "");
        has(dbp(null, "-l"), "tok.sdb");
        has(dbp(null, "-u", "alice", "-v", "tok.sdb", "-p", "secret123"), "Command verify " + OK);
    }

    /** With the cache on, nothing but the command's own lines is printed. */
    @Test
    public void cacheOnPrintsNoDebugLines() throws Exception {
        ini("v3", "Cache=true\n");
        String out = dbp(null, "-u", "alice", "-a", "tok.sdb", "-p", "secret123");
        // "Last Update" would only appear in extra diagnostic output, which Cache=true must
        // suppress.
        assertFalse(out, out.contains("Last Update"));
    }
}
