/*
 * Tests SSH configuration lookup and public key trust. sshIni sits under the cfg folder of
 * DSTK_VAR, and reset deletes it and resets both DSSSHConfig and DSConfig after each test, so
 * every test starts from its own configuration. The first test has ssh.ini map host and port
 * patterns to sections that override the [SSH] defaults, separately for connecting and accepting.
 * The second builds a CDB folder with known_hosts and authorized_keys files for the trust manager.
 * The third compiles a stub filebox class, loads the toolkit in a class loader that sees the stub,
 * and checks that DSSSHConfig registered its resetInstance with it.
 */
package com.evvador.dstk.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.TestSupport;
import com.evvador.dstk.tools.certedit.CerteditTest;

public class SshLibraryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * If DSTK_VAR is unset, getenv returns null and File uses the child alone, giving the relative
     * path cfg/ssh.ini.
     */
    File sshIni = new File(System.getenv("DSTK_VAR"), "cfg/ssh.ini");

    @After
    public void reset() {
        sshIni.delete();
        DSSSHConfig.resetInstance();
        DSConfig.resetInstance();
    }

    /**
     * Creates missing parent directories first, then writes the text as UTF-8.
     */
    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void sshIniOverridesTheSshSectionPerHostAndPort() throws Exception {
        DSConfig.getInstance(TestSupport.writeIni(tmp.getRoot(), "[SSH]\nKeyID=main\n").getPath());
        // Under [connect], host names ending in .example.org on port 22 select the strict section;
        // under [accept], ports 2200 to 2299 for any host select srv.
        write(sshIni, "[connect]\n*.example.org:22=strict\n[accept]\n*:2200-2299=srv\n"
                + "[strict]\nclientAuth=passwd\nServerHostMatch=false\nKeyID=sshkey\n[srv]\nserverAuth=passwd, X509\n");
        DSSSHConfig ssh = DSSSHConfig.getInstance();

        // srv.example.org on port 22 with false matches the connect pattern, so every value here
        // comes from strict, including its KeyID.
        assertFalse(ssh.isClientAuthEnabled("srv.example.org", 22, false));
        assertEquals(Arrays.asList(0), ssh.getSSHClientAuthMethods("srv.example.org", 22, false));
        assertFalse(ssh.isServerHostMatchEnabled("srv.example.org", 22, false));
        assertEquals("sshkey", ssh.getKeyID("srv.example.org", 22, false));
        assertEquals(Arrays.asList(2, 0), ssh.getSSHServerAuthMethods("peer", 2222, true));

        // Port 2222 with false matches no connect pattern (the range is listed only under accept),
        // and other.org fails the host pattern, so both fall back to the [SSH] defaults, where
        // KeyID is main.
        assertTrue(ssh.isClientAuthEnabled("srv.example.org", 2222, false));
        assertEquals(Arrays.asList(1), ssh.getSSHClientAuthMethods("other.org", 22, false));
        assertTrue(ssh.isServerHostMatchEnabled("other.org", 22, false));
        assertEquals("main", ssh.getKeyID("other.org", 22, false));
    }

    @Test
    public void trustManagerAcceptsOnlyKeysOfKnownHostsAndAuthorizedKeys() throws Exception {
        File cdb = tmp.newFolder("cdb");
        write(new File(cdb, "pkhost/known_hosts"), CerteditTest.KNOWN_HOSTS);
        write(new File(cdb, "pkusr/authorized_keys"), CerteditTest.ALICE + "\n");
        DSConfig.getInstance(TestSupport.writeIni(tmp.getRoot(), "[CDB]\nCDBName=" + cdb + "\n").getPath());
        SshPublicKeyTrustManager tm = new SshPublicKeyTrustManager();
        String h1 = CerteditTest.H1.substring(8), alice = CerteditTest.ALICE.substring(8, 212);
        String bob = CerteditTest.BOB.substring(8, 212);

        // A key from known_hosts is trusted for its host in an entry without a port; the same host
        // with another key, or with port 2222, is refused.
        assertTrue(tm.checkServerTrusted(new OsshEntry("server1.example.org", "ssh-rsa", h1, true)));
        assertFalse(tm.checkServerTrusted(new OsshEntry("server1.example.org", "ssh-rsa", bob, true)));
        assertFalse(tm.checkServerTrusted(new OsshEntry("server1.example.org", "ssh-rsa", h1, 2222, true)));
        // A client key is trusted if it appears in authorized_keys, whatever name the entry
        // carries, and a key not listed is refused even under a matching user name.
        assertTrue(tm.checkClientTrusted(new OsshEntry("anyone", "ssh-rsa", alice, false)));
        assertFalse(tm.checkClientTrusted(new OsshEntry("alice@ws1", "ssh-rsa", bob, false)));
    }

    /**
     * With the filebox configuration class present, DSSSHConfig registers its own resetInstance
     * for updates. The class is made here, outside the test class path, and the toolkit is loaded
     * beside it.
     */
    @Test
    public void registersItsOwnResetForFileboxUpdates() throws Exception {
        // The stub adds every Method passed to subscribeConfigSynk to a static list, which the
        // test reads afterwards.
        File src = new File(tmp.getRoot(), "com/evvador/spmfts/filebox/impl/FbConfigParameters.java");
        write(src, "package com.evvador.spmfts.filebox.impl;\npublic class FbConfigParameters {\n"
                + "public static java.util.List<Object> registered = new java.util.ArrayList<>();\n"
                + "public static void subscribeConfigSynk(String n, Object o, java.lang.reflect.Method m) { registered.add(m); }\n}\n");
        // The system compiler returns 0 on success and writes the class file beside the source,
        // inside the temporary root.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
        String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[cp.length + 1];
        urls[0] = tmp.getRoot().toURI().toURL();
        for (int i = 0; i < cp.length; i++)
            urls[i + 1] = new File(cp[i]).toURI().toURL();
        // Using the system loader's parent as parent hides the application class path from
        // delegation, so toolkit classes are loaded anew from urls, where the stub's root comes
        // first.
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());

        ClassLoader context = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader); // log4j loads its appenders there
        // With initialize set to true, DSSSHConfig's static initialisation runs inside the new
        // loader, and that is where it finds the stub and registers itself.
        Class<?> ssh = Class.forName(DSSSHConfig.class.getName(), true, loader);
        Thread.currentThread().setContextClassLoader(context);
        // The list is read from the stub loaded by the same loader; a FbConfigParameters from any
        // other loader would be a different class with its own list.
        List<?> registered = (List<?>) loader.loadClass("com.evvador.spmfts.filebox.impl.FbConfigParameters")
                .getField("registered").get(null);
        // The expected method comes from the newly loaded class, because its Method differs from
        // one taken from DSSSHConfig.class on the test's own path.
        assertTrue(registered.toString(), registered.contains(ssh.getMethod("resetInstance")));
    }
}
