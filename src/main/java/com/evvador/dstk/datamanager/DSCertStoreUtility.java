package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreIOException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertStoreNotSupportedException;
import com.evvador.dstk.DSCertStoreParameterAlgorithmException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateNotFoundException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidCertificateSubjectException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.log.DSHandshakeLogger;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.ssh.DSSshPublicKey;
import com.evvador.dstk.ssh.OSshManager;
import com.evvador.dstk.ssh.OsshEntry;
import com.evvador.dstk.ssh.SSHPublicKeyParser;
import com.evvador.dstk.utils.concurrent.DSCDBFileLock;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.MultiCertStoreParameters;
import org.bouncycastle.jce.X509LDAPCertStoreParameters;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.ExtendedPKIXBuilderParameters;
import org.bouncycastle.x509.ExtendedPKIXParameters;

/**
* This is an utility classes which function is to retrieve certificate
* (if necessary) from a certificate store and to build certification path
* for its validation.
* <p>
* This class can only be initiated by classes which has DSCertstoreType 
* objet.
*/
public class DSCertStoreUtility
{
    /**
     * rcsid
     */
    static final String _RCSID = "$Id: DSCertStoreUtility.java,v 1.57 2007-12-17 16:19:20 user01 Exp $";

    /**
     * Internal crl cache for CRL's loaded from CDB
     */
    private static Vector crlCache = new Vector();

    /**
     * Time to indicate if the cache list must be cleared and reloaded.
     * This time is updated at each time the list is reloaded and 
     * compared with the CDB directory update time to detect
     * if the s directory was modifyed 
     */
    private static Date crlCacheTime = null;

    /**
     * CRL folder whose CRLs are currently held in the CRL cache
     */
    private static String crlCacheFolder = null;

    /**
     * Internal certficate cache for certificates loaded from CDB CA and USR dirs
     */
    private static Vector certCache = new Vector();

    /**
     * Time to indicate if the certification cache list must be cleared
     * and reloaded. This time is updated at each time the list is reloaded
     * and compared with the CDB CA and USR directory update times to detect
     * if one of those directory were modifyed
     */
    private static Date certCacheTime = null;

    /**
     * CDB folder whose certificates are currently held in the certificate cache
     */
    private static String certCacheFolder = null;

    /**
     * Time frame to resolve the CDB directory update time dithering:
     * if the update is delayed at the same millis order, the cache is 
     * not reloaded automatically
     */
    private final static long CACHE_TIME_FRAME = 1000;

    // object for tracing execution 
    private static DSTrc trc = DSLogFactory.getTrc("F_CDB", 
                                                   DSCertStoreUtility.class);

    /**
     * Upper bound handed to the CDB file lock taken while CRLs are read for a path check: 1000 *
     * 60 * 5 = 300,000 ms, or five minutes.
     */
    private final static long LOCK_TIMEOUT = 1000 * 60 * 5;

    /**
     * Source of every store setting used here: the store type that both switch statements branch
     * on, the path and password, the LDAP host and port, directly supplied certificates, and the
     * path-validation properties.
     */
    private DSCertStoreParameters certParams;
    /**
     * Optional second store that getCertificates adds to its Multi store, so selector lookups
     * search it as well; buildCertificationPath does not consult it. Null means only the
     * configured store is searched.
     */
    private CertStore additionalStore = null;

    /**
     * Default constructor with DS Certificate Store Parameter.
     */
    public DSCertStoreUtility(DSCertStoreParameters certParams)
    {
    	// No additional store is set; one can still be supplied later through setAdditionalStore.
    	this.certParams = certParams;
    }
    
    /**
     * Add additional store to search certificates
     * @param certParams
     * @param additionalStore
     */
    public DSCertStoreUtility(DSCertStoreParameters certParams, CertStore additionalStore)
    {
    	// The additional store is searched together with the configured one by every
    	// selector-based lookup.
    	this.certParams = certParams;
    	this.additionalStore = additionalStore;
    }    
    
    /**
     * This class method retrieves recipient certificate
     * @return X509Certificate
     */ 
    public Certificate getRecipientCertificate(String recipient) 
								  throws DSIOException,
								  DSNoSuchAlgorithmException,
								  DSCertificateException,
								  DSInvalidAlgorithmParameterException,
								  DSNoSuchProviderException,
								  DSCertStoreException,
                                  DSPasswordNotFoundException
    {
    	boolean[] keyUsage = {false, false, true, false, false, false, false, false, false};
        // Looks up by subject name only, with no key identifier and with validity at the current
        // time, through the three-argument getCertificate.
        return getCertificate(recipient, null, keyUsage); 
    }

    /**
     * This class method retrieves certificate with specified serial number
     * @return Certificate
     */ 
    public Certificate getSignerCertificate(String issuer, 
                                            BigInteger serialNumber) 
	    					             throws DSIOException,
               						          DSPasswordNotFoundException,
								          DSNoSuchAlgorithmException,
								          DSCertificateException,
								          DSInvalidAlgorithmParameterException,
								          DSNoSuchProviderException,
								          DSCertStoreException

    {
        // Uses the current time as the date on which the signer certificate must be valid.
        return getSignerCertificate(issuer, serialNumber, new Date());
    }

    /**
     * This class method retrieves certificate with specified serial number
     * Certificate is valid on dateValid date  
     * @return Certificate
     */ 
    public Certificate getSignerCertificate(String issuer, 
                                            BigInteger serialNumber, 
                                            Date dateValid) 
	    					             throws DSIOException,
               						          DSPasswordNotFoundException,
								          DSNoSuchAlgorithmException,
								          DSCertificateException,
								          DSInvalidAlgorithmParameterException,
								          DSNoSuchProviderException,
								          DSCertStoreException

    {
        Certificate signerCertificate = null;

        if (trc.isCallEnabled())
        {
            trc.call("getSignerCertificate", new Object[]{"serialNumber", 
                                                          serialNumber});
        }
        try
        {
            // The selector combines three constraints, so only a certificate that matches issuer,
            // serial number and validity date at once is returned.
            X509CertSelector cs = new X509CertSelector();
            try
            {
                cs.setSerialNumber(serialNumber);
                // The issuer string is parsed into an X500Principal and its DER encoding is given
                // to the selector, so matching compares encoded names rather than text. An
                // IOException from setIssuer means the encoding was rejected, and it becomes an
                // invalid-subject error naming the issuer.
                cs.setIssuer((new X500Principal(issuer)).getEncoded());
                cs.setCertificateValid(dateValid);
            }
            catch(IOException e)
            {
                throw new DSInvalidCertificateSubjectException
                          (e, -535298048, 
                           1856, 
                           DSMessages.format("DSTK0035", issuer));
            }

            // getCertificate sets the validity date on the selector again and throws a not-found
            // error when nothing matches, so the value returned here is the first match.
            signerCertificate = getCertificate(cs, dateValid);
        }
        finally
        {
            if (trc.isCallEnabled())
            {
                trc.ret("getRecipientCertificate", new Object[]{}, signerCertificate);
            }
        }

        return signerCertificate;
    }

    /**
     * This class method retrieves certificate with specified subject DN and
     * key identifier.
     * @return X509Certificate
     */   
    public Certificate getCertificate(String subjectDN, 
                                      byte[]authorityKeyIndentifier) 
	    					             throws DSNoSuchAlgorithmException,
								          DSCertificateException,
								          DSInvalidAlgorithmParameterException,
								          DSNoSuchProviderException,
								          DSCertStoreException, 
                                          DSIOException,
                                          DSPasswordNotFoundException
    {
        // Passes no key-usage flags; the lookup then depends only on the subject and, when given,
        // the identifier.
        return getCertificate(subjectDN, authorityKeyIndentifier, null);
    }

    /**
     * This class method retrieves certificate with specified subject DN and,
     * if given, subject key identifier. The key usage is not used for the search.
     * @return X509Certificate
     */ 
    public Certificate getCertificate(String subjectDN, 
                                      byte[] subjectKeyIndentifier,
                                      boolean[] keyUsage) throws 
                                                        DSNoSuchAlgorithmException,
								          DSCertificateException,
								          DSInvalidAlgorithmParameterException,
								          DSNoSuchProviderException,
								          DSCertStoreException, 
                                          DSIOException,
                                          DSPasswordNotFoundException
    {
        if (trc.isCallEnabled())
        {
            trc.call("getCertificate", new Object[]{"subject", 
                                                    subjectDN,
                                                    "authorityKeyIndentifier",
                                                    subjectKeyIndentifier});
        }
        Certificate certificate = null;
        try
        {
            X509CertSelector cs = new X509CertSelector();
            try
            {           
                // The subject DN is matched in its DER-encoded form; a malformed encoding reported
                // as IOException is rethrown as an invalid-subject error carrying the DN.
                cs.setSubject((new X500Principal(subjectDN)).getEncoded());
            }
            catch(IOException e)
            {
                throw new DSInvalidCertificateSubjectException
                          (e, -535298048, 
                           1856, 
                           DSMessages.format("DSTK0035", subjectDN));
            }
            //set subject key identifier if required
            if (subjectKeyIndentifier != null)
            {
                // Without an identifier, every certificate of that subject is a candidate and the
                // first one found is returned.
                cs.setSubjectKeyIdentifier(subjectKeyIndentifier);
            }

            // Only certificates valid at the moment of the call qualify.
            certificate = getCertificate(cs, new Date());
        }
        finally
        {
            if (trc.isCallEnabled())
            {
                trc.ret("getCertificate", certificate);
            }
        }

        return certificate;
    }

    /**
     * This class method retrieves certificate with specified X509Certificate Selector 
     * @return X509Certificate
     */ 
    public Certificate getCertificate(X509CertSelector certSelector, Date validDate) 
   						   throws DSNoSuchAlgorithmException,
							DSCertificateException,
							DSInvalidAlgorithmParameterException,
							DSNoSuchProviderException,
							DSCertStoreException,
                            DSIOException,
                            DSPasswordNotFoundException
    {
    	if (trc.isCallEnabled())
    	{
    		trc.call("getCertificate", new Object[]{"certSelector", certSelector,
                                                    "validDate", validDate});
    	}
    	Certificate certificate = null;
    	try
    	{
    		if (validDate != null)
    		{
    			// This changes the caller's selector, so a selector reused after this call keeps
    			// the new validity constraint. A null date leaves whatever constraint the selector
    			// already had.
    			certSelector.setCertificateValid(validDate);
    		}
    		Collection result = null;        
    		// getCertificates returns every match from the configured store plus any additional
    		// store.
    		result = getCertificates(certSelector);
   		
    		// An empty result is reported as certificate-not-found rather than as a null return.
    		if (result.isEmpty())
    		{
    			throw new DSCertificateNotFoundException(null, 
    					-535298048, 
                        92,
    					DSMessages.format("DSTK0034", "")); 
			}
    	
    		Iterator it = result.iterator();
    		// When several certificates match, the first one the collection's iterator yields is
    		// chosen; no further ranking by date or key is done.
    		certificate = (Certificate)it.next();
    	}
    	finally
    	{
    		if (trc.isCallEnabled())
    		{
    			trc.ret("getCertificate", certificate);
    		}
    	}

    	return certificate;
    }

    /**
     * This class method retrieves recipient certificate from specified recipient url
     * @return X509Certificate
     */ 
    public Certificate getRecipientCertificate(URL recipient) 
                                                   throws DSIOException,
														  DSCertificateException
    {
        if (trc.isCallEnabled())
        {
            trc.call("getRecipientCertificate", new Object[]{"recipient", 
                                                             recipient});
        }
        InputStream is = null;
        X509Certificate cert = null;
        
        try
        {
            is = recipient.openStream();
            // The default X.509 certificate factory reads one certificate from the start of the
            // content the URL serves.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate)cf.generateCertificate(is);  
        }
        catch(IOException e)
        {
            // Failures in both opening the URL and reading from it end up here; the message
            // carries the URL in external form.
            throw new DSIOException(e, -535298048, 
                                    1680, 
                                    DSMessages.format("DSTK0029", recipient.toExternalForm()));
        }
        catch(CertificateException e)
        {
            throw new DSCertificateException(e, -535298048,
                                             1536);
        }
        finally
        {
            // Closing runs whether parsing succeeded or not. A failed close is only traced, so it
            // never hides the result or the original exception.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException e)
                {
                    if(trc.isErrorEnabled())
                    {
                        trc.error("Unable to close recipient certificate input stream", e);
                    }
                }
            }
            // On failure cert is still null, so the debug and return traces show null.
            if (trc.isDebugEnabled())
            {
                trc.debug(cert);
            }
            if (trc.isCallEnabled())
            {
                trc.ret("getRecipientCertificate", cert);
            }
        }
    
        return cert;      
    }

    /**
     * This class method check if specified X509Certificate has valid certification 
     * path in local certification store.
     */ 
    public void buildCertificationPath(X509Certificate certif, Date date) 
                                    throws DSPasswordNotFoundException,
								   DSNoSuchProviderException,
								   DSCertStoreException,
								   DSCertStoreNotFoundException,
								   DSCertPathBuilderException
    { 
        if (trc.isCallEnabled())
        {
            trc.call("buildCertificationPath", new Object[]{"certif", 
                                                             certif,
                                                             "date",
                                                             date});
        }
    
    	try
        {
            // A null certificate is rejected here before the chain overload is reached; that
            // overload would otherwise receive a one-element array holding null.
            if (certif == null)
            {
                throw new DSIllegalArgumentException
                          (new IllegalArgumentException
                              (DSMessages.format("DSTK0114", "certif")),
                           -535298048,
                           1632);
            }
            
    		// The single certificate becomes a one-element chain, which makes it the path target.
    		buildCertificationPath(new X509Certificate[] {certif}, date);
        }
    	finally
    	{
    		if (trc.isCallEnabled())
    		{
    			trc.ret("buildCertificationPath");
    		}
    	}
    }

    /**
     * This class method check if specified X509Certificate chain has valid certification 
     * path in local certification store.
     */ 
    public void buildCertificationPath(X509Certificate[] chain, Date date) 
                                    throws DSPasswordNotFoundException,
								   DSNoSuchProviderException,
								   DSCertStoreException,
								   DSCertStoreNotFoundException,
								   DSCertPathBuilderException
    { 
        // No extra path checkers or validators are used.
        buildCertificationPath(chain, date, null, null);
    }

    public void buildCertificationPath(X509Certificate[] chain, Date date, 
                                       PKIXCertPathChecker[] certificatePathChecker,
                                       DSX509CertificateValidator[] x509CertificateValidators) 
                                    throws DSPasswordNotFoundException,
								   DSNoSuchProviderException,
								   DSCertStoreException,
								   DSCertStoreNotFoundException,
								   DSCertPathBuilderException
    {
        // Without a logger or host name, nothing is reported in the final logging step.
        buildCertificationPath(chain, date, certificatePathChecker, 
                               x509CertificateValidators, null, null);
    }

    public void buildCertificationPath(X509Certificate[] chain, Date date, 
                                       PKIXCertPathChecker[] certificatePathChecker,
                                       DSX509CertificateValidator[] x509CertificateValidators,
                                       DSHandshakeLogger logger, String hostName) 
                                    throws DSPasswordNotFoundException,
								   DSNoSuchProviderException,
								   DSCertStoreException,
								   DSCertStoreNotFoundException,
								   DSCertPathBuilderException
    { 
        if (trc.isCallEnabled())
        {
            trc.call("buildCertificationPath", new Object[]{"chain", 
                                                             chain,
                                                             "date",
                                                             date});
        }

        // These three values record the outcome. Failure branches overwrite some or all of them
        // before throwing, and the finally block hands whatever they hold to the handshake logger,
        // so a normal return reports facility 0, reason 0 and the success text.
        int logFacility = 0;
        int logReasonCode = 0;
        String logMessage = "Certificate chain successfully validated.";

        try
        {
            //DS: make sure provider is installed
            DSJCEProvider.init();

            // An empty chain has no target certificate, so it is rejected with the same reason
            // used for a null argument.
            if (chain == null || chain.length == 0)
            {
                logFacility = -535298048;
                logReasonCode = 1632;
                logMessage = DSMessages.format("DSTK0114", "chain");

                throw new DSIllegalArgumentException
                          (new IllegalArgumentException(logMessage),
                           -535298048,
                           1632);
            }

            // The validation properties drive the CRL settings. dstkCRLEnable turns revocation
            // checking on only when its value is true in any letter case, and dstkCRLPath
            // overrides the configured CRL folder.
            Properties prop = certParams.getCertPathValidationParameters();

            boolean checkCRL = prop.getProperty("dstkCRLEnable", "false").equalsIgnoreCase("true");

            // The store path is read according to the store type in the switch below.
            String store = certParams.getstorePath();
    
            Collection certsAndCrls = new ArrayList();

            int certStoreType = certParams.getstoreType();
            switch(certStoreType)
            {
            // Both types read a local path here, even though getCertificates treats type 1 as an
            // LDAP directory. A missing path yields no store certificates, a directory is read
            // through the CDB certificate cache, and a plain file is loaded as a JKS keystore.
            case 0:
            case 1:
            {
                // If a folder which does not exist is specified, bail out
                // quitely; the local store will not be used in that case.
                File stFile = new File(store);
                if (stFile.exists())
                {
                    // DS: if a directory is provided, read the content as ASN1 
                    // blobs
                    if (stFile.isDirectory())
                    {
                        certsAndCrls = getCertsFromCDB(store);
                    }
                    else
                    {
                        // Only trusted-certificate entries are collected from the keystore; key
                        // entries and their chains are ignored.
                        KeyStore ks = KeyStore.getInstance("JKS");
            
                        FileInputStream storeInStream = null;
                        try
                        {
                            // The store password must be non-null here, because it is converted to
                            // a char array before loading.
                            String storePass = certParams.getstorePassword();
                            storeInStream = new FileInputStream(store);       			
                            ks.load(storeInStream, storePass.toCharArray());
                        }
                        catch (FileNotFoundException e)
                        {
                            // FileNotFoundException is caught before the general IOException, so a
                            // vanished keystore is reported as store-not-found with its path.
                            // Other read failures, such as a wrong password, become store I/O
                            // errors.
                            throw new DSCertStoreNotFoundException(e, 
                                                                   -535298048, 
                                                                   0,
                                                                   store);
    	               }
                        catch(IOException e)
                        {
                            throw new DSCertStoreIOException(e, 
                                                             -535298048, 
                                                             1680);
                        }
                        finally
                        {
                            if (storeInStream != null)
                            {
                                try
                                {
                                    storeInStream.close();
                                }
                                catch(IOException e)
                                {
                                    if(trc.isErrorEnabled())
                                    {
                                        trc.error("Unable to close cert store file input stream", e);
                                    }
                                }
                            }
                        }
               
                        // Aliases are walked after the stream is closed, since loading has already
                        // read the entries into the KeyStore object.
                        Enumeration e = ks.aliases();
                        while (e.hasMoreElements())
                        {
                            String alias = (String)e.nextElement();
                            if (ks.isCertificateEntry(alias))
                            {
                                X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
                                certsAndCrls.add(cert);
                            }
                        }
                    }
                }
                else
                {
                    // With no store file the list stays empty. Unless some other source adds a
                    // self-issued certificate before the anchor loop, the trust-anchor check below
                    // then fails.
                    certsAndCrls = new ArrayList();
                }

                break;
            }
            // Type 3 always reads a CDB directory through the shared certificate cache, with no
            // existence check on the path.
            case 3:
            {
                //read from file system
                certsAndCrls = getCertsFromCDB(store);

                break;
            }
            //DS: use the certificates supplied with the parameters
            case 5:
            {
                // The supplied certificates are copied into a new modifiable list because chain
                // certificates are appended to it later; a list from Arrays.asList alone would
                // reject those additions.
                X509Certificate[] certificates = certParams.getCertificates();
                certsAndCrls = new ArrayList(Arrays.asList(certificates));
                //CRL check is disabled for this store type
                checkCRL = false;

                break;
            }
            // Any other store type is refused before a path is attempted, and the log fields are
            // set so the logger sees the same reason.
            default:
            {
                logFacility = -535298048;
                logReasonCode = 1845;
                logMessage = DSMessages.format("DSTK0033", 
                                               new Integer(certStoreType)); 
                throw new DSCertStoreException(null, 
                                               -535298048, 
                                               1845,
                                               logMessage); 
            }
            }

            //add all self-signed certificates as trust anchors
            Set trustAnchors = new HashSet();
            CertStore certStore = null;
            X509CertSelector targetConstraints = null;

            // Only certificates whose subject DN equals their issuer DN become trust anchors, and
            // no signature check is made on them here. Chain certificates are appended only after
            // this loop, so a self-issued certificate inside the chain is not made a trust anchor.
            for (Iterator item = certsAndCrls.iterator(); item.hasNext(); )
            {
                Object element = item.next();
    	        if (element instanceof X509Certificate)
                {
    	        	X509Certificate cert = (X509Certificate)element;

                    if (cert.getSubjectDN().equals(cert.getIssuerDN()))
                    {
    			          trustAnchors.add(new TrustAnchor(cert, null));
                    }
    	        }
	        }

            // CRLs are read only when revocation checking is on. Reading is done while holding the
            // CDB file lock, waiting at most LOCK_TIMEOUT for it, and the lock is released in
            // finally even if loading throws.
            if (checkCRL)
            {
                DSCDBFileLock lock = new DSCDBFileLock(true);

                try
                {
                    lock.lock(LOCK_TIMEOUT);

                    // The folder comes from dstkCRLPath when it is set and otherwise from the
                    // global configuration's CRL path; the result is a copy of the cached CRL list
                    // for that folder.
                    String crlFolder = prop.getProperty("dstkCRLPath", 
                                                        DSConfig.getInstance().getCRLPath());
                    Collection crls = getCRLsFromFolder(crlFolder);
                            
                    certsAndCrls.addAll(crls);
                }
                finally
                {
                    lock.release();
                }
            }
            
            // Appending the chain lets the builder find the target and any intermediates supplied
            // with it, even if the store lacks them.
            for (int i=0; i<chain.length; i++)
            {
                certsAndCrls.add(chain[i]);
            }

            // The Collection store wraps the mixed list of certificates and CRLs and is created
            // through the provider named BC.
            CollectionCertStoreParameters params = 
    			new CollectionCertStoreParameters(certsAndCrls);
                                               
            certStore = CertStore.getInstance("Collection", params, "BC");
    
    		// the first certificate of the chain is the target of the path
    		X509Certificate certif = chain[0];
    		// The target is pinned with setCertificate, so only a path ending at exactly chain[0]
    		// is accepted, and that target must itself be valid on the given date.
    		targetConstraints = new X509CertSelector();
    		targetConstraints.setCertificate(certif);
    		targetConstraints.setCertificateValid(date);
    
            // This check runs after the store is assembled but before any building. It turns the
            // empty-anchor case into a path-builder error with the same reason code used for build
            // failures.
            if (trustAnchors.isEmpty())
            {
                logFacility = -535298048;
                logReasonCode = 337;
                logMessage = "Unable to authenticate certificate chain: no trusted certificates found.";

                if(trc.isInfoEnabled())
                {
                    trc.info(logMessage);
                }

                throw new DSCertPathBuilderException
                          (new CertPathBuilderException(logMessage),
                           -535298048,
                           337);
            }

            // Standard PKIX builder parameters are converted into Bouncy Castle's extended form,
            // which takes the CertStore through addCertStore. The date makes every certificate in
            // the path be judged at that moment instead of now.
            ExtendedPKIXParameters builderParams = 
                ExtendedPKIXBuilderParameters.getInstance
                          (new PKIXBuilderParameters(trustAnchors,
                                                     targetConstraints));
            builderParams.setDate(date);
            builderParams.addCertStore(certStore);
            // Revocation checking follows checkCRL. With it off, the loaded CRLs are not
            // consulted; with it on, the CRLs added to the collection are available to the builder
            // from the same store.
            builderParams.setRevocationEnabled(checkCRL);
            
            // Extra checkers are added in array order and run during path validation alongside the
            // standard checks.
            if (certificatePathChecker != null && certificatePathChecker.length > 0)
            {
                for (int i=0; i<certificatePathChecker.length; i++)
                {
                    builderParams.addCertPathChecker(certificatePathChecker[i]);
                }
            }
    
    		PKIXCertPathBuilderResult result = null;
            try
            {
                CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");
                // The builder must produce a path from one of the self-issued trust anchors to
                // chain[0].
                result = (PKIXCertPathBuilderResult) builder.build(builderParams);
            }
            catch (CertPathBuilderException cpbe)
            {
            	// An unsupported critical extension reported by the validator is traced as a
            	// warning with the subject DN, but it is still handled as a build failure like any
            	// other.
            	Throwable cause = cpbe.getCause(); 
                 if (cause instanceof CertPathValidatorException 
                    && cause.getMessage().equalsIgnoreCase("Certificate has unsupported critical extension")) 
            	{
            		if(trc.isWarnEnabled())
					{
            			trc.warn("Unable to verify certificate with :\nSubject DN: "  + certif.getSubjectDN() +
                                      "\nbecause " + cause.getMessage());
            		}
            	}
            	
            	if(trc.isInfoEnabled())
                {
                    trc.info(cpbe.getLocalizedMessage());
                }

                if (trc.isDebugEnabled())
                {
                    trc.debug("build failed: " + cpbe);
                    if (cause != null)
                    {
                        trc.debug("caused by: " + cause.getMessage());
                    }
                }
                logFacility = -535298048;
                logReasonCode = 337;
                logMessage = cpbe.getLocalizedMessage();

                // The thrown message describes the target certificate, while the log fields carry
                // the builder's own message.
                throw new DSCertPathBuilderException(cpbe, 
                                                     -535298048,
                                                     337,
                                                     "Unable to authenticate certificate with\n"                                                    + "  Subject DN: " + certif.getSubjectDN() +
                                                     "  Issuer: " + certif.getIssuerDN() +
                                                     "  Signature Algorithm: " + certif.getSigAlgName() +
                                                     "  Valid from: " + certif.getNotBefore() +
                                                     "  Valid until: " + certif.getNotAfter());
            }
    
            // A PKIX path lists the target first and excludes the trust anchor, so index 0 is the
            // end-entity certificate.
            CertPath cp = result.getCertPath();

            if (x509CertificateValidators != null && x509CertificateValidators.length > 0)
            {
                X509Certificate endEntityCertificate = (X509Certificate)cp.getCertificates().get(0);

                // Validators run in array order on that certificate alone. The first one to fail
                // stops the loop, and its facility, reason and message go both to the log fields
                // and to the thrown exception.
                for (int i = 0; i < x509CertificateValidators.length; i++)
                {
                    try
                    {
                        x509CertificateValidators[i].validate(endEntityCertificate);
                    }
                    catch (DSX509CertificateValidatorException e)
                    {
                        logFacility = e.getFacilityCode();
                        logReasonCode = e.getReasonCode();
                        logMessage = e.getMessage();

                        if(trc.isInfoEnabled())
                        {
                            trc.info(e.getLocalizedMessage());
                        }

                        if (trc.isDebugEnabled())
                        {
                            trc.debug("Unable to validate certificate with\n"                
                                      + "  Subject DN: " + endEntityCertificate.getSubjectDN() + 
                                      "  Issuer: " + endEntityCertificate.getIssuerDN() +
                                      "  Signature Algorithm: " + endEntityCertificate.getSigAlgName() +
                                      "  Valid from: " + endEntityCertificate.getNotBefore() +
                                      "  Valid until: " + endEntityCertificate.getNotAfter() +
                                      "\nCause: " + e.getMessage());
                        }

                        throw new DSCertPathBuilderException(new CertPathBuilderException(e), 
                                                             e.getFacilityCode(),
                                                             e.getReasonCode(),
                                                             e.getMessage());
                    }
                }
            }

            // At debug level, every certificate of the path is dumped, numbered from 1 with the
            // target first.
            if (trc.isDebugEnabled())
            {
                Iterator stringIterator = cp.getCertificates().iterator();
                trc.debug("Cert "+ cp.getType()+ " Path: length = "
    	               + cp.getCertificates().size());
                int i=1;
                while (stringIterator.hasNext())
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("=========================================================" +
    			         "Certificate "+ i +" start.");
    	            sb.append("\n");
    	            Certificate stringCert = (Certificate)stringIterator.next();
    	            sb.append(stringCert.toString());
    	            sb.append("\n" +
    			        	"=========================================================" +
    			        	"Certificate "+ i+ " end.");
    	            sb.append("\n\n\n");
                    i++;
	                trc.debug(sb.toString());
                }
            }
            if (trc.isDebugEnabled())
            {
                trc.debug("PKIX certification path built for certificate with Subject DN: " 
                          + certif.getSubjectDN());
            }
        }
        catch (KeyStoreException e)
        {
            // Checked exceptions from keystore loading, factory and provider lookups, and
            // parameter construction are mapped to the toolkit's own exception types here; the log
            // fields get a reason and a message for the logger.
            logReasonCode = 1696;
            logMessage = e.getMessage();

            throw new DSCertStoreException(e, 
                                           -535298048, 
                                           1696);
        }
        catch (NoSuchAlgorithmException e)
        {
            logReasonCode = 11;
            logMessage = e.getMessage();

            throw new DSCertStoreParameterAlgorithmException
                      (e, 
                       -535298048, 
                       11);
        }
        catch (CertificateException e)
        {
            logReasonCode = 1696;
            logMessage = e.getMessage();

            throw new DSCertStoreException(e, 
                                           -535298048, 
                                           1696);
        }
        catch (NoSuchProviderException e)
        {
            logReasonCode = 1744; 
            logMessage = e.getMessage();

            throw new DSNoSuchProviderException(e, 
                                                -535298048, 
                                                1744);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            logReasonCode = 11;
            logMessage = e.getMessage();

            throw new DSCertStoreParameterAlgorithmException
                          (e, 
                           -535298048, 
                           11);
        }
        finally
        {
            // The logger is told the outcome on every exit that reaches this block, success or
            // failure, together with the host name and the original chain.
            if (logger != null)
            {
                logger.log(hostName, chain, 
                           logFacility, logReasonCode, logMessage);
            }
            if (trc.isCallEnabled())
            {
                trc.ret("buildCertificationPath");
            }
        }
    }

    /**
     * Returns the key text of the imported entry. The call fails with DSIOException when the file
     * has no key line, has an unknown format or holds more than one OpenSSH key, or when the CDB
     * root is a plain file.
     */
    public static String addUserPublicKey(File srcFile, String owner) 
                                                 throws DSIOException
    {
        if (trc.isCallEnabled())
        {
            trc.call("addUserPublicKey", new Object[]{"label", owner});
        }

        OsshEntry entry = null;

        BufferedReader reader = null;

        try
        {    
            // The CDB folder tree is checked and created before the key file is read.
            initCDB();

            reader = new BufferedReader(new FileReader(srcFile));
       
            DSSshPublicKey publicKey = null;

            // skip comment lines
            String line = reader.readLine();
            // Lines starting with # are skipped. The first other line decides the key format, and
            // reaching the end of the file first means there is no key.
            while (line != null && line.startsWith("#"))
            {
                line = reader.readLine();
            }

            if (line == null)
            {
                throw new IOException(DSMessages.getString("DSTK0251"));
            }

            // A leading ssh-dss or ssh-rsa marks a one-line OpenSSH key; the whole file is then
            // parsed again by OSshManager rather than from this line.
            if (line.startsWith("ssh-dss") || line.startsWith("ssh-rsa"))
            {
                OSshManager keyManager = 
                    new OSshManager(srcFile.getAbsolutePath());

                Iterator keys = keyManager.getEntries().iterator();
                // The file must hold exactly one entry. After an entry is taken, another one still
                // waiting makes the import fail, so a file with two keys is rejected rather than
                // partly imported.
                if (keys.hasNext())
                {
                    while (keys.hasNext())
                    {
                        Map.Entry mapEntry = (Map.Entry)keys.next();
                        if (keys.hasNext())
                        {
                            throw new IOException(DSMessages.getString("DSTK0252"));
                        }
                        else
                        {
                            entry = (OsshEntry)mapEntry.getValue();
                            // The entry's host list is replaced by the owner label, which is later
                            // passed as the host field when the key is added.
                            entry.setHosts(new String[] {owner});
                            publicKey = new DSSshPublicKey(entry.getKey());
                        }
                    }                 
                }
                else
                {
                    throw new IOException(DSMessages.getString("DSTK0251"));
                }
            }
            else if (line.startsWith("---- BEGIN SSH2 PUBLIC KEY ----"))
            {
                // An SSH2 block is parsed from the whole file and turned into an OpenSSH-style
                // entry labelled with the owner.
                publicKey = SSHPublicKeyParser.getPublicKey(srcFile);
                entry = new OsshEntry(owner,
                                      publicKey.getAlgorithm(),
                                      publicKey.getOpenSSHKey(),
                                      false);
            }
            else
            {
                throw new IOException(DSMessages.getString("DSTK0253"));
            }

            OSshManager manager = null;
            String outputFile = null;

            // Keys are stored in the configured authorized-keys file, addressed by its canonical
            // path.
            outputFile = DSConfig.getInstance().getSSHAuthorizedKeysFile().getCanonicalPath();

            manager = new OSshManager(outputFile);
            // A key already present is not added again, so repeated imports of one key leave the
            // file unchanged.
            if (!manager.containsKey(publicKey, false))
            {
                manager.addKey(entry.getHostsAsString(),
                               entry.getAlgorithm(),
                               entry.getKey(),
                               false);
                // Changes reach the file only through save, after the new key has been added.
                manager.save();
                if (trc.isInfoEnabled())
                {
                    trc.info("Public key added in PKUSR section:\n" + entry);
                }
            }
            else
            {
                if (trc.isInfoEnabled())
                {
                    trc.info("Public key olready present in PKUSR section, skipped.");
                }
            }
        }
        catch(IOException e)
        {
            if (trc.isErrorEnabled())
            {
                trc.error("Error importing SSH public key", e);
            }

            // IOExceptions that are already DSIOException pass through unchanged. Any other I/O
            // failure, including the format errors raised above, is wrapped with the I/O reason
            // code.
            if (e instanceof DSIOException)
            {
                throw (DSIOException)e;
            }

            throw new DSIOException(e, -535298048, 
                                    1680);
        }
        catch(DSCertStoreNotSupportedException e)
        {
            if (trc.isErrorEnabled())
            {
                trc.error("Error importing SSH public key", e);
            }

            // The unsupported-CDB error is rewrapped as DSIOException keeping its facility and
            // reason codes, so callers see one exception type.
            throw new DSIOException(e, e.getFacilityCode(), e.getReasonCode());
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    // A failure to close the reader is thrown as DSIOException from here.
                    throw new DSIOException(e, -535298048, 
                                            1680);
                }
            }

            if (trc.isCallEnabled())
            {
                trc.ret("addUserPublicKey", 
                        entry != null ? entry.getKey() : null);
            }
        }

        // entry is set on every path that reaches this return: the single OpenSSH entry or the
        // SSH2 entry built above.
        return entry.getKey();
    }

    /**
     * Makes sure the CDB root named by the CDBName property and its six fixed subfolders exist,
     * creating missing ones.
     */
    private static void initCDB() throws DSCertStoreNotSupportedException
    {
        DSConfig config = DSConfig.getInstance();

        String cdbName = config.getProperty("CDB", "CDBName");
        ArrayList files = new ArrayList();

        File cdb = new File(cdbName);
        files.add(cdb);
        files.add(new File(cdb, "crl"));
        files.add(new File(cdb, "cfg"));
        files.add(new File(cdb, "usr"));
        files.add(new File(cdb, "rev"));
        files.add(new File(cdb, "pkhost"));
        files.add(new File(cdb, "pkusr"));

        // A CDB that is a plain file instead of a directory is not supported
        if (cdb.isFile())
        {
            // The plain-file check happens before any folder is created, so no subfolders are made
            // beside a file. The message reports the configured CDB type.
            throw new DSCertStoreNotSupportedException
                          (-535298048,
                           1859,
                           DSMessages.format("DSTK0038",
                                             config.getProperty("CDB", "Type")));
        }

        for (Iterator iterator = files.iterator(); iterator.hasNext(); /* no op */)
        {
            File dir = (File)iterator.next();
            if (!dir.exists())
            {
                // mkdirs also creates missing parents. Its result is not checked, so a folder that
                // cannot be created only shows up later, when it is used.
                dir.mkdirs();
            }
        }
    }

    /**
     * Wraps the key in DSSshPublicKey and returns its OpenSSH text form.
     */
    public static String convertToOpenSSHKey(PublicKey key) throws IOException
    {
        DSSshPublicKey pk = new DSSshPublicKey(key);
        return pk.getOpenSSHKey();
    }

    /**
     * This class method retrieves certificate with specified X509Certificate Selector 
     * @return Collection of X509Certificate compatible
     */ 
    private Collection getCertificates(X509CertSelector cs) 
						throws DSIOException,
                               DSNoSuchAlgorithmException,
							   DSCertificateException,
							   DSInvalidAlgorithmParameterException,
							   DSNoSuchProviderException,
							   DSCertStoreException,
                               DSPasswordNotFoundException
    {
        // Opens the store named by the parameters according to its type and wraps it, with any
        // additional store, in a Bouncy Castle Multi store. It returns every certificate there
        // that the selector matches; an empty collection means no match.
        if (trc.isCallEnabled())
        {
            trc.call("getCertificates", new Object[]{"CertSelector", cs});
        }
        Collection results = null;
        try
        {
            CertStore certStore = null;
            String store = certParams.getstorePath();
            String storePass = certParams.getstorePassword();
            Collection v = null;

            //DS: make sure provider is installed
            DSJCEProvider.init();

            int certStoreType = certParams.getstoreType();
            CollectionCertStoreParameters params;
    
            switch(certStoreType)
            {
    		case 0:
    		{
    			// For type 0 the path is a JKS keystore opened with the store password. Only
    			// trusted-certificate entries are copied into a list that backs a Collection
    			// store.
    			FileInputStream storeInStream = null;
    			try
                {
                    storeInStream = new FileInputStream(store);
    	            KeyStore ks = KeyStore.getInstance("JKS");
    		        ks.load(storeInStream, storePass.toCharArray());
                    v = new ArrayList();
    		        Enumeration e = ks.aliases();
   		    
                    while (e.hasMoreElements())
                    {
                        String alias = (String)e.nextElement();
                        if (ks.isCertificateEntry(alias))
                        {
                            X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
                            v.add(cert);
                        }	
    		        }
                }
    			catch (KeyStoreException e1)
                {
                    throw new DSCertStoreException(e1, -535298048, 
                                                   1696);
                }
                catch (CertificateException e)
                {
                    throw new DSCertificateException(e, -535298048,
                                                     1536);
                }
                catch (FileNotFoundException e)
                {
                    // A missing keystore file is reported as store-not-found before the broader
                    // IOException handler sees it.
                    throw new DSCertStoreNotFoundException(e, 
                                                           -535298048, 
                                                           certStoreType,
                                                           store);
    		    }
                catch(IOException e)
                {
                    throw new DSCertStoreIOException(e, -535298048, 
                                                     1680);
                }
                finally
                {
                    if (storeInStream != null)
                    {
                        try
                        {
                            storeInStream.close();
                        }
                        catch(IOException e)
                        {
                            if(trc.isErrorEnabled())
                            {
                                trc.error("Unable to close cert store file input stream", e);
                            }
                        }
    		        }
    	        }
    
                params = new CollectionCertStoreParameters(v);
                try
                {
                    certStore = CertStore.getInstance("Collection", params, "BC");
                }
                catch(NoSuchProviderException e)
                {
                    throw new DSNoSuchProviderException(e, -535298048, 
                                                        1744);
                }
	            break;
	        }
    		case 1:
    		{
    			// For type 1, the host and port become LDAP parameters converted to the Bouncy
    			// Castle LDAP form, so certificates are searched in the directory when the
    			// selector is applied.
    			LDAPCertStoreParameters lcsp = new LDAPCertStoreParameters(certParams.getLDAPHost(), certParams.getLDAPPort());
                certStore = CertStore.getInstance("LDAP", X509LDAPCertStoreParameters.getInstance(lcsp), "BC");
                break;
    		}
    
    		case 3:
    		{
    			// For type 3 the certificates come from the shared CDB cache, which is reloaded
    			// first when the folder has changed.
    			v = getCertsFromCDB(store);
    	
                params = new CollectionCertStoreParameters(v);
                try
                {
                    certStore = CertStore.getInstance("Collection", params, "BC");
                }
                catch(NoSuchProviderException e)
                {
                    throw new DSNoSuchProviderException(e, -535298048, 
                                                        1744);
                }
    			break;
            }
    		//DS: use the certificates supplied with the parameters
    		case 5:
    		{
    			// For type 5 the supplied array backs the store directly. A provider failure here,
    			// as for type 1, is not caught locally and reaches the outer handler with that
    			// handler's reason code.
    			params = new CollectionCertStoreParameters(Arrays.asList(certParams.getCertificates()));
    			certStore = CertStore.getInstance("Collection", params, "BC");
    			break;
    		}
    		default:
            {
                // Unknown store types fail before any search.
                throw new DSCertStoreException(null, -535298048, 
                                               1845,
                                               DSMessages.format("DSTK0033", 
                                                                 new Integer(certStoreType))); 
    		}
    	}
    
        try
        {
            //build multiple cert stores
            ArrayList storeList = new ArrayList();
            // The configured store comes first in the Multi store, and the additional store is
            // added only when one is set, so matches from both are combined in one collection.
            storeList.add(certStore);
            if (getAdditionalStore() != null)
            {
            	storeList.add(getAdditionalStore());
            }
		    MultiCertStoreParameters mcsParams = new MultiCertStoreParameters(storeList);
            CertStore mcs = CertStore.getInstance("Multi", mcsParams, "BC");
            results = mcs.getCertificates(cs);
        }
    	catch (CertStoreException e)
        {
            throw new DSCertStoreException(e, -535298048, 
                                           1568);
        }
    }
    catch (NoSuchAlgorithmException e)
    {
        // Algorithm and parameter failures from creating the stores are mapped to toolkit
        // exceptions; failures during the search itself were mapped above.
        throw new DSNoSuchAlgorithmException(e, -535298048, 
                                             11);
    }
    catch (NoSuchProviderException e)
    {
        throw new DSNoSuchProviderException(e, -535298048, 
                                            1728);
    }
    catch (InvalidAlgorithmParameterException e)
    {
        throw new DSCertStoreParameterAlgorithmException(e, -535298048, 
                                                         11);
    }
    finally
    {
        if (trc.isCallEnabled())
        {
            trc.ret("getCertificates");
        }
    }

        return results;
    }
    

    /**
     * Retrieves all the CRLs from the given folder, reloading the internal
     * cache only if the folder was modified.
     */
    private Collection getCRLsFromFolder(String folderName)
    {
        // Every plain file directly inside the folder is parsed as one X.509 CRL. The result
        // reflects the shared cache, reloaded first when the folder differs from the cached one or
        // has changed.
        if (trc.isCallEnabled())
        {
            trc.call("getCRLsFromFolder", new Object[]{"folderName", folderName });
        }

        // The returned list is new and filled from the cache while its lock is held, so callers
        // can append to it without changing the cache.
        ArrayList crls = new ArrayList();
    
        try
        {
            File f = new File(folderName);

            // crlCache and crlCacheTime are static, so every instance and every folder name share
            // one cache. It is also reloaded when folderName differs from the folder it was last
            // loaded from.
            synchronized(crlCache)
            {
                if (trc.isDebugEnabled())
                {
                    trc.debug("CRL directory modification time: " + 
                              new Date(f.lastModified()) + 
                              " CRL cache time " + crlCacheTime);
                }

                // Reload when the cache was never filled, when it holds another folder, or when
                // the folder's modification time plus CACHE_TIME_FRAME is after the last reload.
                // Example: a reload at 10,000 ms and a change at 9,500 ms give 10,500, which is
                // later, so the cache reloads; a change at 8,000 ms gives 9,000, so the cache is
                // kept. A folder that does not exist reports time 0 and causes no reload once it
                // is cached.
                if (crlCacheTime == null ||
                    !folderName.equals(crlCacheFolder) ||
                    new Date(f.lastModified() + CACHE_TIME_FRAME).after(crlCacheTime))
                {
                    if (trc.isDebugEnabled())
                    {
                        trc.debug("CRL modifyed. Reloading CRL cache");
                    }

                    //update reload time
                    crlCacheTime = new Date();
                    // The reload time and folder are recorded before reading, so a change made
                    // while the files are being read is newer than that time and is picked up on a
                    // later call.
                    crlCacheFolder = folderName;

                    //clear cache
                    crlCache.clear();

                    FileInputStream crlInStrem = null;
                    // Only plain files directly inside the folder are read and subfolders are
                    // skipped; a folder that cannot be listed leaves the cleared cache empty.
                    if (f != null)
                    {
                        File[] files = f.listFiles();
                        if (files != null)
                        {
                            for (int i = 0; i < files.length; i++)
                            {
                                if (files[i].isFile())
                                {
                                    CertificateFactory cf = null;
                                    crlInStrem = null;
                                    try
                                    {                            
                                        X509CRL crl = null;

                                        if (trc.isDebugEnabled())
                                        {
                                            trc.debug("CRL file size (bytes): " + files[i].length());
                                        }
                        
                                        crlInStrem = new FileInputStream(files[i]);
                                        // Each file must contain one CRL, and a factory from the
                                        // IAIK provider is requested anew for every file.
                                        cf = CertificateFactory.getInstance("X.509", "IAIK");
                                        crl = (X509CRL)cf.generateCRL(crlInStrem);  
                            
                                        //DS: cache the loaded CRL
                                        crlCache.add(crl);
                                    }
                                    catch (CertificateException e)
                                    {
                                        // Parse errors, and files that disappear between listing
                                        // and reading, are only traced, so one bad file does not
                                        // stop the others from loading.
                                        if(trc.isWarnEnabled())
                                        {
                                            trc.warn("Certificate exception occurred", e);
                                        }
                                    }
                                    catch (CRLException e)
                                    {
                                        if(trc.isWarnEnabled())
                                        {
                                            trc.warn("CRL exception occurred", e);
                                        }
                                    }
                                    catch (FileNotFoundException e)
                                    {
                                        if(trc.isWarnEnabled())
                                        {
                                            trc.warn("File Not Found", e);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        if(trc.isErrorEnabled())
                                        {
                                            trc.warn("Unable to find IAIK JCE provider", e);
                                        }
                                        // Any other exception aborts the reload as an unchecked
                                        // exception; the CRLs read before it stay in the cache,
                                        // and the reload time has already been recorded.
                                        throw new RuntimeException(e);
                                    }
                                    finally
                                    { 
                                        if (crlInStrem != null)
                                        {
                                            try
                                            {
                                                crlInStrem.close();
                                            }
                                            catch(IOException e)
                                            {
                                                if(trc.isErrorEnabled())
                                                {
                                                    trc.error("Unable to close crl file input stream", e);
                                                }
                                            }
                                        }
                                    }
                                    
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (trc.isDebugEnabled())
                    {
                        trc.debug("CRL directory not modifyed. Skip reload");
                    }
                }

                //return cached CRLs
                crls.addAll(crlCache);
            }
        }
        finally
        { 
            if (trc.isCallEnabled())
            { 
                trc.ret("getCRLsFromFolder", new Object[]{"crls size", new Integer(crls.size())});
            }
        }
        
        return crls;
    }

    /**
     * At debug level, writes a readable description of the CRL: the header fields, the signature
     * in hex, each extension, then every revoked entry. Any failure while formatting is traced as
     * an error instead of propagating.
     */
    private void dumpCRL(X509CRL crl)
    {
        if(trc.isDebugEnabled())
        {
            try
            {

                StringBuffer buf = new StringBuffer();
                String nl = System.getProperty("line.separator");
                    
                buf.append("              Version: ").append(crl.getVersion()).append(nl);
                buf.append("             IssuerDN: ").append(crl.getIssuerDN()).append(nl);
                buf.append("             IssuerX500DN: ").append(crl.getIssuerX500Principal()).append(nl);
                buf.append("          This update: ").append(crl.getThisUpdate()).append(nl);
                buf.append("          Next update: ").append(crl.getNextUpdate()).append(nl);
                buf.append("  Signature Algorithm: ").append(crl.getSigAlgName()).append(nl);
                        
                byte[] sig = crl.getSignature();
                        
                // The first signature line shows bytes 0 to 19; a signature shorter than 20 bytes
                // makes this encode fail, and the outer catch reports that.
                buf.append("            Signature: ").append(new String(Hex.encode(sig, 0, 20))).append(nl);
                  
                // Further lines hold 20 bytes each, and the last one takes whatever remains. For a
                // 128-byte signature, offsets 20 to 100 print full lines and offset 120 prints 8
                // bytes: seven lines in all, 6 × 20 + 8 = 128 bytes.
                for (int j = 20; j < sig.length; j += 20)
                {
                    if (j < sig.length - 20)
                    {
                        buf.append("                       ").append(new String(Hex.encode(sig, j, 20))).append(nl);
                    }
                    else
                    {
                        buf.append("                       ").append(new String(Hex.encode(sig, j, sig.length - j))).append(nl);
                    }
                }


                // Extensions are read by decoding the CRL's encoding again with Bouncy Castle's
                // CertificateList, so each extension's OID, critical flag and value can be
                // enumerated together.
                CertificateList cl = CertificateList.getInstance(ASN1Object.fromByteArray(crl.getEncoded()));
                X509Extensions extensions = cl.getTBSCertList().getExtensions();
                if (extensions != null)
                {
                    Enumeration e = extensions.oids();   
                    // The Extensions heading appears only when at least one extension exists.
                    if (e.hasMoreElements())
                    {
                        buf.append("           Extensions: ").append(nl);
                    }
                    
                    while (e.hasMoreElements())
                    {
                        DERObjectIdentifier oid = (DERObjectIdentifier)e.nextElement();
                        X509Extension ext = extensions.getExtension(oid);
                        // The extension value's octets are parsed as ASN.1. Known CRL extensions
                        // are printed in decoded form, and anything else as an ASN.1 dump after
                        // its OID.
                        if (ext.getValue() != null)
                        {
                            byte[] octs = ext.getValue().getOctets();
                            ASN1InputStream dIn = new ASN1InputStream(octs);
                            
                            buf.append("                       critical(")
                               .append(ext.isCritical())
                               .append(") ");
                            try
                            { 
                                // The CRL number and the delta indicator are shown as numbers, the
                                // latter labelled as the base CRL; the distribution point
                                // extensions are decoded from their sequences.
                                if (oid.equals(X509Extensions.CRLNumber))
                                {
                                    buf.append(new CRLNumber(DERInteger.getInstance(dIn.readObject()).getPositiveValue())).append(nl);
                                } 
                                else if (oid.equals(X509Extensions.DeltaCRLIndicator))
                                {
                                    buf.append("Base CRL: " + new CRLNumber(DERInteger.getInstance(dIn.readObject()).getPositiveValue())).append(nl);
                                }
                                else if (oid.equals(X509Extensions.IssuingDistributionPoint))
                                {
                                    buf.append(new IssuingDistributionPoint((ASN1Sequence)dIn.readObject())).append(nl);
                                }
                                else if (oid.equals(X509Extensions.CRLDistributionPoints))
                                {
                                    buf.append(new CRLDistPoint((ASN1Sequence)dIn.readObject())).append(nl);
                                }
                                else if (oid.equals(X509Extensions.FreshestCRL))
                                {
                                    buf.append(new CRLDistPoint((ASN1Sequence)dIn.readObject())).append(nl);
                                }
                                else
                                {
                                    buf.append(oid.getId());
                                    buf.append(" value = ").append(ASN1Dump.dumpAsString(dIn.readObject())).append(nl);                                        
                                }
                            }
                            catch (Exception ex)
                            {
                                // A value that fails to decode is shown as asterisks after its
                                // OID, so one bad extension does not stop the dump.
                                buf.append(oid.getId());
                                buf.append(" value = ").append("*****").append(nl);                       
                            }
                        }
                        else
                        {
                            // An extension without a value adds only an empty line.
                            buf.append(nl);
                        }
                    }              
                }                  
                trc.debug("Loaded CRL: " + buf.toString());
                
                // Revoked entries are traced one per message, each preceded by a line break; a CRL
                // without revoked entries returns null here and prints none.
                Set set = crl.getRevokedCertificates();
                if (set != null)
                {
                    for (Iterator it = set.iterator(); it.hasNext(); /* no op */)
                    {
                        trc.debug("Revoked certificate: " + nl + it.next());
                    }
                }
            }
            catch (Exception e)
            {
                trc.error("Unable to dump CRL ", e);
            }
        }
    }
    /**
     * Retrieves all the certificates from CDB CA and USR subdirs.
     */
    private Collection getCertsFromCDB(String cdbName)
    {
        // Returns a copy of the shared certificate cache for the CDB root, reloading the cache
        // first when needed; each file is parsed as one X.509 certificate.
        if (trc.isCallEnabled())
        { 
              trc.call("getCertsFromCDB", new Object[]{"cdbName", cdbName }); 
        } 

        // The result is a new list filled from the cache under its lock, so callers such as
        // buildCertificationPath can append CRLs and chain certificates without changing the
        // cache.
        ArrayList certs = new ArrayList();
  
        try
        {
            // Files directly in the root and in its usr subfolder are both read; other subfolders
            // are not.
            File fca = new File(cdbName);
            File fusr = new File(cdbName, "usr");
    
            FileInputStream cdbInStream = null;
            
            // The whole check-and-reload runs while holding the cache's monitor, so concurrent
            // callers never see a half-filled cache and only one of them reloads at a time.
            synchronized(certCache)
            {
                if (trc.isDebugEnabled())
                {
                    trc.debug("CA Cert directory modification time: " +
                              new Date(fca.lastModified()) + 
                              " Cert cache time " + certCacheTime);
                    trc.debug("User Cert directory modification time: " + 
                              new Date(fusr.lastModified()) + 
                              " Cert cache time " + certCacheTime);
                }

                // A change to either the root directory or its usr subfolder reloads the whole
                // certificate cache. It is shared by all instances and is also reloaded when
                // cdbName differs from the folder it was last loaded from.
                if (certCacheTime == null ||
                    !cdbName.equals(certCacheFolder) ||
                    new Date(fca.lastModified() + CACHE_TIME_FRAME).after(certCacheTime) ||
                    new Date(fusr.lastModified() + CACHE_TIME_FRAME).after(certCacheTime))
                {    

                    // Example: the cache was loaded at 50,000 ms, the root was last modified at
                    // 20,000 ms and usr at 49,400 ms. Usr gives 50,400, which is after 50,000, so
                    // the whole cache reloads even though the root is unchanged.
                    if (trc.isDebugEnabled())
                    {
                        trc.debug("Certs directory modifyed. Reloading Cert cache");
                    }

                    //update reload time
                    certCacheTime = new Date();
                    certCacheFolder = cdbName;

                    //clear cache
                    certCache.clear();

                    File[] caFiles = fca.listFiles();
                    // A folder that cannot be listed, such as a missing usr folder, is traced as
                    // an error and treated as empty rather than stopping the load.
                    if (caFiles == null)
                    {
                        if(trc.isErrorEnabled())
                        {
                            trc.error("Invalid null " + fca.getAbsolutePath() + " directory list");
                        }
                    }
            
                    File[] usrFiles = fusr.listFiles();
                    if (usrFiles == null)
                    {
                        if(trc.isErrorEnabled())
                        {
                            trc.error("Invalid null " + fusr.getAbsolutePath() + " directory list");
                        }
                    }
            
                    int allFilesLen = 0;
                    int caFilesLen = 0;
                    if (caFiles != null)
                    {
                        caFilesLen = caFiles.length;
                        allFilesLen += caFilesLen;
                    }
        
                    if (usrFiles != null)
                    {
                        allFilesLen += usrFiles.length;
                    }
            
                    // Root files are copied first, then usr files at offset caFilesLen. With 3
                    // root entries and 2 usr entries, the combined array has 5 slots, with the usr
                    // files at indexes 3 and 4.
                    File[] allFiles = new File[allFilesLen];
                    if (caFiles != null)
                    {
                        System.arraycopy(caFiles, 0, allFiles, 0, caFiles.length);
                    }
                    if (usrFiles != null)
                    {
                        System.arraycopy(usrFiles, 0, allFiles, caFilesLen, usrFiles.length);
                    }

                    CertificateFactory cf = null;
                    for (int i = 0; i < allFiles.length; i++)
                    {
                        // Subdirectories are skipped, including usr itself when it is listed from
                        // the root, because only plain files are parsed.
                        if (allFiles[i].isFile())
                        {
                            try
                            {
                                cdbInStream = new FileInputStream(allFiles[i]);
                                cf = CertificateFactory.getInstance("X.509");
                                X509Certificate cert = (X509Certificate)cf.generateCertificate(cdbInStream);
                                // A null certificate is traced and left out of the cache.
                                if (cert != null)
                                {
                                    if (trc.isDebugEnabled())
                                    {
                                        trc.debug("Loaded X509 from: " + allFiles[i].getAbsolutePath());
                                        trc.debug("X509 dump: " + cert);
                                    }
                                    certCache.add(cert);
                                }
                                else
                                {
                                    if (trc.isWarnEnabled())
                                    {
                                        trc.warn("Invalid null certificate retrieved for: " + allFiles[i]);
                                    }
                                }
                            }
                            catch (CertificateException e)
                            { 
                                // Unparsable files and files that vanish after listing are traced
                                // and skipped, so the rest still load.
                                if(trc.isWarnEnabled())
                                {
                                    trc.warn("Certificate exception occurred: ", e);
                                }
                            }
                            catch (FileNotFoundException e)
                            {
                                if(trc.isWarnEnabled())
                                {
                                    trc.warn("File not found: ", e);
                                }
                            }
                            finally
                            {
                                if (cdbInStream != null)
                                {
                                    try
                                    {
                                        cdbInStream.close();
                                    }
                                    catch(IOException e)
                                    {
                                        if(trc.isErrorEnabled())
                                        {
                                            trc.error("Unable to close certificate file input stream", e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (trc.isDebugEnabled())
                    {
                        trc.debug("Cert directories not modifyed. Skip reload");
                    }
                }
                
                //return cached files
                certs.addAll(certCache);
            }
        }
        finally
        {
            if (trc.isCallEnabled())
            {
                trc.ret("getCertsFromCDB", new Object[]{"certs size", new Integer(certs.size())});
            }
        }
        
        return certs;
    }

    public String toString()
    {
        // The class name on the first line, followed by the parameters' own text.
        return getClass().getName() + ":\n" + certParams.toString();
    }

    /**
     * This class method retrieves certificate from keyStore by the fingerprint
     * in case the certificate does not exist, return null.
     */
    public Certificate getCertificate(String fingerprint) 
                             throws DSCertStoreException, 
        				                DSCertificateException,
        							    DSInvalidAlgorithmParameterException,
        							    DSNoSuchProviderException,
                                        DSIOException,
                                        DSPasswordNotFoundException,
                                        CertificateEncodingException,
                                        NoSuchAlgorithmException
    {
        Certificate cert;
        // An empty selector matches every certificate, so the whole store, plus any additional
        // store, is scanned and hashed until one matches.
        X509CertSelector cs = new X509CertSelector();
        Collection c = getCertificates(cs);
        Iterator e = c.iterator();

        while (e.hasNext()) 
        {
            cert = (Certificate)e.next();
            // Each certificate's DER encoding is hashed by getCertHash into 40 hex characters.
            String hashcert = getCertHash(cert.getEncoded());

            // The comparison ignores case, so a fingerprint given in upper-case hex also matches.
            // Separators such as colons are not removed, so a fingerprint written with them never
            // matches.
            if (hashcert.equalsIgnoreCase(fingerprint))
            {
                return cert;
            }
        }

        // No match gives null rather than a not-found exception, unlike the other getCertificate
        // lookups.
        return null;
    }

    public static String getCertHash(byte[] cert) throws NoSuchAlgorithmException
    {
        // Computes a SHA-1 digest of the bytes and returns it hex-encoded: the 20 digest bytes
        // become a 40-character string.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash = new byte[40];
        md.update(cert);
        sha1hash = md.digest();
        return (new String(Hex.encode(sha1hash)));
    }

    public static String getCertHash(byte[] cert, int offset, int length)
                 throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash = new byte[40];
        // Only length bytes starting at offset are digested, so a certificate inside a larger
        // buffer can be fingerprinted without copying it.
        md.update(cert, offset, length);
        sha1hash = md.digest();
        return (new String(Hex.encode(sha1hash)));
    }

    /**
     * Fingerprints a certificate file; when the file holds several certificates in a row, only the
     * last one is hashed.
     */
    public static String getCertHash(String filename) throws CertificateException, IOException, NoSuchAlgorithmException
    {
        FileInputStream fis=null;
        BufferedInputStream bis=null;
        try
        {
            fis = new FileInputStream(filename);
            // The buffered stream supports mark and reset, which lets each generateCertificate
            // call consume one certificate and leave the rest for the next pass of the loop.
            bis = new BufferedInputStream(fis);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = null;
            // the hash is computed on the last certificate in the file
            while (bis.available() > 0)   
            {   
                cert = cf.generateCertificate(bis);
            }
            return getCertHash(cert.getEncoded());
        }
        finally
        {
            if (fis!=null)
                fis.close();
            if(bis!=null)
                bis.close();
        }
    }   

    /**
     * Hashes the certificate's encoded form, giving the same fingerprint that
     * getCertificate(String) compares against.
     */
    public static String getCertHash(Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException
    {
        return getCertHash(certificate.getEncoded());
    }

	/**
	 * The new store is used by the next selector lookup, since getCertificates reads it on each
	 * call.
	 */
	public void setAdditionalStore(CertStore additionalStore) {
		this.additionalStore = additionalStore;
	}

	/**
	 * Returns the store set by the constructor or the setter, or null when none was set.
	 */
	public CertStore getAdditionalStore() {
		return additionalStore;
	}

}
