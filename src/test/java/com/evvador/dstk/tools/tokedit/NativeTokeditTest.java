/*
 * Drives NativeTokeditCommand through ToolExecutor in a child JVM whose main is this class. Each
 * test passes a whole script of ";"-separated commands and searches the combined stdout. token()
 * prepares a per-test folder holding the ini, the software token path and its password-database
 * entry. call() runs the script there and requires exit code 0, so every command failure must
 * appear as a printed "thrown ..." line rather than ending the process. The tests cover creating
 * and listing objects, exporting them and importing them into a second token, and error reporting.
 */
package com.evvador.dstk.tools.tokedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.TestSupport;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;
import com.evvador.dstk.token.DSNativeTokenWrapper;
import com.evvador.dstk.token.DSTokenException;
import com.evvador.dstk.tools.ToolExecutor;

/**
 * NativeTokeditCommand as a caller runs it (ToolExecutor, output to System.out), in its own JVM
 * with the native tokedit stand-in (stubs/bin) on PATH, on a software token.
 */
public class NativeTokeditTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This PIN is stored in the password database and also passed to TOKCREA, so the token and its
     * database entry agree.
     */
    private static final String PIN = "tokpass123";

    /**
     * The caller: "CMD args ; CMD args ..." in turn; "getHandle label type" prints the handle, and
     * "AKEYGEN label size file" passes the size as a number.
     */
    public static void main(String[] args) {
        // The command and this method both print to System.out, so command output and the
        // "handle"/"thrown" lines appear in order in one stream.
        NativeTokeditCommand cmd = new NativeTokeditCommand(new DSNativeTokenWrapper(), System.out);
        ToolExecutor tool = new ToolExecutor(cmd, new Tokedit().getFacility());
        List<String> line = new ArrayList<String>();
        // The loop runs one step past the last argument. This flushes the final command, which has
        // no trailing ";"; without it the last command would never run.
        for (int i = 0; i <= args.length; i++) {
            if (i < args.length && !";".equals(args[i])) {
                line.add(args[i]);
                continue;
            }
            // line.get(0) is the command name; the remaining words become its arguments.
            String[] a = line.subList(1, line.size()).toArray(new String[0]);
            try {
                if ("getHandle".equals(line.get(0))) {
                    System.out.println("handle " + cmd.getHandle(a[0], a[1]));
                } else if ("AKEYGEN".equals(line.get(0)) && a.length == 3) {
                    cmd.AKEYGEN(a[0], Integer.parseInt(a[1]), a[2]);
                } else {
                    // Every other command is dispatched by name through ToolExecutor with
                    // Tokedit's facility.
                    tool.exec(line.get(0), a);
                }
            } catch (Exception e) {
                // Takes the cause when there is one, then looks for a DSTokenException there or
                // one level deeper. It prints the simple class name and, if such an exception is
                // found, its code as lowercase hex without leading zeros, for example "thrown
                // DSTokenException e0290026". Because the exception is caught, the script goes on
                // and the process still exits 0.
                Throwable t = e.getCause() != null ? e.getCause() : e;
                Throwable c = t instanceof DSTokenException ? t : t.getCause();
                System.out.println("thrown " + t.getClass().getSimpleName() + (c instanceof DSTokenException
                        ? " " + Long.toHexString(((DSTokenException) c).getErrorCode()) : ""));
            }
            // Clears the buffer so the next command starts with an empty argument list.
            line.clear();
        }
    }

    /**
     * Each name gets its own subfolder, so two tokens in one test ("a" and "b") keep separate ini,
     * token and database files.
     */
    private File token(String name) throws Exception {
        File dir = tmp.newFolder(name);
        softToken(dir, PIN);
        return dir;
    }

    /** A dstk.ini in dir for a software token, dir/token.sdb, and its password-database entry. */
    public static String softToken(File dir, String pin) throws Exception {
        String sdb = new File(dir, "token.sdb").getPath();
        String db = new File(dir, "db.pwd").getPath();
        TestSupport.writeIni(dir, "[MyToken]\nCryptosystem=TOKSOFT\nName=" + sdb
                + "\nSubject=CN=Alice;O=SampleOrg\nKeySize=1024\n[PWDDB]\nPWDFile=" + db + "\n");
        DSJCEProvider.initSWProvider();
        DSPasswordDatabaseManager.getInstance(db).addProfile(System.getProperty("user.name"), "TOKSOFT", sdb, pin);
        return sdb;
    }

    /**
     * No stdin is given. The Result's text is the failure message when the exit code is not 0.
     */
    private static String call(File dir, String... args) throws Exception {
        TestSupport.Result r = TestSupport.run(dir, null, NativeTokeditTest.class.getName(), args);
        assertEquals(r.toString(), 0, r.exit);
        return r.out;
    }

    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out, out.contains(p));
        }
    }

    @Test
    public void makesListsAndFindsObjects() throws Exception {
        File dir = token("a");
        // Builds the script: create the token, make a request key, a self-signed pair and a secret
        // key, list them, and ask for two handles, the second of which does not exist.
        String out = call(dir, "TOKCREA", "so", PIN, "lab", new File(dir, "token.sdb").getPath(), ";",
                "AKEYGEN", "alice", "alice.csr", ";", "SSCHGEN", "bob", "bob.cer", ";", "SKEYGEN", "des3", "1", ";",
                "LIST", ";", "getHandle", "bob", "Pri-K", ";", "getHandle", "nobody", "Cert");
        // "handle 2" matches the Pri-K row for bob at handle 2, and an unknown label yields
        // "handle null".
        has(out, "New token successfully GENERATED", "certificate request successfully GENERATED",
                "self-signed certificate successfully GENERATED", "Return Code = x00000000",
                "  1 |  Cert  (1) | bob ", "  2 |  Pri-K (3) | bob ", "  4 |  Sym-K (4) | des3 ", "handle 2\n",
                "handle null\n");
        PKCS10CertificationRequest p10 = (PKCS10CertificationRequest) new PEMReader(
                new FileReader(new File(dir, "alice.csr"))).readObject();
        assertTrue(p10.verify());
        // The table is Java Tokedit's own.
        String list = out.substring(out.indexOf(" Hd |"), out.indexOf("Return Code", out.indexOf(" Hd |")));
        // Java Tokedit's LIST in the same folder must print this exact table.
        has(TestSupport.run(dir, null, Tokedit.class.getName(), "LIST").out, list);

        // Exercises the direct int path of main: the request's modulus must be exactly 2048 bits.
        call(dir, "AKEYGEN", "big", "2048", "big.csr");
        p10 = (PKCS10CertificationRequest) new PEMReader(new FileReader(new File(dir, "big.csr"))).readObject();
        assertEquals(2048, ((RSAPublicKey) p10.getPublicKey()).getModulus().bitLength());
    }

    @Test
    public void movesObjectsOutAndIn() throws Exception {
        File dir = token("a");
        String pkcs8 = new File(dir, "carol.p8").getPath();
        String p12 = new File(dir, "bob.p12").getPath();
        // EXPORT takes a handle, a type (1 for a certificate, 3 for a private key), a file and a
        // format. The "4" plus password form is the one TokeditTest decodes as
        // EncryptedPrivateKeyInfo.
        String out = call(dir, "TOKCREA", "so", PIN, "lab", new File(dir, "token.sdb").getPath(), ";",
                "SSCHGEN", "bob", "bob.cer", ";", "SSCHGEN", "carol", "carol.cer", ";", "SKEYGEN", "des3", "1", ";",
                "EXPORT", "0", "1", "out.cer", "0", ";", "EXPORT", "3", "3", pkcs8, "4", "exportpw1", ";",
                "P12EXP", "0", p12, "bob", "p12pass1", ";", "P12EXP", "1", new File(dir, "keys.p12").getPath(),
                "p12pass1", ";", "P12EXP", "2", new File(dir, "all.p12").getPath(), "p12pass1", ";", "LIST");
        // The DER export of handle 0 must equal the file SSCHGEN wrote byte for byte.
        assertArrayEquals(FileUtils.readFileToByteArray(new File(dir, "bob.cer")),
                FileUtils.readFileToByteArray(new File(dir, "out.cer")));
        // The row prefix is 32 characters wide (5 + 13 + 12 + 2), so +32 skips it, and the next 32
        // characters are the ID column. This captures each key's ID so it can be matched after the
        // import into the second token.
        String bob = out.substring(out.indexOf("  1 |  Pri-K (3) | bob        | ") + 32).substring(0, 32);
        String carol = out.substring(out.indexOf("  3 |  Pri-K (3) | carol      | ") + 32).substring(0, 32);
        // P12EXP 0 holds bob; 1 (given type, file and password only) every key; 2 the secret key too.
        String[][] p12s = { { "bob.p12", "bob" }, { "keys.p12", "bob", "carol" }, { "all.p12", "carol", "des3" } };
        // Only the listed aliases are required to be key entries; extra entries would not fail
        // this check.
        for (String[] f : p12s) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new FileInputStream(new File(dir, f[0])), "p12pass1".toCharArray());
            for (int i = 1; i < f.length; i++) {
                assertTrue(f[0] + " " + f[i], ks.isKeyEntry(f[i]));
            }
        }

        // Without a password P12IMP runs, and the native program answers that it has no input.
        File other = token("b");
        // The second token receives bob's PKCS#12, once without and once with its password, plus
        // carol's encrypted PKCS#8 key.
        out = call(other, "TOKCREA", "so", PIN, "lab", new File(other, "token.sdb").getPath(), ";",
                "P12IMP", p12, ";", "P12IMP", p12, "p12pass1", ";",
                "IMPORT", "private_key", "der", pkcs8, "carol", "exportpw1", ";", "LIST");
        // The imported rows must carry the same IDs as on the first token, which shows the same
        // keys were moved.
        has(out, "thrown DSKeyStoreException e0290690\n", "Object imported successfully\nReturn Code = x00000000",
                "  0 |  Cert  (1) | bob        | " + bob, "  1 |  Pri-K (3) | bob        | " + bob,
                "  2 |  Pri-K (3) | carol      | " + carol);
    }

    @Test
    public void failuresReachTheCaller() throws Exception {
        File dir = token("a");
        // Handle 9 does not exist, the certificate path cannot be written, and DELETE, DUMPCR and
        // HELP follow.
        String out = call(dir, "TOKCREA", "so", PIN, "lab", new File(dir, "token.sdb").getPath(), ";",
                "EXPORT", "9", "1", "x.cer", "0", ";", "SSCHGEN", "bob", "/nonexistent/bob.cer", ";",
                "DELETE", "0", ";", "DUMPCR", "0", ";", "HELP");
        // A missing handle prints its error text and return code, and then the same code reaches
        // the caller as a DSTokenException.
        has(out, "HANDLE does not exist", "Return Code = xE0290026\nthrown DSTokenException e0290026\n",
                "thrown DSKeyStoreException e029");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // matches exactly; exactly three commands must report this exception.
        assertEquals(out, 3, out.split("thrown DSUnsupportedMethodException\n", -1).length - 1);
    }
}
