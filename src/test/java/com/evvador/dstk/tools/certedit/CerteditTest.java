/*
 * Runs the Certedit tool against a database folder named in an ini file that is written before
 * each test, and checks its output, exit code and the files it leaves. Seeded databases hold
 * OpenSSH known_hosts and authorized_keys files under cdb/pkhost and cdb/pkusr, and entries are
 * addressed by handles numbered from 1 in file order. Tests cover single and bulk import with
 * duplicates skipped, listing, removal, export, dump, fingerprints and the exit codes of errors.
 */
package com.evvador.dstk.tools.certedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.TestSupport;
import com.evvador.dstk.TestSupport.Result;

/** Certedit as its users run it, on keys made with ssh-keygen; values checked against ssh-keygen and openssl. */
public class CerteditTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static final String H1 = "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAAAgQCxaftnaa+tu26Pg7D9L8+dbPUJGjOlF4GTiAngOrbPPe2VCv3jDGh4qqrrkVu+p6E7G7lGURnJ+x/jGJTawtcmsFa5B2mRkGvLzke9oFCNaPUvy/vdZzPpuZ+o4e6QuaeUvV3b2E6xEmP4X/87iIeCJNA5AHNIOdXk7zdut5F4zw==";
    static final String H2 = "ssh-dss AAAAB3NzaC1kc3MAAACBALdJQUqQJJbnLaptmtsEZlJACGjgR7JQg2ackvKSaix7czuQkuQVnlh488yLFHSff0auVdq+i2h/n2K7LEkKHWpIHw6jdGmz7tQZ4oEGCd4rYhXj+yFJjK9ZfS3FMzRdgBUn4ktY+VC7Z2Sy31m1utd3gx54sl4a5Csgp6WETYhDAAAAFQDg76hXnmQThGt5bBlUekOktVd7fQAAAIAvsuPZdnYdtK0ryKZDQrv0O0ZrKmiqZ01HQGxfAh8tMXRBWudxV4faELq94v7Dl5aoTovFwLUBfoDBpfbgzm+FvBOH0Z5G29ikwPS52s3qg5QfrMUwJRs25IMtE1tgw27nIA+ZNi95RNIbIIXr3PZDK8O7a7X54dqBUjudf+EoQAAAAIAnAqqZCTd3W/PDrCdNQz8MTBkKFvnjhkQuQN30/FfHfueNvO0J8Om45JaWwbU2WkYVWV+rq8oqhU4eIlSeTIl9Gtz0ErYFEoQJ1096yy2bv7PYjGxBjPqSFptCUhPKwGEX8tcqelMdsbBR4w9kBly8q1MPsZtKYGP7jbMyFd9R/A==";
    public static final String ALICE = "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAAAgQDPqRVnkawLV6tgdsf634oEqvD+orkDOdHBkbR6NCJzbR1DouEUgDd4UYhXTdtOZ+dnWlQcZJX2mdRVBthxvgSsfaRyTkc3pNe83x/pJ5gIiSo5qA90mnUvbqSThSU3OlRUoIM4tSslLDFEOcv3qkFTlsghESjMo0fWEf5iaFMSMQ== alice@ws1";
    public static final String BOB = "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAAAgQC9CE27pczuCVxfdDSlMeVp2FKWZpf28+ZmJrStT/1uXbK5Wg90Ir0JTk2B75srEEP/pyXf5TB+V7C3+INYHvhW964EcAUCPDQzMcM559FZKtOd1W8kN6ejWQPq6As9jT72n/YIFzbSuvHS3gAdDpVyHBrcN0KxkDt2adOFoxJjKQ== bob@ws2";
    /** ssh-keygen -e -f bob.pub */
    static final String BOB_SSH2 = "---- BEGIN SSH2 PUBLIC KEY ----\nComment: \"1024-bit RSA, converted by root@vm from OpenSSH\"\n"
            + BOB.substring(8, 78) + "\n" + BOB.substring(78, 148) + "\n" + BOB.substring(148, 212) + "\n---- END SSH2 PUBLIC KEY ----\n";
    /**
     * The second host uses the bracketed host:port form with port 2222, which LIST, DUMP and the
     * stored file keep as written.
     */
    public static final String KNOWN_HOSTS = "server1.example.org " + H1 + "\n[server2.example.org]:2222 " + H2 + "\n";
    /** openssl req -x509 -newkey ec ... -subj "/O=Example/CN=Test Root/emailAddress=ca@example.org" */
    static final String CA_PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIB4TCCAYegAwIBAgIUMjJy2HVZVqN0IxNxJlFTFFAMgOkwCgYIKoZIzj0EAwIw\nRTEQMA4GA1UECgwHRXhhbXBsZTESMBAGA1UEAwwJVGVzdCBSb290MR0wGwYJKoZI\n"
            + "hvcNAQkBFg5jYUBleGFtcGxlLm9yZzAgFw0yNjEyMTcwNjAyMjZaGA8yMTI2MTEy\nMzA2MDIyNlowRTEQMA4GA1UECgwHRXhhbXBsZTESMBAGA1UEAwwJVGVzdCBSb290\n"
            + "MR0wGwYJKoZIhvcNAQkBFg5jYUBleGFtcGxlLm9yZzBZMBMGByqGSM49AgEGCCqG\nSM49AwEHA0IABCrphBR9Ec+bWNvfYrs9arbhaCCDFiG2WB2JHetnd1hgGE0byKmi\n"
            + "8wUqNffm6sn+suc5n+KoLxJHMJIf80Y02dejUzBRMB0GA1UdDgQWBBSkRYk9kH6I\nvnzSKnetyWKwKDT1sTAfBgNVHSMEGDAWgBSkRYk9kH6IvnzSKnetyWKwKDT1sTAP\n"
            + "BgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIAbt1HUrEgSUUBEjA6fc\nk0hkn+iVPDPWTJUm20R8hxniAiEA9DrlhPjf6igM32Nsod+nLxJczvqmQdD+ooKE\n"
            + "zWV1ATQ=\n-----END CERTIFICATE-----\n";

    File dir;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // CDBName points at dir/cdb, so database names such as pkhost map to subfolders that the
        // tests write and read directly.
        TestSupport.writeIni(dir, "[CDB]\nCDBName=" + new File(dir, "cdb").getAbsolutePath() + "\n");
    }

    Result certedit(String... args) throws Exception {
        // Runs the Certedit main class through TestSupport.run with dir, where the relative file
        // names given as arguments are written, and returns its exit code and output.
        return TestSupport.run(dir, null, "com.evvador.dstk.tools.certedit.Certedit", args);
    }

    void write(String path, String text) throws Exception {
        File f = new File(dir, path);
        // Creates missing parent folders so nested paths such as cdb/pkusr/authorized_keys can be
        // written.
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), "UTF-8");
    }

    void seed() throws Exception {
        write("cdb/pkhost/known_hosts", KNOWN_HOSTS);
        write("cdb/pkusr/authorized_keys", ALICE + "\n" + BOB + "\n");
    }

    void assertOut(Result r, String... parts) {
        // The exit code is checked before the output, with the whole result as the failure
        // message.
        assertEquals(r.toString(), 0, r.exit);
        for (int i = 0; i < parts.length; i++)
            assertTrue(r.toString(), r.out.contains(parts[i]));
    }

    @Test
    public void importsOpenSshFilesAndOneSsh2KeySkippingDuplicates() throws Exception {
        write("known_hosts", KNOWN_HOSTS);
        write("authorized_keys", ALICE + "\n");
        write("bob.ssh2", BOB_SSH2);
        assertOut(certedit("IMPORT", "known_hosts", "openssh", "pkhost"), "Imported entries: 2");
        assertOut(certedit("I", "authorized_keys", "openssh", "DB=pkusr"), "Imported entries: 1");
        assertOut(certedit("IMPORT", "bob.ssh2", "ssh", "pkusr"), "Imported entries: 1");
        // Both hosts are already in pkhost, so nothing is added and each is listed as a skipped
        // entry; the format given as 10 is accepted.
        assertOut(certedit("IMPORT", "known_hosts", "10", "pkhost"), "Imported entries: 0",
                "- server1.example.org\n- [server2.example.org]:2222\n");
        assertOut(certedit("IMPORT", "bob.ssh2", "ssh", "pkhost"), "IMPORT FAILED");
        assertEquals(KNOWN_HOSTS, read("cdb/pkhost/known_hosts"));
        // BOB.substring(0, 213) runs up to and including the space before bob@ws2, so the SSH2
        // import keeps the key but stores a comment starting imported-ssh-entry- instead.
        assertTrue(read("cdb/pkusr/authorized_keys").startsWith(ALICE + "\n" + BOB.substring(0, 213) + "imported-ssh-entry-"));
        // Only the SSH port 22 is written without brackets.
        write("kh", "[www.example.org]:80 " + H1 + "\n[ssh.example.org]:22 " + H1 + "\n");
        // Neither host is in pkhost yet, so both count as imported.
        assertOut(certedit("IMPORT", "kh", "openssh", "pkhost"), "Imported entries: 2");
        assertEquals(KNOWN_HOSTS + "[www.example.org]:80 " + H1 + "\nssh.example.org " + H1 + "\n",
                read("cdb/pkhost/known_hosts"));
    }

    @Test
    public void bulkImportsEveryFileOfADirectory() throws Exception {
        write("keys/a.pub", ALICE + "\n");
        write("keys/b.pub", BOB + "\n" + ALICE + "\n");
        // b.pub repeats alice's key from a.pub, so that key is skipped and listed by its comment,
        // leaving two imported entries with a.pub's key first.
        assertOut(certedit("BI", "keys", "openssh", "pkusr"), "Imported entries: 2", "duplicates:\n- alice@ws1\n");
        assertEquals(ALICE + "\n" + BOB + "\n", read("cdb/pkusr/authorized_keys"));
    }

    @Test
    public void listsEntriesWithHandles() throws Exception {
        seed();
        // Each line shows a handle and the host, numbered from 1 in file order.
        assertOut(certedit("LIST", "pkhost"), "->[PKHOST]<-", " 1  |     | server1.example.org\n",
                " 2  |     | [server2.example.org]:2222\n");
    }

    @Test
    public void removesAnEntry() throws Exception {
        seed();
        // Handle 1 in pkusr is alice's line, the first in authorized_keys, so only bob's line
        // remains.
        assertOut(certedit("REMOVE", "1", "pkusr"), "REMOVE DONE");
        assertEquals(BOB + "\n", read("cdb/pkusr/authorized_keys"));
    }

    @Test
    public void exportsOneEntryToANewFile() throws Exception {
        seed();
        assertOut(certedit("EXPORT", "2", "h2.pub", "pkhost"), "EXTRACTION DONE");
        // The exported file holds just the second known_hosts line, with its brackets and port.
        assertEquals("[server2.example.org]:2222 " + H2 + "\n", read("h2.pub"));
    }

    @Test
    public void bulkExportsTheDatabase() throws Exception {
        seed();
        new File(dir, "out").mkdir();
        assertOut(certedit("BE", "out", "pkhost"), "BULK EXPORT DONE");
        // The bulk export writes the database file under its own name, known_hosts, with its
        // content unchanged.
        assertEquals(KNOWN_HOSTS, read("out/known_hosts"));
    }

    @Test
    public void dumpsAKey() throws Exception {
        seed();
        // H2.substring(8) drops the 'ssh-dss ' prefix, leaving the key text that the dump prints.
        assertOut(certedit("DUMP", "2", "pkhost"), "SUBJECT:\n[server2.example.org]:2222\n", "ALGORITHM:\nSSH-DSS\n",
                "PUBLIC KEY:\n" + H2.substring(8) + "\n");
    }

    /** Same values as ssh-keygen -l -E md5 and the SHA-1 of the key blob. */
    @Test
    public void fingerprintsSshKeys() throws Exception {
        seed();
        // Without a digest argument, a 16-byte colon-separated value is printed, and the subject
        // is shown without the brackets and port.
        assertOut(certedit("FINGERPRINT", "2", "pkhost"), "\nserver2.example.org\n24:7b:73:ad:5b:30:98:32:4d:6e:a7:58:96:59:a6:3e\n");
        // In pkusr the subject shown is the key's comment, bob@ws2, and SHA1 given before the
        // database yields a 20-byte value.
        assertOut(certedit("FINGERPRINT", "2", "SHA1", "DB=pkusr"),
                "\nbob@ws2\n7a:7f:cd:31:1d:ef:78:1c:b2:07:a2:50:c7:b4:0e:95:da:98:f2:b4\n");
    }

    /** Through the native stand-in stubs/bin/certedit; openssl x509 -fingerprint -md5 gives the same value. */
    @Test
    public void fingerprintsACertificateOfTheCaFolder() throws Exception {
        write("cdb/ca.pem", CA_PEM);
        // With no database argument, handle 1 refers to the certificates in the cdb folder itself,
        // where ca.pem is the only file.
        assertOut(certedit("FINGERPRINT", "1"),
                "\nCN=Test Root/EMAILADDRESS=ca@example.org\n5a:8d:a4:ed:b3:2e:7b:f5:11:3a:69:f3:2c:cd:b5:e2\n");
    }

    @Test
    public void errorsGiveTheirMessageAndExitCode() throws Exception {
        seed();
        Result r = certedit("REMOVE", "9", "pkhost");
        // A missing handle gives exit 0x60 along with the ERR_ILLEGALARGUMENT name.
        assertEquals(0x60, r.exit);
        assertTrue(r.out, r.out.contains("Public key not found in the database") && r.out.contains("ERR_ILLEGALARGUMENT"));
        r = certedit("LIST");
        // 252 is -4 as an 8-bit process exit status; the unknown command below gives 253, which is
        // -3 the same way.
        assertEquals(256 - 4, r.exit);
        assertTrue(r.out, r.out.contains("wrong number or arguments for command 'LIST'"));
        r = certedit("FROB", "pkhost");
        assertEquals(256 - 3, r.exit);
        assertTrue(r.out, r.out.contains("Unknown or unimplemented command 'FROB'"));
        r = certedit("FINGERPRINT", "1", "DB=ca");
        // Exit 0x1F is the low byte of the error code 0xe018001f printed with the message.
        assertEquals(0x1F, r.exit);
        assertTrue(r.out, r.out.contains("0xe018001f: certificate not found") && r.out.contains("ERR_CERT_NOT_FOUND"));
    }
}
