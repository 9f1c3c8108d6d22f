/*
 * Tests the data-manager factories built through JNDI, their attribute handling and certificate
 * path building with CRL checks, all over the keys and files of one MediationFixture. setUp fills
 * a case-insensitive directory entry and installs a JVM-wide initial context factory builder whose
 * context is a proxy that answers getAttributes with that entry. As a result, a factory that loads
 * attributes from any ldap URI gets key alias "user". certificationPathWithCrls rewrites the
 * fixture's CRL directory, first with an empty CRL and then with one that revokes the user's
 * certificate.
 */
package com.evvador.dstk.datamanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.DirObjectFactory;
import javax.naming.spi.NamingManager;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.esb.DSMediation;

/** Factories from JNDI, factory attributes, and certificate path validation with CRLs. */
public class MediationFactoryTest {

    @ClassRule
    public static MediationFixture f = new MediationFixture("");
    /** The directory entry that every ldap:// name resolves to. */
    private static BasicAttributes entry = new BasicAttributes(true);

    @BeforeClass
    public static void setUp() throws Exception {
        // The entry was made case-insensitive, so "dstkKeyAlias" is found under any
        // capitalisation; "user" is the key alias in the fixture's user.jks.
        entry.put("dstkKeyAlias", "user");
        // Every call other than getAttributes returns null from this proxy, so only attribute
        // lookups give useful answers.
        final DirContext dir = (DirContext) Proxy.newProxyInstance(DirContext.class.getClassLoader(),
                new Class[] { DirContext.class }, (proxy, method, args) -> method.getName().equals("getAttributes") ? entry
                        : null);
        // NamingManager accepts a builder only once per JVM and throws IllegalStateException on a
        // second call, so this set-up cannot be repeated in the same JVM. The builder ignores the
        // environment and always hands back the proxy context.
        NamingManager.setInitialContextFactoryBuilder(env -> e -> dir);
    }

    /** Each JNDI object factory builds its factory from attributes or a URI reference, else null. */
    @Test
    public void jndiObjectFactories() throws Exception {
        // Each row pairs a JNDI object factory with the exact class it must produce.
        Object[][] jndi = { { new DSCMSMessageFactoryJNDI(), DSCMSMessageFactory.class },
                { new DSCMSStreamFactoryJNDI(), DSCMSStreamFactory.class },
                { new DSCAdESMEssageFactoryJNDI(), DSCAdESMessageFactory.class },
                { new DSCAdESStreamFactoryJNDI(), DSCAdESStreamFactory.class },
                { new DSSMIMEFactoryJNDI(), DSSMIMEFactory.class },
                { new DSCipherMessageFactoryJNDI(), DSCipherMessageFactory.class },
                { new DSPGPMessageFactoryJNDI(), DSPGPMessageFactory.class },
                { new DSPGPStreamFactoryJNDI(), DSPGPStreamFactory.class },
                { new DSTSPMessageSignatureFactoryJNDI(), DSTSPMessageSignatureFactory.class },
                { new DSTSPStreamSignatureFactoryJNDI(), DSTSPStreamSignatureFactory.class } };
        for (Object[] j : jndi) {
            DirObjectFactory of = (DirObjectFactory) j[0];
            // The five-argument DirObjectFactory form builds the factory straight from the given
            // attributes, with no reference.
            DSDataManagerFactory fac = (DSDataManagerFactory) of.getObjectInstance(null, null, null, null, entry);
            assertSame(j[1], fac.getClass());
            assertEquals("user", fac.getAttribute("dstkKeyAlias"));
            // A Reference that carries a "URI" address makes the factory keep that URI and load
            // its attributes through JNDI, which the proxy answers with the same entry.
            Reference ref = new Reference(((Class<?>) j[1]).getName(), new StringRefAddr("URI", "ldap://localhost/cn=f"));
            fac = (DSDataManagerFactory) of.getObjectInstance(ref, null, null, null);
            assertSame(j[1], fac.getClass());
            assertEquals("ldap://localhost/cn=f", fac.getAttributesURI().toString());
            assertEquals("user", fac.getAttribute("dstkKeyAlias"));
            // Any object that is not a Reference gives null instead of an exception.
            assertNull(of.getObjectInstance("not a reference", null, null, null));
        }
    }

    /** Multi-valued attributes, defaults, and the instance attributes of getInstance(Attributes). */
    @Test
    public void factoryAttributes() throws Exception {
        DSCipherMessageFactory fac = new DSCipherMessageFactory(f.attrs());
        // A second putAttribute on the same name adds a value rather than replacing the first,
        // giving {"CN=a", "CN=b"}.
        fac.putAttribute("dstkEnvelopeRecipient", "CN=a");
        fac.putAttribute("dstkEnvelopeRecipient", "CN=b");
        assertArrayEquals(new String[] { "CN=a", "CN=b" }, fac.getAttributeValues("dstkEnvelopeRecipient"));
        // The index is zero-based, so index 1 is the second value put.
        assertEquals("CN=b", fac.getAttribute("dstkEnvelopeRecipient", 1));
        // An attribute that was never set gives null, not an empty array.
        assertNull(fac.getAttributeValues("dstkCRLPath"));
        // getProperties supplies a default for the cipher attribute even though the fixture's
        // attrs() never sets it.
        assertEquals("2.16.840.1.101.3.4.1.2", fac.getProperties().getProperty("dstkSymmetricCipherAlgorithm"));
        fac.putAttribute("dstkSymmetricCipherAlgorithm", "1.2.840.113549.3.7");
        // Once a value has been put, getAttribute returns it in place of the default.
        assertEquals("1.2.840.113549.3.7", fac.getAttribute("dstkSymmetricCipherAlgorithm"));

        BasicAttributes own = new BasicAttributes(true);
        own.put("dstkActionId", "8");
        own.put("dstkKeyAlias", "des3");
        // getInstance(Attributes) hands these attributes to the new mediation only: dstkActionId
        // "8" becomes action id 8, and alias "des3" applies to this mediation while the factory
        // keeps "user".
        DSMediation m = fac.getInstance(own);
        assertEquals(8, m.getActionId());
        assertEquals("des3", m.getAttribute("dstkKeyAlias"));
        assertEquals("user", fac.getAttribute("dstkKeyAlias"));
    }

    /** Paths to the CDB directory's or a JKS trust store's CA, checked against the CA's CRL, quietly. */
    @Test
    public void certificationPathWithCrls() throws Exception {
        Properties crl = new Properties();
        // Turns on CRL checking for both certificate stores below.
        crl.setProperty("dstkCRLEnable", "true");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so the final assertion can require that path building prints
        // nothing.
        System.setOut(new PrintStream(printed));
        try {
            // With no arguments, an empty CRL signed by the CA is written, so the user's path
            // builds while CRL checking is on.
            f.revoke();
            // The same checks run against the CDB directory and against trust.jks, the two places
            // the CA can be found.
            for (String store : new String[] { f.cdb.getPath(), f.trustJks.getPath() }) {
                DSCertStoreUtility util = new DSCertStoreUtility(new DSCertStoreParameters(store, crl));
                util.buildCertificationPath(f.userCert, new Date());
                // The stranger's self-signed certificate does not chain to the CA, so it must be
                // refused even though nothing is revoked.
                refused(util, f.strangerCert);
            }
            // Replaces the empty CRL with one that lists the user's serial number.
            f.revoke(f.userCert);
            for (String store : new String[] { f.cdb.getPath(), f.trustJks.getPath() })
                refused(new DSCertStoreUtility(new DSCertStoreParameters(store, crl)), f.userCert);
        } finally {
            // Restoring in finally keeps a failed assertion from leaving System.out redirected for
            // later tests.
            System.setOut(stdout);
        }
        // Checked after the restore, so a failure message reaches the real console.
        assertEquals("", printed.toString());
    }

    /**
     * Passes only when buildCertificationPath throws DSCertPathBuilderException.
     */
    private static void refused(DSCertStoreUtility util, java.security.cert.X509Certificate cert) throws Exception {
        try {
            util.buildCertificationPath(cert, new Date());
            // fail throws an AssertionError, which the catch below does not match, so an accepted
            // certificate fails the test.
            fail(cert.getSubjectX500Principal() + " accepted");
        } catch (DSCertPathBuilderException e) {
            // refused
        }
    }
}
