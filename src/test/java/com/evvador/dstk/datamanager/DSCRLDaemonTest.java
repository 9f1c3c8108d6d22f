package com.evvador.dstk.datamanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.TestSupport;
import com.evvador.dstk.crl.TestPki;
import com.sun.net.httpserver.HttpServer;

public class DSCRLDaemonTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private volatile byte[] served;

    private Process start(String... args) throws Exception {
        File dir = tmp.getRoot();
        TestSupport.writeIni(dir, "[Trace]\nTraceFile=" + dir + "/dstk.trc\nTraceFlush=true\n");
        String[] cmd = { new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), DSCRLDaemon.class.getName() };
        cmd = Arrays.copyOf(cmd, cmd.length + args.length);
        System.arraycopy(args, 0, cmd, 4, args.length);
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
    }

    private static String name(TestPki ca) throws Exception {
        return new String(Hex.encode(MessageDigest.getInstance("SHA-1").digest(
                ca.cert.getSubjectX500Principal().getEncoded())));
    }

    private static void waitFor(File f) throws InterruptedException {
        for (int i = 0; i < 100 && !f.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
    }

    @Test
    public void storesCrlsFromHttpAndCertificate() throws Exception {
        TestPki ca1 = new TestPki("CN=CA1,O=X");
        TestPki ca2 = new TestPki("CN=CA2,O=X");
        final byte[] crl2 = ca2.crl(1);
        served = ca1.crl(1);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] b = ex.getRequestURI().getPath().equals("/ca2.crl") ? crl2 : served;
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        File ee = TestPki.write(tmp.newFile("ee.der"), ca2.issue("ee", base + "/ca2.crl").getEncoded());
        File crls = new File(tmp.getRoot(), "crls");
        assertTrue(new File(crls, "sub").mkdirs()); // a folder in the store is passed over
        byte[] first = served;
        Process p = start("2", crls.getPath(), base + "/ca.crl", ee.toURI().toString());
        try {
            waitFor(new File(crls, name(ca2) + ".0"));
            assertArrayEquals(first, Files.readAllBytes(new File(crls, name(ca1) + ".0").toPath()));
            assertArrayEquals(crl2, Files.readAllBytes(new File(crls, name(ca2) + ".0").toPath()));
            served = ca1.crl(2);
            waitFor(new File(crls, name(ca1) + ".1"));
            assertArrayEquals(served, Files.readAllBytes(new File(crls, name(ca1) + ".1").toPath()));
            assertEquals(4, crls.list().length);
            assertTrue(p.isAlive());
        } finally {
            p.destroy();
            http.stop(0);
        }
    }

    /** The period must be positive. */
    @Test
    public void periodZeroIsRefused() throws Exception {
        Process p = start("0", "crls", "http://127.0.0.1:1/ca.crl");
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        p.destroy();
        assertTrue(ended);
        assertEquals(255, p.exitValue());
        String trace = new String(Files.readAllBytes(new File(tmp.getRoot(), "dstk.trc").toPath()), "UTF-8");
        assertTrue(trace, trace.contains("FATAL | time: 0 bad value"));
    }
}
