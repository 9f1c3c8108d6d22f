/*
 * Manages a Java KeyStore, either a file at storeName or a PKCS#11 token. It loads and saves the
 * store, reads keys and certificates by alias, generates secret keys, key pairs and X.509
 * certificates, and builds PKCS#10 requests. Most public methods reload the store through the
 * private loadKeyStore(boolean, boolean), change it, and write it back with saveKeyStore, so no
 * KeyStore object is kept between calls and each call sees the current store contents. Inherited
 * state (storeType, storeName, provider, keyAlias, keyPassword) chooses the store and the entry,
 * and generateKey overwrites keyAlias for later alias-based calls. Certificates are built with
 * IAIK classes from static tables mapping usage and algorithm names to encodings, and a read
 * secret key is cached until keyAlias changes or generateKey or delete modify the store.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreIOException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSKeyNotFoundException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * DSJavaKeyStore implements the support of the Java KeyStore
 */
public class DSJavaKeyStore extends DSTokenManager {
	
	/**
	 * Maps upper-case signature algorithm names to IAIK AlgorithmID values. Only registerAlgorithm
	 * in the static block fills it, and getAlgorithmID reads it after upper-casing its argument,
	 * so lookups ignore case.
	 */
	private static HashMap algorithms = new HashMap();
	/**
	 * Maps lower-cased extended-key-usage names to IAIK purpose ObjectIDs. getExtKeyUsage
	 * lower-cases and trims each token before the lookup, so the keys must stay lower-case for a
	 * match.
	 */
	static HashMap extKeyUsages = new HashMap();
	/**
	 * Maps lower-cased key-usage names to Integer bit values that getKeyUsage ORs together. For
	 * example "digitalSignature,keyEncipherment" gives 1 | 4 = 5.
	 */
	static HashMap keyUsages = new HashMap();

	/** RCS ident string */
	final static String _RCSID = "$Id$";
	
	/**
	 * 24*60*60*1000 = 86,400,000. The field is a long, so days*MSEC_PER_DAY is computed in long
	 * arithmetic: 365 days gives 31,536,000,000 ms with no int overflow.
	 */
	private final static long MSEC_PER_DAY = 24*60*60*1000;		// milliseconds per day
	
	/** The trace context. It is set before the static block below, whose registerAlgorithm calls may warn through it. */
	static DSTrc trc = DSLogFactory.getTrc("F_CMS",DSJavaKeyStore.class);

	/**
	 * Reads the named public static field of AlgorithmID by reflection and stores its value under
	 * algoName. Several names may share one field, as each ...WITHRSA and ...WITHRSAENCRYPTION
	 * pair does.
	 */
	private static void registerAlgorithm(String algoName, String oidFieldName) {
		Class oidClass = AlgorithmID.class;
		try {
			Field oidField = oidClass.getField(oidFieldName);
			algorithms.put(algoName, (AlgorithmID)oidField.get(null));
		}
		catch (Exception e) {
			// A missing or unreadable field only logs a warning. That name then never enters the
			// table, and getAlgorithmID later rejects it with DSNoSuchAlgorithmException.
			if (trc.isWarnEnabled()) 
				trc.warn("Unable to find filed: "+oidFieldName, e);
		}
	}
	
	static {
		// Each key is lower-cased as it is inserted, so it matches the lower-cased tokens that
		// getExtKeyUsage looks up, whatever case the caller wrote.
		extKeyUsages.put("any".toLowerCase(), ExtendedKeyUsage.anyExtendedKeyUsage);
		extKeyUsages.put("codeSigning".toLowerCase(), ExtendedKeyUsage.codeSigning);
		extKeyUsages.put("emailProtection".toLowerCase(), ExtendedKeyUsage.emailProtection);
		extKeyUsages.put("ocspSigning".toLowerCase(), ExtendedKeyUsage.ocspSigning);
		extKeyUsages.put("sslClientAuth".toLowerCase(), ExtendedKeyUsage.clientAuth);
		extKeyUsages.put("sslServerAuth".toLowerCase(), ExtendedKeyUsage.serverAuth);
		extKeyUsages.put("timeStamping".toLowerCase(), ExtendedKeyUsage.timeStamping);
		extKeyUsages.put("ipsecUser".toLowerCase(), ExtendedKeyUsage.ipsecUser);
		extKeyUsages.put("ipsecTunnel".toLowerCase(), ExtendedKeyUsage.ipsecTunnel);
		extKeyUsages.put("ipsecEndSystem".toLowerCase(), ExtendedKeyUsage.ipsecEndSystem);

		// Each value is a distinct single bit, so any comma list of usages combines by OR without
		// collision. keyCertSign is 32, the same bit that the private generateCertificate forces
		// on with 0x20 for self-signed certificates.
		keyUsages.put("crlSign".toLowerCase(), new Integer(64));
		keyUsages.put("dataEncipherment".toLowerCase(), new Integer(8));
		keyUsages.put("digitalSignature".toLowerCase(), new Integer(1));
		keyUsages.put("encipherOnly".toLowerCase(), new Integer(128));
		keyUsages.put("keyCertSign".toLowerCase(), new Integer(32));
		keyUsages.put("keyEncipherment".toLowerCase(), new Integer(4));
		keyUsages.put("nonRepudiation".toLowerCase(), new Integer(2));
		keyUsages.put("decipherOnly".toLowerCase(), new Integer(256));
		keyUsages.put("keyAgreement".toLowerCase(), new Integer(16));
		

		// Each RSA digest is registered under both its long and short spelling, and DSA under both
		// word orders, so getAlgorithmID accepts either form of the name.
		registerAlgorithm("MD2WITHRSAENCRYPTION", 		"md2WithRSAEncryption");
		registerAlgorithm("MD2WITHRSA", 				"md2WithRSAEncryption");
		registerAlgorithm("MD5WITHRSAENCRYPTION", 		"md5WithRSAEncryption");
		registerAlgorithm("MD5WITHRSA", 				"md5WithRSAEncryption");
		registerAlgorithm("SHA1WITHRSAENCRYPTION", 		"sha1WithRSAEncryption");
		registerAlgorithm("SHA1WITHRSA", 				"sha1WithRSAEncryption");
		registerAlgorithm("SHA224WITHRSAENCRYPTION", 	"sha224WithRSAEncryption");
		registerAlgorithm("SHA224WITHRSA", 				"sha224WithRSAEncryption");
		registerAlgorithm("SHA256WITHRSAENCRYPTION", 	"sha256WithRSAEncryption");
		registerAlgorithm("SHA256WITHRSA", 				"sha256WithRSAEncryption");
		registerAlgorithm("SHA384WITHRSAENCRYPTION", 	"sha384WithRSAEncryption");
		registerAlgorithm("SHA384WITHRSA", 				"sha384WithRSAEncryption");
		registerAlgorithm("SHA512WITHRSAENCRYPTION", 	"sha512WithRSAEncryption");
		registerAlgorithm("SHA512WITHRSA", 				"sha512WithRSAEncryption");
		registerAlgorithm("RIPEMD160WITHRSAENCRYPTION", "rsaSignatureWithRipemd160");
		registerAlgorithm("RIPEMD160WITHRSA", 			"rsaSignatureWithRipemd160");
		registerAlgorithm("RIPEMD128WITHRSAENCRYPTION", "rsaSignatureWithRipemd128");
		registerAlgorithm("RIPEMD128WITHRSA", 			"rsaSignatureWithRipemd128");
		registerAlgorithm("SHA1WITHDSA", 				"dsaWithSHA");
		registerAlgorithm("DSAWITHSHA1", 				"dsaWithSHA");
    }
	
	
    /** Cached secret key, and the alias it was read for */
    private DSSecretKey secretKey;
    /**
     * Holds the keyAlias value in effect when secretKey was read. getSecretKey compares it with
     * the current keyAlias, null included, to decide whether the cache still applies.
     */
    private String secretKeyAlias;

	/**
	 * DSJavaKeyStore constructor 
	 */
	public DSJavaKeyStore() throws DSNoSuchProviderException {
		super();
	}
	
	
	/**
	 * DSJavaKeyStore constructor using a signer
	 */
	public DSJavaKeyStore(DSSigner signer) {
		super(signer);
	}

	/**
	 * DSJavaKeyStore constructor using a recipient
	 */
	public DSJavaKeyStore(DSRecipientIdentity recipient) {
		super(recipient);
	}

	/**
	 * DSJavaKeyStore constructor using a secret
	 */
	public DSJavaKeyStore(DSSecret secret) {
		super(secret);
	}

	
    /**
     * Returns a <code>Certificate</code> from the private key
     *
     * @return Certificate     the first found certificate into certStore
     *
     * @throws  DSCertificateException
     * @throws  DSKeyStoreNotFoundException
     * @throws  DSKeyStoreIOException
     * @throws  DSNoSuchProviderException
     * @throws  DSKeyStoreException
     * @throws  DSNoSuchAlgorithmException
     * @throws  DSUnrecoverableKeyException
     * @throws  DSPasswordNotFoundException
     */
    public X509Certificate getCertificateFromPrivateKey()
    	throws DSNoSuchProviderException, DSCertificateException, DSNoSuchAlgorithmException, 
    		   DSUnrecoverableKeyException, DSPasswordNotFoundException, DSKeyStoreNotFoundException,
    		   DSKeyStoreIOException, DSKeyStoreException
    {
        if (trc.isCallEnabled())
            trc.call("getCertificate", new Object[0]);

        // The argument is the empty flag, so false means the existing store at storeName, or on
        // the token, is read rather than created.
        KeyStore ks = loadKeyStore(false);
        
		X509Certificate cert = null;
        // When keyAlias is null or only whitespace, the store is searched. Otherwise the
        // certificate under keyAlias is returned directly, which is null for an unknown alias.
        try {        	
        	 // search for the alias and check entry type
        	if (keyAlias == null || keyAlias.trim().length() <= 0) {
        		// The search takes the first key entry, in enumeration order, whose key is a
        		// PrivateKey, and skips secret-key entries. If none qualifies, cert stays null and
        		// null is returned.
        		Key key = null;
        		Enumeration e = ks.aliases();
        		while (e.hasMoreElements()) {
        			String label = (String)e.nextElement();
        			if (ks.isKeyEntry(label)) {
        				// Each key is recovered with the password getKeyPassword returns for its
        				// own alias. A wrong password raises UnrecoverableKeyException, which ends
        				// the whole search instead of skipping that entry.
        				key = ks.getKey(label, getKeyPassword(label));
        				if (key instanceof PrivateKey) {
        					cert = (X509Certificate) ks.getCertificate(label);
        					break;
        				}
        			} 
        		}
        	}
        	else
        		cert = (X509Certificate) ks.getCertificate(keyAlias);
        }
        catch (KeyStoreException e) {
            throw new DSKeyStoreException(e, -531365888, 1696);
        } 
        catch (NoSuchAlgorithmException e) {
            throw new DSNoSuchAlgorithmException(e, -531365888, 1848);
        }  
        catch (UnrecoverableKeyException e) {
            throw new DSUnrecoverableKeyException(e, -531365888, 1808);
        }

        if (trc.isCallEnabled())
            trc.ret("getCertificate", new Object[0], cert);
		
		return cert;
    }

    /**
     * Public loader that passes hasPrivateKeys=true, so a missing or unreadable file raises the
     * key-store exceptions rather than the certificate-store ones.
     */
    public KeyStore loadKeyStore( boolean empty ) 
	    throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, 
	           DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, 
	           DSPasswordNotFoundException   
	{
		KeyStore result = null;
    	try {
    		result = loadKeyStore(true, empty);
		}
		catch (DSCertStoreException e) {
			// The private loader raises certificate-store exceptions only when hasPrivateKeys is
			// false. If one surfaces here anyway, it is logged and null is returned.
			if (trc.isErrorEnabled())
				trc.error("loadKeyStore() cannot throw Exceptions on Certificate Stores", e);
		}
        return result;
    }
    
	/**
	 * Writes the whole KeyStore object back with the store password. Callers pass the store they
	 * loaded and changed, so the written contents are exactly that object's state.
	 */
	@SuppressWarnings("deprecation")
	public void saveKeyStore(KeyStore keyStore ) 
    	throws DSPasswordNotFoundException, DSKeyStoreException, DSCertificateException, DSNoSuchAlgorithmException 
	{
    	FileOutputStream keyStoreOs = null;
        try {        	
        	// A PKCS#11 store lives on the token and is written with no stream, as it is loaded.
        	if (storeName != null && storeName.length() > 0
        			&& !storeType.equalsIgnoreCase("PKCS11") && !storeType.equalsIgnoreCase("PKCS11KeyStore")) {
        		// A missing file is created first. FileOutputStream then truncates any existing
        		// file before store writes the new contents.
        		File keyStoreFile = new File( storeName );
	        	if (!keyStoreFile.exists())
	        		keyStoreFile.createNewFile();
	            keyStoreOs = new FileOutputStream( keyStoreFile );
        	}
            // keyStoreOs stays null for PKCS#11 types or when storeName is null or empty, so store
            // gets a null stream in those cases.
            keyStore.store(keyStoreOs, getStorePassword());
        } 
        catch (KeyStoreException e) {
            throw new DSKeyStoreException(e, -535625728, 1696,
                                          DSMessages.format("DSTK0067", storeName));
        } 
        catch (CertificateException e) {
            throw new DSCertificateException(e, -535625728, 1536,
                                             DSMessages.format("DSTK0068", storeName));
        } 
        catch (IOException e) {
            throw new DSKeyStoreIOException(e, -535625728, 1680, 
                                            DSMessages.format("DSTK0069", storeName));
        }
        catch (NoSuchAlgorithmException e) {
        	throw new DSNoSuchAlgorithmException(e, -535625728, 11);
        }
        finally {
            // The stream is closed whether or not store succeeded, and a failed close is reported
            // as a key-store I/O error with the store name.
            if (keyStoreOs != null) {
        		try {
        			keyStoreOs.close();
        		}
        		catch (IOException e) {
                    throw new DSKeyStoreIOException(e, -535625728, 1680,
                                                    DSMessages.format("DSTK0069", storeName));
        		}
            }
        } 
    }
    
	
	/**
	 * Returns the certificates of all key entries
	 */
	public Certificate[] getCertificates() 
		throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, 
    	       DSPasswordNotFoundException, DSCertStoreException, DSKeyStoreNotFoundException,
			   DSKeyStoreIOException, DSKeyStoreException
	{
        // Reads the existing store; this method never creates an empty one.
        KeyStore ks = loadKeyStore(false); 

        Vector v = null;
        try {
			v = new Vector();
            Enumeration e = ks.aliases();
            while (e.hasMoreElements()) {
            	String label = (String) e.nextElement();
            	
            	// Only key entries contribute, so trusted-certificate entries are skipped. A key
            	// entry without a certificate, such as a secret key, adds nothing because
            	// getCertificate returns null for it.
            	if (ks.isKeyEntry(label)) {
            		Certificate cert = ks.getCertificate(label);
            		if (cert != null)
            			v.add(cert);
            	}
            }
        } catch (KeyStoreException kse) {
            throw new DSCertStoreException(kse, -532283392, 1696);
        }
		
		// The result holds one element per collected certificate, in alias enumeration order. An
		// empty store or one with no certified key entries gives a zero-length array, not null.
		Certificate[] certs = new Certificate[v.size()];
		v.copyInto(certs);
		return certs;
	}
	
    /**
     * Returns the private key matching the recipient certificate
     */
    @Override
    public DSPrivateKey getRecipientPrivateKey(Object recipient) 
		throws DSNoSuchProviderException, DSKeyStoreException, DSCertificateException, 
               DSNoSuchAlgorithmException, DSUnrecoverableKeyException, DSPasswordNotFoundException
    {
    	// The recipient object must be an X509Certificate; any other type fails with
    	// ClassCastException at this cast.
    	return getRecipientPrivateKey( (X509Certificate)recipient );
    }
    	
    /**
     * Returns the private key matching the recipient certificate
     */
    public DSPrivateKey getRecipientPrivateKey(X509Certificate recipient) 
	    throws DSNoSuchProviderException, DSKeyStoreException, DSCertificateException, 
                DSNoSuchAlgorithmException, DSUnrecoverableKeyException, DSPasswordNotFoundException
    {
        if (trc.isCallEnabled())
            trc.call("getRecipientPrivateKey", new Object[]{"recipient", recipient});

        try {
            // The store is loaded on every call, so a recipient key added since the last call is
            // found.
            KeyStore ks = loadKeyStore(false);

            String alias = null;
            Enumeration e = ks.aliases();
            boolean found = false;
            while (e.hasMoreElements()) {
                alias = (String)e.nextElement();
                // Certificate-only entries have no private key to return, so they are passed over.
                if (!ks.isKeyEntry(alias))
                    continue;

                // Certificates match only when their full DER encodings are byte-identical. A
                // different certificate with the same key or subject does not match.
                X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
                if (cert != null)

                    found = compareCerts(cert.getEncoded(), ((X509Certificate)recipient).getEncoded());

                // found becomes true only in the iteration that matched, so after the break alias
                // still names the matching entry.
                if (found)
                    break;
            }

            if (found) {
            	// The key is recovered with the matching alias's own password and wrapped together
            	// with the store type.
            	Key key = ks.getKey(alias, getKeyPassword(alias));
        		if (trc.isCallEnabled())
        			trc.ret("getRecipientPrivateKey", new Object[0], key);
            	return new DSPrivateKey(storeType, key);
            }
        
            // When no key entry carries the recipient certificate, null is returned instead of an
            // exception, so callers must check for it.
            return null;
        } 
		catch (NoSuchProviderException e) {
            throw new DSNoSuchProviderException(e, -531365888, provider);
		}
        catch (KeyStoreException e) {
            throw new DSKeyStoreException(e, -531365888, 1696);
		}
        catch (CertificateException e) {
            throw new DSKeyStoreException(e, -531365888, 1696,
                                          DSMessages.format("DSTK0066", storeName));
		}
        catch (NoSuchAlgorithmException e) {
            throw new DSKeyStoreIOException(e, -531365888, storeName);
		}
		catch (UnrecoverableKeyException e) {
            throw new DSUnrecoverableKeyException(e, -531365888, 1808);
		}
    }


    /**
     * Returns a <code>PrivateKey</code> from the store
     *
     * @return PrivateKey     the first found private key
     *
     * @throws  DSKeyStoreNotFoundException
     * @throws  DSKeyStoreIOException
     * @throws  DSNoSuchProviderException
     * @throws  DSKeyStoreException
     * @throws  DSCertificateException
     * @throws  DSNoSuchAlgorithmException
     * @throws  DSUnrecoverableKeyException
     * @throws  DSPasswordNotFoundException 
     *
     */
    @Override
    public DSPrivateKey getPrivateKey()
		throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, 
               DSKeyStoreException, DSCertificateException, DSNoSuchAlgorithmException, 
               DSUnrecoverableKeyException, DSPasswordNotFoundException
	{
		// Takes the first private key found, or the one under keyAlias, through getKey. A missing
		// key or one of another type raises DSKeyNotFoundException from getKey, so the wrapped key
		// is never null.
		return new DSPrivateKey(storeType, getKey(PrivateKey.class));
    }
    	
    /**
     * Returns a <code>Key</code> from the key manager
     *
     * @return Key     a key
     *
     * @throws DSKeyStoreNotFoundException
     * @throws DSKeyStoreIOException
     * @throws DSNoSuchProviderException
     * @throws DSKeyStoreException
     * @throws DSCertificateException
     * @throws DSNoSuchAlgorithmException
     * @throws DSUnrecoverableKeyException
     * @throws DSPasswordNotFoundException 
     */
    public Key getKey(Class keyClass)
		throws DSNoSuchProviderException, DSKeyStoreException, DSCertificateException,
               DSNoSuchAlgorithmException, DSUnrecoverableKeyException, DSPasswordNotFoundException,
               DSKeyStoreNotFoundException, DSKeyStoreIOException
    {
        if (trc.isCallEnabled())
            trc.call("getKey", new Object[]{"keyClass", keyClass});

        Key key = null;
        try {
        	
        	// The provider is prepared for this store type and name before loading. loadKeyStore
        	// prepares it again on its own.
        	DSJCEProvider.init(storeType, storeName);
        	KeyStore ks = loadKeyStore(false); 
        	                        
            try {
             	// search for the alias and check entry type
            	if (keyAlias == null || keyAlias.trim().length() <= 0) {
            		boolean found = false;
            		Enumeration e = ks.aliases();
            		// The loop stops at the first key entry whose key is an instance of keyClass.
            		// Entries of other key types are still recovered and discarded, so a password
            		// failure on any of them aborts the search.
            		while (e.hasMoreElements() && !found) {
            			String label = (String)e.nextElement();
            			if (ks.isKeyEntry(label)) {
            				key = ks.getKey(label, getKeyPassword(label));
            				if (keyClass.isInstance(key)) {
            					found = true;
            					break;
            				}
            			}
            		}
            	}
            	else
            		key = ks.getKey(keyAlias, getKeyPassword(keyAlias));
            		
            	// Both the search branch and the alias branch end here. No key at all, or a key of
            	// the wrong type, is reported as DSKeyNotFoundException: for example a secret key
            	// under keyAlias when PrivateKey.class was asked for.
            	if (key == null || !keyClass.isInstance(key)) {
            		throw new DSKeyNotFoundException(null, -531365888,
		                    					   	  1849, 
		                    					      DSMessages.format("DSTK0032", keyAlias));
				}
            }
            catch (DSKeyNotFoundException e) {
                // Rethrown as is so the handlers below do not wrap it again.
                throw e;
			}
            catch (KeyStoreException e) {
                throw new DSKeyStoreException(e, -531365888, 1696);
    		} 
            catch (NoSuchAlgorithmException e) {
                throw new DSNoSuchAlgorithmException(e, -531365888, 11);
    		}  
            catch (UnrecoverableKeyException e) {
                throw new DSUnrecoverableKeyException(e, -531365888, 1808);
    		}
        }
        finally {
	        // Runs on both success and failure, tracing whatever key was last read, which may be
	        // null.
	        if (trc.isCallEnabled())
	            trc.ret("getKey", key);
        }
		
		return key;
    }


    /**
     * Returns a <code>SecretKey</code> from the key manager
     *
     * @return Key     secret key
     *
     * @throws DSKeyStoreNotFoundException
     * @throws DSKeyStoreIOException
     * @throws DSNoSuchProviderException
     * @throws DSKeyStoreException
     * @throws DSCertificateException
     * @throws DSNoSuchAlgorithmException
     * @throws DSUnrecoverableKeyException
     * @throws DSPasswordNotFoundException 
     */
    @Override
    public DSSecretKey getSecretKey()
		throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, 
               DSKeyStoreException, DSCertificateException, DSNoSuchAlgorithmException,
			   DSUnrecoverableKeyException, DSPasswordNotFoundException
    {
    	// The cached key is read again when the alias has changed since it was read.
    	if (secretKey == null || (keyAlias == null ? secretKeyAlias != null : !keyAlias.equals(secretKeyAlias))) {
    		// Reads through getKey(SecretKey.class), so with no alias the first secret-key entry
    		// is used. Switching keyAlias from "a" to "b" forces a fresh read, while repeated
    		// calls with "a" return the same object.
    		secretKey = new DSSecretKey(storeType, getKey(SecretKey.class));
    		// Recording the alias used lets the next call detect a change of keyAlias, including a
    		// change to or from null.
    		secretKeyAlias = keyAlias;
    	}
		
		return secretKey;
    }
    
    
    public Certificate generateCertificate(String alias, String subject, int days, int keySize, String keyUsage, String extKeyUsage)
    	throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException,
	           DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSSignatureException {
    	// Null keys make the full overload generate a new key pair of keySize bits instead of
    	// certifying existing keys.
    	return generateCertificate(alias, subject, days, keySize, keyUsage, extKeyUsage, null, null);
    }
    
    	
    public Certificate generateCertificate(String alias, String subject, int days, int keySize, String keyUsage, String extKeyUsage, 
    		                               RSAPrivateKey privateKey, RSAPublicKey publicKey) 
		throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException,
	           DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSSignatureException 
    {
    	// The argument order changes here: the AlgorithmID overload takes days and keySize before
    	// subject. This variant always signs with SHA-1 with RSA encryption.
    	return generateCertificate(alias, days, keySize, subject, keyUsage, extKeyUsage, privateKey, publicKey, 
    			AlgorithmID.sha1WithRSAEncryption);
    }
    

    public Certificate generateCertificate(String label, String subject, int days, int keySize, String keyUsage, String extKeyUsage, 
    		                               PrivateKey privateKey, PublicKey publicKey, String certAlgo) 
		throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException,
    		DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSSignatureException
    {
    	// The algorithm name is looked up case-insensitively. An unknown name throws
    	// DSNoSuchAlgorithmException before any key is generated or anything is stored.
    	AlgorithmID algorithm = getAlgorithmID(certAlgo);       
    	return generateCertificate(label, days, keySize, subject, keyUsage, extKeyUsage, privateKey, publicKey, algorithm);
    }
    
        	
    public Certificate generateCertificate(String label, int days, int keySize, String subject, String keyUsage, 
    		   	                           String extKeyUsage, PrivateKey privateKey, PublicKey publicKey, AlgorithmID certAlgo) 
    	throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException,
			   DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSSignatureException 
	{
    	// The non-CA variant, so no BasicConstraints extension is added to the certificate.
    	return generateCertificate(label, days, keySize, subject, keyUsage, extKeyUsage, privateKey, publicKey, certAlgo, false);
    }

    	
    public Certificate generateCertificate(String label, int days, int keySize, String subject, String keyUsage, 
    		   String extKeyUsage, PrivateKey privateKey, PublicKey publicKey, AlgorithmID certAlgo, boolean isCA) 
    	throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException,
			   DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSSignatureException {
    	if (trc.isCallEnabled())
            trc.call("generateCertificate", new Object[]{"alias", label, "subject", subject, "days", new Integer(days),
            		 "keySize", new Integer(keySize), "keyUsage", keyUsage, "extKeyUsage", extKeyUsage,
            		 "privateKey", privateKey, "publicKey", publicKey, "certAlgo", certAlgo, "isCA", new Boolean(isCA)});

		iaik.x509.X509Certificate cert = null;
        try {
        	// A key pair is generated only when privateKey is null. A supplied private key is used
        	// together with whatever public key was passed.
        	if (privateKey == null) {
        		String keyAlg = "RSA";
        		// The key type follows the signature algorithm so the new key can sign with it. An
        		// algorithm name containing "DSA" in any case selects DSA, and every other name
        		// selects RSA.
        		if (certAlgo.getAlgorithm().getName().toUpperCase().indexOf("DSA") >= 0)
        			keyAlg = "DSA";
        		KeyPair keyPair = generateKeyPair(keyAlg, keySize);
                privateKey = keyPair.getPrivate();		        	
                publicKey  = keyPair.getPublic();		        	
        	}
        	
			// With no issuer certificate, the certificate is self-signed: the issuer equals the
			// subject, and it is signed with its own private key.
			cert = generateCertificate(subject, days, keyUsage, extKeyUsage, isCA, privateKey, publicKey, certAlgo, null);
			// The private key and the one-certificate chain are written under label, and the store
			// is saved straight away.
			setKeyEntry(label, privateKey, cert);
		}
		catch (NoSuchAlgorithmException e) {
			throw new DSNoSuchAlgorithmException(
					new NoSuchAlgorithmException(DSMessages.format("DSTK0045", certAlgo.getName())),
					-531365888, 1848);
		}
		catch (CertificateException e) {
			throw new DSCertificateException(e, -531365888, 1536);
		}
		finally {
	        if (trc.isCallEnabled())
	            trc.ret("generateCertificate", cert);
		}
        
        return cert;
    }

    public CertificateRequest generatePKCS10Request(AlgorithmID certAlgo, Name subject, PublicKey pubKey, 
    		                                        PrivateKey privKey, String keyUsage, String extKeyUsage) 
    	throws DSNoSuchAlgorithmException, DSCertificateException 
    {
    	if (trc.isCallEnabled())
            trc.call("generateCertificate", new Object[]{"certAlgo", certAlgo, "subject", subject, "privateKey", privKey,
            		 "publicKey", pubKey, "keyUsage", keyUsage, "extKeyUsage", extKeyUsage});

		CertificateRequest request = null;
        try {
        	// The request carries the public key and the subject. All requested extensions go into
        	// a single PKCS#9 extension-request attribute.
        	request = new CertificateRequest(pubKey, subject);
        	Attribute[] attributes = new Attribute[1];
        	ExtensionRequest extensionRequest = new ExtensionRequest();
        	// Key usage is always requested. A null keyUsage falls back to the configured default,
        	// and an empty string gives a usage with no bits set.
        	KeyUsage ku = getKeyUsage(keyUsage);
        	extensionRequest.addExtension(ku);
        	ExtendedKeyUsage eku = getExtKeyUsage(extKeyUsage);
        	ObjectID[] keyPurposeIDs = eku.getKeyPurposeIDs();
        	// The extended-key-usage extension is left out only when it holds exactly the single
        	// "any" purpose. An empty list, where no names were recognised, is still added.
        	if (keyPurposeIDs.length != 1 || !ExtendedKeyUsage.anyExtendedKeyUsage.equals(keyPurposeIDs[0]))
	        	extensionRequest.addExtension(eku);
        	attributes[0] = new Attribute(extensionRequest);
        	request.setAttributes(attributes);
			// Signing comes after the attributes are set, because the signature covers the whole
			// request content.
			request.sign(certAlgo, privKey);			
		}
		catch (InvalidKeyException e) {
			throw new DSIllegalArgumentException(e, -531365888, 1632);
		}
		catch (NoSuchAlgorithmException e) {
			throw new DSNoSuchAlgorithmException(
					new NoSuchAlgorithmException(DSMessages.format("DSTK0045", certAlgo.getName())),
					-531365888, 1848);
		}
		catch (X509ExtensionException e) {
			throw new DSCertificateException(e, -531365888, 1536);
		}
		catch (CodingException e) {
			throw new DSCertificateException(e, -531365888, 1536);
		}
		catch (SignatureException e) {
			throw new DSCertificateException(e, -531365888, 1536);
		}
		finally {
	        if (trc.isCallEnabled())
	            trc.ret("generateCertificate", request);
		}
        
        return request;
    }

    public X509Certificate generateCertificate(X509Certificate rootCert, PrivateKey rootKey, PrivateKey userKey, 
    	     								   PKCS10CertificationRequest pkcs10Csr, String algorithm, int validityDays,
    	     								   BasicConstraints caUsage, String keyUsage, String extKeyUsage) 
		throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException,
	           DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSSignatureException {
	    // The subject is read as an RFC 2253 string (most specific RDN first), the form the name
	    // parser takes, so the certificate keeps the RDN order of the request.
	    String subject = new X500Principal(pkcs10Csr.getCertificationRequestInfo().getSubject().getDEREncoded()).getName();
	    PublicKey publicKey;
		try {
			// The certified public key is the one carried in the request, not userKey.
			publicKey = pkcs10Csr.getPublicKey();
		} catch (InvalidKeyException e) {
			throw new DSIllegalArgumentException(e, -531365888, 1632);
		} catch (NoSuchAlgorithmException e) {
			throw new DSNoSuchAlgorithmException(
					new NoSuchAlgorithmException(DSMessages.format("DSTK0045", algorithm)),
					-531365888, 1848);
		} catch (NoSuchProviderException e) {
            throw new DSNoSuchProviderException(e, -531365888, provider);
		}
	    
	    // A null caUsage is treated as an end-entity request, so no BasicConstraints extension is
	    // added.
	    boolean ca = false;
	    if (caUsage != null)
	    	ca = caUsage.isCA();
		iaik.x509.X509Certificate iaikRootCert = null;
		try {
			// The root certificate is parsed again as an IAIK certificate so its subject name and
			// SubjectKeyIdentifier can be read while the new certificate is built.
			iaikRootCert = new iaik.x509.X509Certificate(rootCert.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new DSCertificateException(e, -531365888, 1536);
		} catch (CertificateException e) {
			throw new DSCertificateException(e, -531365888, 1536);
		}
	    // The certificate is signed with rootKey under the root's subject as issuer, and the
	    // signature algorithm name is resolved case-insensitively.
	    X509Certificate cert = generateCertificate(subject, validityDays, keyUsage, extKeyUsage, ca, rootKey, 
	      		                               	   publicKey, getAlgorithmID(algorithm), iaikRootCert);
	    // The chain is ordered leaf first, then the root that signed it.
	    Certificate[] chain = {cert, rootCert};
		// The entry is stored under the current keyAlias field, not under a parameter, with
		// userKey as its private key, and the store is saved at once.
		setKeyEntry(keyAlias, userKey, chain);
		
		return cert;
    }
    
    /**
     * Produces a non-negative serial from 8 fresh random bytes passed through one DES block
     * encryption. On any cipher failure, the raw random bytes are used instead.
     */
    public static BigInteger generateSerialNumber() {
        byte[] serialBytes = new byte[8];
        new SecureRandom().nextBytes(serialBytes);
        
        // The DES key is built from a constant, so it is the same on every call; only the random
        // input varies.
        byte[] secKeyBytes = Base64.decodeBase64("a1dYSlbv3/w=".getBytes());
        SecretKeySpec secKey = new SecretKeySpec(secKeyBytes, "DES");
        Cipher cipher = null;
        byte[] cipherText = null;
        int cipherLen = 0;
        try {
        	cipher = Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secKey);
			
			// With NoPadding and an 8-byte input, the output is exactly one 8-byte DES block.
			// update and doFinal fill it, and cipherLen counts the bytes written.
			cipherText = new byte[cipher.getOutputSize(serialBytes.length)];
			cipherLen = cipher.update(serialBytes, 0, serialBytes.length, cipherText);
	        cipherLen += cipher.doFinal(cipherText, cipherLen);
		} catch (Exception e) {
			e.printStackTrace();
	        // With signum 1, the random bytes are read as an unsigned magnitude, so the fallback
	        // lies between 0 and 2^64 - 1.
	        if (trc.isFatalEnabled())
	            trc.fatal("Cannot generate an encrypted Serial Number ==> using random bytes", e);
			// use the random bytes directly as a positive serial number
			return new BigInteger(1, serialBytes);
		} 
        
        // The one-argument constructor reads the bytes as two's complement, giving a value from
        // -2^63 to 2^63 - 1 before the sign is dropped.
        BigInteger serial = new BigInteger( cipherText );
        
        // ensure the serial number is always positive
        return serial.abs();
    }
    
	
	/**
     * Generates a random key and saves the key along with the specified
     * alias in the <code>KeyStore</code>
     *
     * @param alias The new alias name
     * @param keyAlgorithm The algorithm to be used for key generation
     * @param keyPassword The password for the generated key
     *
     * @throws  DSKeyStoreNotFoundException
     * @throws  DSKeyStoreIOException
     * @throws  DSNoSuchProviderException
     * @throws  DSKeyStoreException
     * @throws  DSNoSuchAlgorithmException
     * @throws  DSCertificateException
     * @throws  DSPasswordNotFoundException 
     */
	@Override
	public void generateKey(String alias, String keyAlgorithm, String keyPassword) 
    	throws DSNoSuchAlgorithmException, DSCertificateException, DSKeyStoreException, DSNoSuchProviderException, DSPasswordNotFoundException
	{
		// A keySize of 0 tells the full overload to let the generator choose its default size.
		generateKey(alias, keyAlgorithm, 0, keyPassword);
	}

	/**
     * Generates a random key of specified length and saves the key along with the specified
     * alias in the <code>KeyStore</code>
     *
     * @param alias The new alias name
     * @param keyAlgorithm The algorithm to be used for key generation
     * @param keySize Size of the key
     * @param keyPassword The password for the generated key
     *
     * @throws  DSKeyStoreNotFoundException
     * @throws  DSKeyStoreIOException
     * @throws  DSNoSuchProviderException
     * @throws  DSKeyStoreException
     * @throws  DSNoSuchAlgorithmException
     * @throws  DSCertificateException
     * @throws  DSPasswordNotFoundException 
     */
	public void generateKey(String alias, String keyAlgorithm, 
							int keySize, String keyPassword)
    	throws DSNoSuchAlgorithmException, DSPasswordNotFoundException, DSCertificateException, DSKeyStoreException, DSNoSuchProviderException
	{		
		// keyAlias is overwritten, so later alias-based calls such as getSecretKey, getKey and
		// getKeyPair act on the new key.
		keyAlias = alias;
    	try {
			KeyGenerator keyGen = null;
            try {
            	// The configured provider is tried first. Any failure there, not only a missing
            	// algorithm, falls back to the default provider lookup.
            	keyGen = KeyGenerator.getInstance(keyAlgorithm, provider);
            }
            catch (Exception e) {
            	keyGen = KeyGenerator.getInstance(keyAlgorithm);
            }
            if (keySize > 0)
            	keyGen.init(keySize, new SecureRandom());
            else
            	keyGen.init(new SecureRandom());
            Key secKey = keyGen.generateKey();
            // A non-null password replaces the instance's key password for this call and later
            // ones. A null password keeps the current one.
            if (keyPassword != null)
            	this.keyPassword = keyPassword;

            File f = (storeName != null) ? new File(storeName) : null;
			// A store file that is missing or zero bytes long is started empty instead of being
			// read. For example, the first call on a new path creates the store.
			boolean empty = (storeName != null) && (!f.exists() || f.length() == 0);
			KeyStore keyStore = loadKeyStore(empty); 
        
	   		try {
	   			// A secret key has no certificates, so it is stored with an empty chain under the
	   			// alias's key password.
	   			keyStore.setKeyEntry(keyAlias, secKey, getKeyPassword(keyAlias), new Certificate[0] );
            }
            catch (KeyStoreException e) {
                throw new DSKeyStoreException(e, -535625728, 1696,
                                              DSMessages.format("DSTK0067", storeName)+":\n"+e.getMessage());
            }
	        saveKeyStore(keyStore);
	        // Clearing the cached secret key makes the next getSecretKey read the newly stored
	        // entry.
	        secretKey = null;
            
            
		} 
         catch (NoSuchAlgorithmException e) {
            throw new DSNoSuchAlgorithmException(e, -535625728, 11,
            									 DSMessages.format("DSTK0045", keyAlgorithm));
		}
	}


	/**
	 * Creates a new empty store and saves it
	 */
	@Override
	public void createNew() throws DSKeyStoreNotFoundException, DSKeyStoreIOException, 
		DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, 
		DSCertificateException, DSPasswordNotFoundException
	{
		// empty=true builds a fresh store without reading anything, and saving it overwrites any
		// existing file at storeName.
		KeyStore ks = loadKeyStore(true);
		saveKeyStore(ks);		
	}

	/**
	 * Deletes the entry with the given alias and saves the store
	 */
	@Override
	public void delete( String alias ) 
		throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException,	
			DSPasswordNotFoundException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSKeyStoreException		
	{
        KeyStore ks = loadKeyStore(false); 

		try {
			// An unknown alias is an error rather than a no-op, so the store is neither changed
			// nor saved in that case.
			if (!ks.containsAlias(alias)) {
	            throw new DSKeyNotFoundException(null, -535625728,
			                                     1849, 
			                                     DSMessages.format("DSTK0071", alias));			
			}
            ks.deleteEntry(alias);
        } 
        catch (KeyStoreException e) {
            throw new DSKeyStoreException(e, -535625728, 1696,
                                          DSMessages.format("DSTK0070", new Object[]{alias, storeName}));
        }

        saveKeyStore( ks );
        // The cache is cleared because it may have held the key that was just deleted.
        secretKey = null;
	}
	
    public KeyPair generateKeyPair( String algorithm, int keySize ) 
		throws DSNoSuchAlgorithmException, DSNoSuchProviderException 
    {
		KeyPairGenerator kpGen = null;
        try {
			// Unlike generateKey, there is no fallback to the default provider: a missing provider
			// or algorithm is an error.
			kpGen = KeyPairGenerator.getInstance(algorithm, provider); 
        } 
        catch (NoSuchAlgorithmException e) {
            throw new DSNoSuchAlgorithmException(e, -535625728, 11,
                                                 DSMessages.getString("DSTK0077"));
        } 
        catch (NoSuchProviderException e) {
            throw new DSNoSuchProviderException(e, -535625728, provider);
        }
		// keySize is in bits, and each call seeds the generator from a new SecureRandom.
		kpGen.initialize(keySize, new SecureRandom());
		return kpGen.generateKeyPair();
    }
   
    /**
     * Pairs the private key under keyAlias with the public key of that alias's certificate. It
     * returns null when the entry holds no private key or has no certificate.
     */
    public KeyPair getKeyPair() 
		throws DSNoSuchProviderException, DSCertificateException, DSPasswordNotFoundException, 
               DSUnrecoverableKeyException, DSKeyStoreException, DSNoSuchAlgorithmException
    {
       	KeyStore ks = loadKeyStore(false);
	
		Key key = null;
		try {
			key = ks.getKey(keyAlias, getKeyPassword(keyAlias));

			if (!(key instanceof PrivateKey))
				return null;
			
			Certificate cert = ks.getCertificate(keyAlias);
			if (cert == null)
				return null;
			
			return new KeyPair(cert.getPublicKey(), (PrivateKey)key);
		}
		catch (UnrecoverableKeyException e) {
			throw new DSUnrecoverableKeyException(e, -531365888, 1808);
		} catch (KeyStoreException e) {
			throw new DSKeyStoreException(e, -535625728, 1681);
		} catch (NoSuchAlgorithmException e) {
			throw new DSNoSuchAlgorithmException(e, -535625728, 11);
		}
    }

    /**
     * A single self-signed certificate is stored as a one-element chain.
     */
    public void addPrivateKeyAndCertificate(String label, PrivateKey privateKey, Certificate selfSignedCert)
    	throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, 
    		   DSPasswordNotFoundException, DSKeyStoreException 
    {
    	addPrivateKeyAndCertificateChain(label, privateKey, new Certificate[]{selfSignedCert});
    }
    /**
     * Stores privateKey with chain only after checking that they belong together. The chain must
     * not be empty, and chain[0] must hold the matching public key.
     */
    public void addPrivateKeyAndCertificateChain(String label, PrivateKey privateKey, Certificate[] chain)
    	throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, 
    		   DSPasswordNotFoundException, DSKeyStoreException 
    {		
    	try {
	        PublicKey publicKey = chain[0].getPublicKey();
			// The algorithm names must agree first, so an RSA private key with a DSA certificate
			// is rejected here.
			if( !privateKey.getAlgorithm().equals(publicKey.getAlgorithm())) {
				throw new DSKeyStoreException(new KeyStoreException("Different algorithm for private key ('"+
						privateKey.getAlgorithm()+"') and certificate ('"+publicKey.getAlgorithm()+"')"),
	            		-531365888 , 17);
			}
			
			// Only RSA pairs pass. Other algorithms are rejected even when both keys agree.
			if (!(publicKey instanceof RSAPublicKey) ||
	        	!(privateKey instanceof RSAPrivateKey))
			{
				throw new DSKeyStoreException(new KeyStoreException("Unsupported algorithm:"+publicKey.getAlgorithm()),
						-531365888 , 17);
	        }
			
	        RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;
	        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)privateKey;
	        // RSA keys belong together when they share a modulus. A private key from another pair
	        // differs here and is rejected before the store is touched.
	        if (!rsaPrivateKey.getModulus().equals(rsaPublicKey.getModulus()))
	            throw new DSKeyStoreException(new KeyStoreException("Certificate and private key don't match for label '"+label+"'"),
			                                      -531365888, 257);
			
			// The store is loaded, updated and saved in one step, with the label's key password
			// protecting the entry.
			KeyStore ks = loadKeyStore(false);
			ks.setKeyEntry(label, privateKey, getKeyPassword(label), chain);
		    saveKeyStore(ks);		
		} 

		catch (KeyStoreException e) { 
			throw new DSKeyStoreException(e, -535625728, 1696);
		} 
	}

    /**
     * Gets the private key associated with the given label
     *
     * @param label The alias name
     *
     */
    public PrivateKey getPrivateKey(String label) 
		throws DSKeyStoreException, NoSuchAlgorithmException, DSUnrecoverableKeyException, 
                      DSPasswordNotFoundException, DSNoSuchProviderException, DSCertificateException
	{

		// Delegates to getKey(String). It returns null when the entry holds a secret key or when
		// the alias is unknown.
		Key key = getKey(label);
        if (key instanceof PrivateKey)
        	return (PrivateKey)key;

		return null;
    }
    	
    /**
     * Gets the key  associated with the given label
     *
     * @param label The alias name
     *
     */
    public Key getKey(String label) 
		throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, 
               DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, 
               DSPasswordNotFoundException, DSUnrecoverableKeyException 
	{
       	KeyStore ks = loadKeyStore(false);
        try {
            // KeyStore.getKey returns null for an unknown alias, so this method yields null rather
            // than throwing in that case.
            return ks.getKey(label, getKeyPassword(label));
        } 
		catch (KeyStoreException e) {
			throw new DSKeyStoreException(e, -531365888, 1696);
		}
		catch (NoSuchAlgorithmException e) {
			throw new DSNoSuchAlgorithmException(e, -531365888, 11);
		}
		catch (UnrecoverableKeyException e) {
			throw new DSUnrecoverableKeyException(e, -531365888, 1808);
		}
    }

	public boolean isKeyEntry( String label ) 
		throws DSKeyStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSCertificateException, DSPasswordNotFoundException 
	{
       	KeyStore ks = loadKeyStore(false);
		try {
			// The result is false both for unknown aliases and for certificate-only entries.
			return (ks.containsAlias(label) && ks.isKeyEntry(label));
		}
		catch (KeyStoreException e) {
			throw new DSKeyStoreException(e, -531365888, 1696);
		}
	}
   

	public boolean containsAlias( String label ) 
		throws DSKeyStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSCertificateException, DSPasswordNotFoundException 
	{
       	KeyStore ks = loadKeyStore(false);
        try {
            // Each call reloads the store, so the answer reflects the current store contents.
            return ks.containsAlias(label);
        }
		catch (KeyStoreException e) {
			throw new DSKeyStoreException(e, -531365888, 1696);
		}
	}

    /**
     * Gets the certificate associated with the given label
     *
     * @param label The alias name
     *
     */
	public Certificate getCertificate( String label ) 
		throws DSKeyStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSCertificateException, DSPasswordNotFoundException 
	{
       	KeyStore ks = loadKeyStore(false);
        try {
            // Returns null when the alias is unknown. For a key entry, it returns the first
            // certificate of its chain.
            return ks.getCertificate(label);
        } 
		catch (KeyStoreException e) {
			throw new DSKeyStoreException(e, -531365888, 1696);
		}
	}

    /**
     * Returns the Certificate chain associated with the given label
     *
     */
	public Certificate[] getCertificateChain( String label ) 
		throws DSKeyStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSCertificateException, DSPasswordNotFoundException 
	{
       	KeyStore ks = loadKeyStore(false);
        try {
            // Returns the chain as stored, leaf first. It is null for an unknown alias or an entry
            // without a chain.
            return ks.getCertificateChain(label);
        } 
		catch (KeyStoreException e) {
			throw new DSKeyStoreException(e, -531365888, 1696);
		}
	}

    /**
     * Returns the aliases of the keystore
     *
     */
	public Enumeration aliases() 
		throws DSKeyStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSCertificateException, DSPasswordNotFoundException 
	{
		KeyStore ks = loadKeyStore(false);
        try {
            // The enumeration comes from a freshly loaded store, so later changes made through
            // this class do not show in it.
            return ks.aliases();
        } 
		catch (KeyStoreException e) {
			throw new DSKeyStoreException(e, -531365888, 1696);
		}
	}


    /**
     * Checks the alias entry type.
     *
     * @param label the keystore alias
     *
     */
	public boolean isCertificateEntry( String label )
		throws DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSCertificateException, DSPasswordNotFoundException, DSKeyStoreException 
	{
       	KeyStore ks = loadKeyStore(false);

        try {
            // Returns false for an unknown alias and for key entries.
            return ks.isCertificateEntry( label );
        } 
		catch (KeyStoreException e) {
			throw new DSKeyStoreException(e, -531365888, 1696);
		}
	}
    
	/**
     * Adds a certificate-only entry to the store.
     *
     * @param label the alias name
     * @param cert the certificate to be stored
	 */
	public void setCertificateEntry( String label, Certificate cert ) 
		throws DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSCertificateException, DSPasswordNotFoundException, DSKeyStoreException 
	{
		KeyStore ks = loadKeyStore(false);

        try {
            // An existing certificate entry under the same label is replaced. If the label names a
            // key entry, KeyStore throws, and the store is not saved.
            ks.setCertificateEntry(label, cert);
        } 
		catch (KeyStoreException e) {
			throw new DSKeyStoreException(e, -531365888, 1696);
		}

		saveKeyStore(ks);
	}

    /**
     * Loads the store onto the keyStore and optionally read private keys
     *
	 * @param hasPrivateKeys
	 * @param empty
     */
	private KeyStore loadKeyStore(boolean hasPrivateKeys, boolean empty) 
		throws DSNoSuchProviderException, DSKeyStoreException, DSPasswordNotFoundException,
			DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchAlgorithmException,
			DSCertificateException, DSCertStoreIOException, DSCertStoreNotFoundException 
	{
		KeyStore ks = null;
		
    	// The provider is prepared on every load, before the KeyStore instance is requested.
    	DSJCEProvider.init(storeType, storeName);
        try {
   			if (trc.isDebugEnabled())
   				trc.debug("Getting KeyStore Instance storeTypre: "+storeType+" provider: "+provider);

   			// The named provider is tried first. If it has no store of this type, the default
   			// provider list is searched; an unknown provider name is not retried.
   			ks = KeyStore.getInstance(storeType, provider);
		} catch (KeyStoreException kse) {
			try {
	   			if (trc.isDebugEnabled())
	   				trc.debug("Keystore not found for requested provider." +
	   						" Getting KeyStore from default provider, storeTypre: "+storeType);
	   			
	   			ks = KeyStore.getInstance(storeType);
			}
			catch (KeyStoreException e) {
				throw new DSKeyStoreException(e, -531365888, 1696);
			}
		}
		catch (NoSuchProviderException e) {
            throw new DSNoSuchProviderException(e, -531365888, 1744);
		}

		FileInputStream storeInStream = null;
		try {
			// PKCS#11 stores are opened with no stream but with the store password, and they are
			// returned before the empty flag is considered.
			if (storeType.equalsIgnoreCase("PKCS11") || storeType.equalsIgnoreCase("PKCS11KeyStore")) {
				ks.load(null, getStorePassword());
				return ks;
			}
			
			// With empty=false, the file at storeName is read using the store password. With
			// empty=true, a new in-memory store is created and no file is touched.
			if (!empty) {
				storeInStream = new FileInputStream(storeName);
				ks.load(storeInStream, getStorePassword());
			}
			else
				ks.load(null, null);
			
			return ks;
	   	} 
		catch (FileNotFoundException e) {
			// hasPrivateKeys selects the exception family: key-store exceptions when true,
			// certificate-store exceptions when false.
			if (hasPrivateKeys)
				throw new DSKeyStoreNotFoundException( e, -531365888, 
				   					         		   storeName);
			else
				throw new DSCertStoreNotFoundException( e, -531365888, 0,
				   					         		    storeName);
		}
		catch (IOException e) {
			if (hasPrivateKeys)
				throw new DSKeyStoreIOException( e, -531365888,
										 		1681);
			else
				throw new DSCertStoreIOException( e, -531365888,
												  1860);
		}  
		catch (NoSuchAlgorithmException e) {
			throw new DSNoSuchAlgorithmException( e, -531365888, 1848);
		} 
		catch (CertificateException e) {
			throw new DSCertificateException( e, -531365888, 1536);
		} 
		finally {
			// A failed close is only logged, so a store that loaded successfully is still
			// returned.
			if (storeInStream != null) {
				try {
					storeInStream.close();
				} catch (IOException e) {
					if (trc.isErrorEnabled())
						trc.error("Unable to close keystore file input stream", e);
				}
			}
		}
	}
	
    /**
	 * Compares two encoded certificates byte by byte
     */
	private boolean compareCerts(byte[] cert1, byte[] cert2) {
		// Lengths are compared first, so arrays of different lengths return false without a scan.
		// The result equals Arrays.equals for non-null arrays.
		if (cert1.length != cert2.length)
			return false;

		for (int i = 0; i < cert1.length; i++) {
			if (cert1[i] != cert2[i])
				return false;
		}
			
		return true;
	}
         
	private AlgorithmID getAlgorithmID(String certAlgo) throws DSNoSuchAlgorithmException {
       AlgorithmID algorithm = null;
       // The lookup upper-cases the name, so "sha256WithRSA" becomes "SHA256WITHRSA" and resolves
       // to sha256WithRSAEncryption. An unregistered name throws.
       if (algorithms.containsKey(certAlgo.toUpperCase()))
    	   algorithm = (AlgorithmID) algorithms.get(certAlgo.toUpperCase());
       else
    	   throw new DSNoSuchAlgorithmException(
    			new NoSuchAlgorithmException(DSMessages.format("DSTK0045", certAlgo)), 
    			-535625728, 1848);
       return algorithm;
	}

	private iaik.x509.X509Certificate generateCertificate(String subject, int days, String keyUsage, String extKeyUsage, 
			                                              boolean isCA, PrivateKey privateKey, PublicKey publicKey, 
			                                              AlgorithmID certAlgo, iaik.x509.X509Certificate issuerCert) 
		throws DSNoSuchAlgorithmException, DSCertificateException 
	{
		try {
			// The subject must be an RFC 2253 string; a malformed one raises
			// DSCertificateException.
			RFC2253NameParser parser = new RFC2253NameParser(subject);
			
			Name subjectName = parser.parse();
			Name issuerName = null;
			// With an issuer certificate, the issuer name is that certificate's subject; otherwise
			// the certificate is issued by its own subject.
			if (issuerCert != null)
				issuerName = (Name)issuerCert.getSubjectDN(); 
			else
				issuerName = subjectName;
							
			Date from = new Date();                      
			// Validity runs from now to now plus days whole days; for example, days=30 adds
			// 2,592,000,000 ms.
			Date to = new Date(System.currentTimeMillis()+(days*MSEC_PER_DAY)); 
	      	
			iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate();
			// Every certificate gets a fresh serial from generateSerialNumber.
			cert.setSerialNumber(generateSerialNumber());
			cert.setSubjectDN(subjectName);
			cert.setPublicKey(publicKey);        
			cert.setIssuerDN(issuerName);
			cert.setValidNotBefore(from);
			cert.setValidNotAfter(to);
			
			if (keyUsage != null && keyUsage.length() > 0) {
				KeyUsage ku = getKeyUsage(keyUsage);
				// The test compares names, so a certificate whose issuer certificate has the same
				// subject is treated the same way as a self-signed one.
				if (issuerName.equals(subjectName)) {
					// self-signed: allow certificate signing (keyCertSign)
					int keyUsageInt = ku.get();
					// 0x20 is 32, the keyCertSign value in keyUsages, so "digitalSignature" alone
					// (1) becomes 33.
					keyUsageInt |= 0x20;
					ku.set(keyUsageInt);
				}
				// Key usage is marked critical. Extended key usage below is added without setting
				// criticality here.
				ku.setCritical(true);
				cert.addExtension(ku);
			}
			
			if (extKeyUsage != null && extKeyUsage.length() > 0) {
				cert.addExtension(getExtKeyUsage(extKeyUsage));
			}
			
			// CA certificates get a critical BasicConstraints extension with a path length of 1,
			// which allows at most one further CA certificate below it.
			if (isCA) {
				iaik.x509.extensions.BasicConstraints basicConstraints = new iaik.x509.extensions.BasicConstraints(true);
				basicConstraints.setCritical(true);
				basicConstraints.setPathLenConstraint(1);
				cert.addExtension(basicConstraints);
			}
			
			// Key identifiers are added only for certificates issued from another certificate. The
			// SubjectKeyIdentifier is derived from the new public key, and the
			// AuthorityKeyIdentifier is added only when the issuer carries one.
			if (issuerCert != null) {
				SubjectKeyIdentifier ski = new SubjectKeyIdentifier(publicKey);
				ski.setCritical(false);
				cert.addExtension(ski);
				SubjectKeyIdentifier issuerSki = (SubjectKeyIdentifier) issuerCert.getExtension( SubjectKeyIdentifier.oid );
				byte[] keyID = (issuerSki != null) ? issuerSki.get() : null;
				if (keyID != null) {
					AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier( keyID );
					aki.setCritical(false);
					cert.addExtension(aki);
				}
			}
			
			// sign certificate with the private key
			cert.sign(certAlgo, privateKey);
			
			return cert;		        	
		}
		catch( RFC2253NameParserException e ) {
			throw new DSCertificateException(e, -535625728, 1536);
		}
		catch (InvalidKeyException e) {
			throw new DSIllegalArgumentException(e, -531365888, 1632);
		}
		catch (NoSuchAlgorithmException e) {
			throw new DSNoSuchAlgorithmException(
					new NoSuchAlgorithmException(DSMessages.format("DSTK0045", certAlgo.getName())),
					-531365888, 1848);
		}
		catch (CertificateException e) {
			throw new DSCertificateException(e, -531365888, 1536);
		}
		catch (X509ExtensionException e) {
			throw new DSCertificateException(e, -531365888, 1536);
		}
		catch (CodingException e) {
			throw new DSCertificateException(e, -531365888, 1536);
		}
	}
	
	/**
	 * A null input falls back to the MyToken/ExtKeyUsage configuration property. Names are matched
	 * case-insensitively after trimming, and unknown names are skipped silently; for example
	 * "sslServerAuth, foo" yields one purpose.
	 */
	private ExtendedKeyUsage getExtKeyUsage(String keyUsage) 
	{
		List extKeyUsageList = new ArrayList();
		
		if (keyUsage == null)
			keyUsage = DSConfig.getInstance().getProperty("MyToken", "ExtKeyUsage");
		
		keyUsage = keyUsage.toLowerCase();
		StringTokenizer strTok = new StringTokenizer(keyUsage, ",");
		while (strTok.hasMoreTokens()) {
			String extKeyUsage = (String) strTok.nextToken().trim();

			if (extKeyUsages.containsKey(extKeyUsage)) {
				ObjectID keyUsageValue = (ObjectID) extKeyUsages.get(extKeyUsage);
				extKeyUsageList.add(keyUsageValue);
			}
		}
		
		// Purposes keep their input order, and an input with no recognised names yields an
		// extension with an empty purpose list.
		return new ExtendedKeyUsage((ObjectID[]) extKeyUsageList.toArray(new ObjectID[extKeyUsageList.size()]));
	}
	
	/**
	 * Parses like getExtKeyUsage, with the MyToken/KeyUsage property as the default. Recognised
	 * bits are ORed, so "keyCertSign,crlSign" gives 32 | 64 = 96; duplicates change nothing, and
	 * unknown names add no bits.
	 */
	private KeyUsage getKeyUsage(String keyUsage)
	{
		int keyUsageInt = 0;

		if (keyUsage == null)
			keyUsage = DSConfig.getInstance().getProperty("MyToken", "KeyUsage");
		
		keyUsage = keyUsage.toLowerCase();
		StringTokenizer strTok = new StringTokenizer(keyUsage, ",");
		while (strTok.hasMoreTokens()) {
			String keyUsageTok = (String) strTok.nextToken().trim();
			Integer keyUsageValue = (Integer) keyUsages.get(keyUsageTok);
			if (keyUsageValue != null)
				keyUsageInt |= keyUsageValue.intValue();
		}
		
		return new KeyUsage(keyUsageInt);
	}
	
	/**
	 * Wraps a single certificate as a one-element chain.
	 */
	private void setKeyEntry(String label, PrivateKey privateKey, Certificate certificate) 
			throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, 
			DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException 
	{
		setKeyEntry(label, privateKey, new Certificate[]{certificate});
	}
	
	/**
	 * Loads the store, sets the entry under the label's key password, and saves it. An existing
	 * entry under label is replaced.
	 */
	private void setKeyEntry(String label, PrivateKey privateKey, Certificate[] certificates) 
			throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, 
			DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException 
	{
		KeyStore ks = loadKeyStore(false);
		try {
			ks.setKeyEntry(label, privateKey, getKeyPassword(label), certificates);
		} catch (KeyStoreException e) {
			throw new DSKeyStoreException(e, -531365888, 1696);
		}
		saveKeyStore(ks);
	}
}
