package com.evvador.dstk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.TestSupport;
import com.evvador.dstk.tools.tokedit.NativeTokeditTest;

/**
 * DSToken as a caller uses it, in its own JVM with the native tokedit stand-in (stubs/bin) on
 * PATH. There is no PKCS#11 library here, so init() configures none; the native-command parts run
 * on a software token through a DSToken whose library is set as a subclass may set it.
 */
public class DSTokenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String PIN = "tokpass123";

    /** The caller: "init", or "token PIN" (login, certificate request, object lists). */
    public static void main(String[] args) throws Exception {
        if ("init".equals(args[0])) {
            DSToken token = new DSToken();
            token.init();
            System.out.println("isInit " + token.isInit());
            return;
        }
        DSToken token = new DSToken() {
            {
                currLibInfo = DSPKCS11LibInfoEnum.values()[0];
            }
        };
        token.login(args[1]);
        System.out.println("logged " + token.isLogged());
        System.out.println(token.certificateRequest("alice", null, "Alice", "Org", "Unit", null, null, "Rome", null,
                "IT", "alice@example.org", null));
        System.out.println("certs " + sorted(token.listObjects(null, DSToken.ALL_CERT)));
        System.out.println("creds " + sorted(token.listObjects(null, DSToken.ALL_CRED)));
        System.out.println("alice " + sorted(token.listObjects("alice", DSToken.ALL)));
    }

    private static String sorted(String[] a) {
        Arrays.sort(a);
        return Arrays.toString(a);
    }

    @Test
    public void initFindsNoLibraryHere() throws Exception {
        File dir = tmp.getRoot();
        String out = TestSupport.run(dir, null, new String[] { "-Djava.io.tmpdir=" + dir },
                DSTokenTest.class.getName(), "init").out;
        for (DSPKCS11LibInfoEnum lib : DSPKCS11LibInfoEnum.values()) {
            assertTrue(out, out.contains("JCE Provider initialization failed for: " + lib.getName() + ":"
                    + lib.getLibraryName()));
            // The library's section is found by its label, so only the missing device stops it.
            assertTrue(out, out.contains("\\System32\\" + lib.getLibraryName() + " does not exist"));
        }
        assertTrue(out, out.endsWith("isInit false\n"));
    }

    @Test
    public void nativeCommandsOnASoftwareToken() throws Exception {
        File dir = tmp.getRoot();
        String sdb = NativeTokeditTest.softToken(dir, PIN);
        String tokedit = "com.evvador.dstk.tools.tokedit.Tokedit";
        TestSupport.run(dir, null, tokedit, "TOKCREA", "so", PIN, "lab", sdb);
        TestSupport.run(dir, null, tokedit, "SSCHGEN", "bob", "bob.cer");

        String out = TestSupport.run(dir, null, new String[] { "-Djava.io.tmpdir=" + dir },
                DSTokenTest.class.getName(), "token", PIN).out;
        assertTrue(out, out.contains("logged true\n"));
        assertTrue(out, out.endsWith("certs [bob]\ncreds [alice, bob]\nalice [alice]\n"));
        PKCS10CertificationRequest p10 = (PKCS10CertificationRequest) new PEMReader(new StringReader(
                out.substring(out.indexOf("-----BEGIN")))).readObject();
        assertTrue(p10.verify());
        assertEquals("E=alice@example.org,C=IT,L=Rome,OU=Unit,O=Org,CN=Alice",
                p10.getCertificationRequestInfo().getSubject().toString());
    }
}
