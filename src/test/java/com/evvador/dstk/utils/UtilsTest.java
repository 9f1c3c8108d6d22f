/*
 * Tests three utility areas against the real platform. FileUtils' zip packing is checked by
 * listing the archive with the system unzip tool and then unpacking it again. DSReadEnv is
 * compared with System.getenv, and SysCommandExecutor runs a shell script in a chosen folder.
 * Every file is built inside the TemporaryFolder rule, so nothing outlives a test. The tests need
 * unzip and sh on the path, and DSTK_VAR set in the environment.
 */
package com.evvador.dstk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.utils.process.StreamLogDevice;
import com.evvador.dstk.utils.process.SysCommandExecutor;

public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packedFolderListsWithUnzipAndUnpacks() throws Exception {
        File src = tmp.newFolder("src");
        new File(src, "sub/deep").mkdirs();
        org.apache.commons.io.FileUtils.writeStringToFile(new File(src, "a.txt"), "top");
        org.apache.commons.io.FileUtils.writeStringToFile(new File(src, "sub/deep/c.txt"), "deep");
        File zipFile = new File(tmp.getRoot(), "x.zip");

        // packInit, packAdd and packEnd are called in this order on one stream; the test closes
        // the stream itself after packEnd.
        ZipOutputStream zip = FileUtils.packInit(zipFile);
        // The listing check below only asks that entry names contain the paths relative to src,
        // such as "/a.txt" and "/sub/deep/c.txt", two folders deep.
        FileUtils.packAdd(src, src, zip);
        FileUtils.packEnd(zip);
        zip.close();

        // Merging stderr into stdout lets one read drain the process, so it cannot stall on a full
        // error pipe, and any error text lands in the assertion message.
        Process unzip = new ProcessBuilder("unzip", "-l", zipFile.getPath()).redirectErrorStream(true).start();
        String listing = IOUtils.toString(unzip.getInputStream());
        // The output is read to its end before waitFor, and it is used as the failure message if
        // unzip exits non-zero.
        assertEquals(listing, 0, unzip.waitFor());
        assertTrue(listing, listing.contains("/sub/deep/c.txt") && listing.contains("/a.txt"));

        File out = tmp.newFolder("out");
        // Unpacking into an empty folder must recreate the nested folders; the contents of both
        // files prove it.
        FileUtils.unpack(zipFile, out);
        assertEquals("deep", org.apache.commons.io.FileUtils.readFileToString(new File(out, "sub/deep/c.txt")));
        assertEquals("top", org.apache.commons.io.FileUtils.readFileToString(new File(out, "a.txt")));
    }

    @Test
    public void readsEnvironmentVariables() throws Exception {
        String var = DSReadEnv.getEnv("DSTK_VAR");
        assertNotNull(var);
        assertEquals(System.getenv("DSTK_VAR"), var);
        // An unset name gives null from getEnvSilent.
        assertNull(DSReadEnv.getEnvSilent("DSTK_NO_SUCH_VARIABLE"));
        // Assume marks the test as skipped on Windows, not failed, so the last assertion runs only
        // elsewhere.
        Assume.assumeFalse(System.getProperty("os.name").toLowerCase().contains("windows"));
        // The Windows folder keys are plain names elsewhere.
        assertNull(DSReadEnv.getEnv("0x0005"));
    }

    @Test
    public void commandRunsInFolderAndCopiesOutputToDevice() throws Exception {
        // The canonical path is used so the text pwd prints matches the expected string even if
        // the temporary folder lies behind a symbolic link.
        File dir = tmp.newFolder("work").getCanonicalFile();
        SysCommandExecutor exec = new SysCommandExecutor();
        exec.setWorkingDirectory(dir.getPath());
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        exec.setOutputLogDevice(new StreamLogDevice(log));

        // The script prints the folder and a line shaped like a return-code report, writes one
        // line to stderr and exits 3; the assertions show that runCommand returns the exit status
        // and that stderr stays out of the captured output.
        int rc = exec.runCommand(new String[] { "sh", "-c", "pwd; echo 'Return Code = 0x12'; echo oops >&2; exit 3" });

        assertEquals(3, rc);
        String expected = dir.getPath() + "\nReturn Code = 0x12\n";
        assertEquals(expected, exec.getCommandOutput());
        // The expected log text swaps each "\n" for the platform line separator, because the log
        // device ends lines with that separator while getCommandOutput uses "\n".
        assertEquals(expected.replace("\n", System.getProperty("line.separator")), log.toString());
    }
}
