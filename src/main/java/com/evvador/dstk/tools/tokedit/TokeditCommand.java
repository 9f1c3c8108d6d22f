package com.evvador.dstk.tools.tokedit;

import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateNotFoundException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyNotFoundException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.DSUnsupportedMethodException;
import com.evvador.dstk.datamanager.DSJavaKeyStore;
import com.evvador.dstk.datamanager.DSPrivateKey;
import com.evvador.dstk.format.PrintfFormat;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.ssh.DSSshPublicKey;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import iaik.security.provider.IAIK;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PasswordFinder;

import sun.security.rsa.RSAPrivateCrtKeyImpl;

/**
 * The "tokedit" shell program (lite version) 
 */
public class TokeditCommand extends DSAbstractTokeditCommand {

	/** The Constant CERTIFICATE_TYPE. */
	private final static String CERTIFICATE_TYPE  = "Cert  (1)";
	
	/** The Constant PRIVATE_KEY_TYPE. */
	private final static String PRIVATE_KEY_TYPE  = "Pri-K (3)  ";
	
	/** The Constant PUBLIC_KEY_TYPE. */
	private final static String PUBLIC_KEY_TYPE   = "Pub-K (2)  ";

	/** The Constant SECRET_KEY_TYPE. */
	private final static String SECRET_KEY_TYPE   = "Sym-K (4)  ";
	
	/** The Constant CN_HIDDEN. */
	// Raw string of hidden certificate. This is generated with 
	// self-signed private key when key has no certificate associated
	private final static String CN_HIDDEN = "CN=HIDDEN_CERT_";
	
	/** The Constant OPENSSH_DEF_KEY_USAGE. */
	private static final String OPENSSH_DEF_KEY_USAGE     = "digitalSignature,keyEncipherment";
	
	/** The Constant OPENSSH_DEF_SUBJECT. */
	private static final String OPENSSH_DEF_SUBJECT       = "OU=SSH self-signed keys,O=ExampleCorp,C=IT";
	
	/** The Constant OPENSSH_DEF_DAYS. */
	private static final int    OPENSSH_DEF_DAYS          = 100 * 365;
	
	/** The Constant OPENSSH_DEF_EXT_KEY_USAGE. */
	private static final String OPENSSH_DEF_EXT_KEY_USAGE = "any";

	/** The Constant PEM_ENCODING. */
	private static final int PEM_ENCODING  = 1;
	
	/** The Constant DER_ENCODING. */
	private static final int DER_ENCODING  = 0;

	/** The sk types. */
	private static String [] skTypes = { "DES", 
										 "TripleDES",
										 "RC2",
										 "RC4", 
										 "AES" };


    /**
	 * The key store.
	 */
    private DSJavaKeyStore keyStore = null;
    
    /** the trace object */
	private static DSTrc trc = DSLogFactory.getTrc( "F_TOKEDITLITE", TokeditCommand.class);
	
	/**
	 * Instantiates a new dS tokedit command.
	 *
	 * @param keyStore the key store
	 */
	public TokeditCommand(DSJavaKeyStore keyStore){
		// The cast selects the Reader overload of the superclass constructor. With three bare
		// nulls, the StringReader overload would apply as well.
		super((Reader)null, null, null);
       	init(keyStore);
	}

	/**
	 * Instantiates a new dS tokedit command.
	 */
	public TokeditCommand() {
		this(null);
       	init( keyStore);
	}

	/**
	 * Instantiates a new dS tokedit command.
	 *
	 * @param keyStore the key store
	 * @param in the in
	 * @param out the out
	 * @param err the err
	 */
	public TokeditCommand(DSJavaKeyStore keyStore, Reader in, PrintWriter out, PrintWriter err) {
		super(in, out, err);
       	init( keyStore);
	}

    /**
     * Instantiates a new dS tokedit command.
     *
     * @param keyStore the key store
     * @param strIn the str in
     * @param strOut the str out
     * @param strErr the str err
     */
    public TokeditCommand(DSJavaKeyStore keyStore, StringReader strIn, StringWriter strOut, StringWriter strErr ) {
        super(strIn, strOut, strErr);
        init( keyStore);
    }

	/**
	 * Token generation. Generate a new token in the filesystem
	 * (actually is a java keystore).
	 *
	 * @param soPin the so pin
	 * @param UserPin the user PIN
	 * @param label the token label
	 * @param fileout the file to save
	 * 
	 * @throws Exception the exception
	 */
	public void TOKCREA(String  soPin,
			            String  UserPin,
			            String  label,
			            String  fileout
						) throws Exception{

		// The user PIN becomes the store password, and fileout becomes the store file.
		keyStore.setStorePassword(UserPin);
		keyStore.setStoreName(fileout);
		keyStore.createNew();
		out.println( "New token successfully GENERATED");
		out.flush();
	}

	/**
	 * Lists the contents of the token
	 * 
	 * @throws Exception
	 */
	public void LIST() throws Exception{
		 LinkedHashMap map = getNormalizedList( keyStore);
		 TokeditKeyEntry entry;
		 Iterator nav = map.entrySet().iterator();
		 boolean flag = true; // to avoid problems in case of thrown exception
		 
		 out.println(" Hd | Type (cod) | Label      | ID ");
		 out.flush();
		 out.println("----|------------|------------|---------------------------------");
		 out.flush();
		 
		 try {
            PrintfFormat printf = new PrintfFormat( "%3d |  %8s | %-10s | %s");
            while( nav.hasNext()) {
			 	entry = (TokeditKeyEntry)((Map.Entry) nav.next()).getValue();
			 	String type = entry.getType();
			 	String label= entry.getLabel();
			 	String id   = entry.getID();
			 	// The type is trimmed so the padding inside the type constants does not shift the
			 	// column.
			 	out.println( printf.sprintf( new Object[]{new Integer(entry.getHandle()), type.trim(), label, id}));
	    		out.flush();
			}
	    } catch (Exception e) {
	    	flag = false;
			throw e;
	    } finally {
		    if( flag) {
		    	out.flush();
		    }
		}
	}

	/**
	 * Generate Asymmetric keys and PKCS#10 Certificate REQuest
	 * 
	 * @param label the object label
	 * @param keySize the key size
	 * @param crqFile the crq file
	 * 
	 * @throws DSIOException the dS IO exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws KeyStoreException the key store exception
	 * @throws InvalidKeyException the invalid key exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchProviderException the no such provider exception
	 * @throws SignatureException the signature exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 */
	public void AKEYGEN(String  label, 
			            int     keySize,
			            String  crqFile) throws DSIOException, DSCertificateException, DSPasswordNotFoundException, KeyStoreException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException{

			keyStore.setKeyAlias( label);
			DSConfig config = DSConfig.getInstance();
	        // Parameters for generated key, and self-signed certificate. There could be of any kind
	        String subject  = config.getProperty( "MyToken", "Subject");
	        // Subject, key usage and extended key usage of the request all come from the MyToken
	        // configuration section, not from the caller.
	        String keyUsage = config.getProperty( "MyToken", "KeyUsage");
	        String extKeyUsage = config.getProperty( "MyToken", "ExtKeyUsage");
			// SHA1 is default
	        AlgorithmID certAlgo = AlgorithmID.sha1WithRSAEncryption;
	        
	        // Generate a key pair
	        KeyPair keyPair = keyStore.getKeyPair();
	        // An existing key pair under the label is reused, so a second run only writes a new
	        // request. keySize is used only when a new pair is generated.
	        if( keyPair == null) { 
	        	keyPair = keyStore.generateKeyPair( AlgorithmID.rsa.getName(), keySize);
				// In order to have all attributes in every label, generate a fake certificate
		        // Take now as timestamp 
	    		SimpleDateFormat df = new SimpleDateFormat("yyyyMM-ddHHmmss");
	    		String now = df.format( new Date());
	    		String dummySubject = CN_HIDDEN + now;
	    		// A newly generated pair gets a hidden self-signed certificate with 0 validity
	    		// days. This gives the key entry a certificate chain, which LIST, DUMPCR and
	    		// P12EXP all treat as absent.
	    		keyStore.generateCertificate( label, 0, keySize, dummySubject, "", OPENSSH_DEF_EXT_KEY_USAGE, keyPair.getPrivate(), keyPair.getPublic(), certAlgo);
	        }
	        // Generate and write to disk CERTIFICATE REQUEST
	        CertificateRequest pkcs10Csr =
				keyStore.generatePKCS10Request( certAlgo, 
						                       getNormalizedSubject( subject),
							                   keyPair.getPublic(), 
							                   keyPair.getPrivate(), 
							                   keyUsage, 
							                   extKeyUsage);
				// Encode in PEM
	        writeObjectToFile( PEM_ENCODING, crqFile, pkcs10Csr);
	        out.println( "Asymmetric keys and certificate request successfully GENERATED");
	        out.flush();
	}
	
	/**
	 * Generate Asymmetric keys and PKCS#10 Certificate REQuest
	 * 
	 * @param label the object label
	 * @param crqFile the crq file
	 * 
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSIOException the dS IO exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws InvalidKeyException the invalid key exception
	 * @throws KeyStoreException the key store exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchProviderException the no such provider exception
	 * @throws SignatureException the signature exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 */
	public void AKEYGEN(String label, 
	                    String crqFile) throws DSCertificateException, InvalidKeyException, DSPasswordNotFoundException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, DSIOException, UnrecoverableKeyException{
    	DSConfig config = DSConfig.getInstance();
        // The key size comes from MyToken/KeySize in the configuration.
        int keySize = config.getIntProperty( "MyToken", "KeySize");
        AKEYGEN( label, keySize, crqFile);
    }

	/**
	 * Generate Asymmetric keys and PKCS#10 Certificate REQuest, with the key size as the command
	 * line gives it (every argument arrives as a String).
	 * 
	 * @param label the object label
	 * @param keySize the key size, a decimal number
	 * @param crqFile the crq file
	 */
	public void AKEYGEN(String label, 
	                    String keySize,
	                    String crqFile) throws DSCertificateException, InvalidKeyException, DSPasswordNotFoundException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, DSIOException, UnrecoverableKeyException{
		int size = 0;
		try {
			size = Integer.parseInt( keySize);
		} catch( NumberFormatException e) {
			throw new DSIllegalArgumentException( new IllegalArgumentException( "Key size is not valid: '" + keySize + "'"), -534183936, 1632);
		}
		AKEYGEN( label, size, crqFile);
	}

	/**
	 * Import.
	 * 
	 * @param objType the object type as int
	 * @param format the format
	 * @param dataIn the file input stream
	 * @param label the object label
	 * @param pwd the password of the encrypted private key
	 * @param application the application
	 * 
	 * @throws DSCertStoreException the dS cert store exception
	 * @throws DSCertPathBuilderException the dS cert path builder exception
	 * @throws DSCertStoreNotFoundException the dS cert store not found exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSIOException the dS IO exception
	 * @throws DSKeyStoreException the dS key store exception
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws UnrecoverableEntryException the unrecoverable entry exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 */
	@SuppressWarnings("resource")
	public void IMPORT(String  objType, 
			           String  format, 
			           InputStream  dataIn, 
			           String  label,
			           String  pwd,
			           String  application) throws DSNoSuchProviderException, DSPasswordNotFoundException, DSCertificateException, DSKeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, UnrecoverableKeyException, DSCertStoreNotFoundException, DSCertStoreException, DSCertPathBuilderException, DSIOException{
		int type = getObjectType(objType);
		Certificate     cert = null;
        PrivateKey      key  = null;
        boolean         imported = false;
        // Only object types 1 (certificate) and 3 (private key) are accepted, and this is checked
        // before any input is read.
        if (type != 1 && type != 3) {
        	printout( "IMPORT command is supported only for certificate or private key objects");
        	throw new DSUnsupportedMethodException(-534183936, TokeditCommand.class, "IMPORT");
        }
        
		try {
		    // If key with same label exists - Import will be only one time possible
		    boolean isKeyEntry = keyStore.isKeyEntry( label);
		    // On an existing key entry only one part is parsed. The other stays null and
		    // importKeyEntry fills it from the store.
		    if( isKeyEntry) {
                if( type == 1 ) {
                  CertificateFactory cf = CertificateFactory.getInstance("X.509");
                  cert = cf.generateCertificate( dataIn);
                } else {
            		// Private key is a PKCS8 encrypted object
                	assertPassword( pwd);
                	// The input must be a PKCS#8 EncryptedPrivateKeyInfo. The password must be 8
                	// to 64 characters before decryption is attempted.
                	EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo( dataIn);
                	key = epki.decrypt( pwd);
                }
                imported = importKeyEntry( label, key, cert, null);
                if( !imported) {
                  throw new DSKeyStoreException( new KeyStoreException( "Certificate and private key with label '" + label + "' already exists."), -534183936, 1123);
                }
            } else {
            	// does not exists certificate nor private key
            	// Only private key import
                if( type != 3 ) {
                  // A new label can be created only from a private key; a certificate alone is
                  // rejected.
                  throw new DSKeyStoreException( new KeyStoreException( "No Private key or certificate found for label '" + label + "'"), -534183936, 257);
                }
                // do private key bundle
                keyStore.setKeyAlias( label);
        		// Private key is a PKCS8 encrypted object
            	assertPassword( pwd);
            	// expect encrypted PKCS8 encoded key
            	EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo( dataIn);
            	// Key decrypt
            	key = epki.decrypt( pwd);
            	// translate to generic private key
            	if(  key instanceof RSAPrivateCrtKeyImpl){
            		// Only a key that decrypts into the JDK RSA CRT key class is accepted. The
            		// private key is rebuilt through the BC provider with all its CRT fields (the
            		// software token stores only CRT keys), and the public key from modulus and
            		// public exponent.
            		KeyFactory fact = KeyFactory.getInstance("RSA", "BC");
            		RSAPrivateCrtKeyImpl crtImpl = (RSAPrivateCrtKeyImpl)key;
            		RSAPrivateCrtKeySpec serPrivateSpec = new RSAPrivateCrtKeySpec(
            				crtImpl.getModulus(), crtImpl.getPublicExponent(), crtImpl.getPrivateExponent(),
            				crtImpl.getPrimeP(), crtImpl.getPrimeQ(), crtImpl.getPrimeExponentP(),
            				crtImpl.getPrimeExponentQ(), crtImpl.getCrtCoefficient());
            		PrivateKey serverPrivateKey = fact.generatePrivate(serPrivateSpec);
            		RSAPublicKeySpec serPublicSpec = new RSAPublicKeySpec(crtImpl.getModulus(), crtImpl.getPublicExponent());
            		PublicKey serverPublicKey = fact.generatePublic(serPublicSpec);
                	KeyPair pair = new KeyPair( serverPublicKey, serverPrivateKey);
                	
                	// Parameters for generated key, and self-signed certificate. There could be of any kind
            		SimpleDateFormat df = new SimpleDateFormat("yyyyMM-ddHHmmss");
            		String now = df.format( new Date());
            		String dummySubject = CN_HIDDEN + now;
                    DSConfig config = DSConfig.getInstance();
                    int keySize = config.getIntProperty( "MyToken", "KeySize");
	        		keyStore.generateCertificate( label, 0, keySize, dummySubject, "", OPENSSH_DEF_EXT_KEY_USAGE, pair.getPrivate(), pair.getPublic(), AlgorithmID.sha1WithRSAEncryption);
                
                    // The imported key comes without a certificate, so a hidden self-signed one is
                    // generated. A private key entry is always stored together with a certificate
                    // chain.
                    Certificate storeCertificate = keyStore.generateCertificate( label, 0, keySize, dummySubject, "", OPENSSH_DEF_EXT_KEY_USAGE, pair.getPrivate(), pair.getPublic(), AlgorithmID.sha1WithRSAEncryption);
                    imported = importKeyEntry( label, pair.getPrivate(), storeCertificate, null);
                    if( !imported) {
                      throw new DSKeyStoreException( new KeyStoreException( "Certificate and private key with label '" + label + "' already exists."), -534183936, 1123);
                    }
            	} else {
            		throw new DSKeyStoreException( new KeyStoreException( "Invalid private key provided"), -534183936, 1290);
            	}
            }
		    
        } catch( CertificateException e) {
        	// CertificateException and InvalidKeyException extend GeneralSecurityException, so
        	// their catches must stay ahead of it. The compiler rejects the reverse order.
        	throw new DSCertificateException( e, -534183936, 1536);
        } catch( InvalidKeyException e) {
        	throw new DSIllegalArgumentException( e, -531365888, 1632);
        } catch( IOException e) {
        	throw new DSIOException( e, -534183936, 1680);
        } catch (GeneralSecurityException e) {
        	throw new DSIOException( e, -534183936, 1680);
		}
	    printout( DSMessages.getString( "DSTK0241", false));
	}

	/**
	 * Import.
	 *
	 * @param objType the object type as string
	 * @param format the format
	 * @param fileIn the file to import
	 * @param label the object label
	 * @param pwd the password of the encrypted private key
	 * 
	 * @throws DSCertStoreException the dS cert store exception
	 * @throws DSCertPathBuilderException the dS cert path builder exception
	 * @throws DSCertStoreNotFoundException the dS cert store not found exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSIOException the dS IO exception
	 * @throws DSKeyStoreException the dS key store exception
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws UnrecoverableEntryException the unrecoverable entry exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 */
	public void IMPORT(String  objType, 
                       String  format, 
                       String  fileIn, 
                       String  label,
                       String  pwd) throws DSNoSuchProviderException, DSCertificateException, 
               							   DSKeyStoreException, DSPasswordNotFoundException, 
               							   DSIOException, NoSuchAlgorithmException, 
               							   UnrecoverableEntryException, UnrecoverableKeyException, 
               							   DSCertStoreNotFoundException, DSCertStoreException, 
               							   DSCertPathBuilderException{
		IMPORT( objType, format, fileIn, label, pwd, "");       
	}

	/**
	 * Import.
	 *
	 * @param objType the object type as string
	 * @param format the format
	 * @param fileIn the file to import
	 * @param label the object label
	 * 
	 * @throws DSCertStoreException the dS cert store exception
	 * @throws DSCertPathBuilderException the dS cert path builder exception
	 * @throws DSCertStoreNotFoundException the dS cert store not found exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSIOException the dS IO exception
	 * @throws DSKeyStoreException the dS key store exception
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws UnrecoverableEntryException the unrecoverable entry exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 */
	public void IMPORT(String  objType, 
                       String  format, 
                       String  fileIn, 
                       String  label) throws DSNoSuchProviderException, DSCertificateException, 
               							   DSKeyStoreException, DSPasswordNotFoundException, 
               							   DSIOException, NoSuchAlgorithmException, 
               							   UnrecoverableEntryException, UnrecoverableKeyException, 
               							   DSCertStoreNotFoundException, DSCertStoreException, 
               							   DSCertPathBuilderException{
		IMPORT( objType, format, fileIn, label, "");       
	}

	/**
	 * Import.
	 *
	 * @param objType the object type as string
	 * @param format the format
	 * @param fileIn the file to import
	 * @param label the object label
	 * @param pwd the password of the encrypted private key
	 * @param application the application
	 * 
	 * @throws DSCertStoreException the dS cert store exception
	 * @throws DSCertPathBuilderException the dS cert path builder exception
	 * @throws DSCertStoreNotFoundException the dS cert store not found exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSIOException the dS IO exception
	 * @throws DSKeyStoreException the dS key store exception
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws UnrecoverableEntryException the unrecoverable entry exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 */
	public void IMPORT(String  objType, 
                       String  format, 
                       String  fileIn, 
                       String  label,
                       String  pwd,
                       String  application) throws DSNoSuchProviderException, DSCertificateException, 
                						           DSKeyStoreException, DSPasswordNotFoundException, 
                						           DSIOException, NoSuchAlgorithmException, 
                						           UnrecoverableEntryException, UnrecoverableKeyException, 
                						           DSCertStoreNotFoundException, DSCertStoreException, 
                						           DSCertPathBuilderException{
	    try {
		  FileInputStream inStream = new FileInputStream( fileIn);
		  try {
		    IMPORT( objType, format, inStream, label, pwd, application );
		  } finally {
		    try {
		      inStream.close();
		    } catch( IOException e) {
		      // nothing to do on close
		    }
		  }
	    } catch( FileNotFoundException e) {
	    	throw new DSIOException( e, -534183936, 1600);
	    }
	}
	
	/**
	 * Self-Signed Certificate GENerator
	 * 
	 * @param label the label
	 * @param selfSignedCertFile the certificate file
	 * @throws DSNoSuchProviderException
	 * @throws DSKeyStoreNotFoundException
	 * @throws DSKeyStoreIOException
	 * @throws DSKeyStoreException
	 * @throws DSNoSuchAlgorithmException
	 * @throws DSCertificateException
	 * @throws DSSignatureException
	 * @throws DSPasswordNotFoundException
	 * @throws DSIOException
	 * @throws CertificateEncodingException
	 */
	public void SSCHGEN( String label, 
	                     String selfSignedCertFile) throws DSNoSuchProviderException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSSignatureException, DSPasswordNotFoundException, DSIOException, CertificateEncodingException {
    	// All certificate parameters come from the MyToken configuration section. The caller
    	// supplies only the label and the output file, which is written as DER.
    	DSConfig config = DSConfig.getInstance();
        String subject  = config.getProperty( "MyToken", "Subject");
        int    days     = config.getIntProperty( "MyToken", "Validity");
        int    keySize  = config.getIntProperty( "MyToken", "KeySize");
        String keyUsage = config.getProperty( "MyToken", "KeyUsage");
        String extKeyUsage = config.getProperty( "MyToken", "ExtKeyUsage");
        Certificate cert = null;
    
        // Generate self-signed certificate (of course without a CA certificate)
        cert = keyStore.generateCertificate( label, days, keySize, subject, keyUsage, extKeyUsage, null, null, AlgorithmID.sha1WithRSAEncryption, false);
        // Write generated certificate output to DER file
        writeObjectToFile( DER_ENCODING, selfSignedCertFile, cert);
        out.println( "Asymmetric keys and self-signed certificate successfully GENERATED");
        out.flush();
	}

	/**
	 * PKCS#12 EXPort
	 * 
	 * @param type the type
	 * @param fileOut the file out
	 * 
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSIOException the dS IO exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws KeyStoreException the key store exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchProviderException the no such provider exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 */
	public void P12EXP( String type, 
			            String fileOut) throws DSIOException, DSCertificateException, KeyStoreException, DSPasswordNotFoundException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException{
		this.P12EXP( type, fileOut, null);
	}
	
	/**
	 * PKCS#12 EXPort
	 * 
	 * @param type the type (0, 1, 2)
	 * @param fileOut the file out
	 * @param passwd the label in case of type 0 or password in other cases (if not set, password will be requested)
	 * 
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSIOException the dS IO exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws KeyStoreException the key store exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchProviderException the no such provider exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 */
	public void P12EXP( String type, 
	                    String fileOut,
	                    String passwd) throws DSIOException, DSCertificateException, KeyStoreException, DSPasswordNotFoundException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException{
		P12EXP( type, fileOut, passwd, null);
	}
	
	
	/**
	 * PKCS#12 EXPort
	 * 
	 * @param typeS the type of export (0=key entry of label, 1=all key entries with certificate, 2=all entries)
	 * @param fileOut the file out
	 * @param labelOrPassword the label in case of type 0 or password in other cases (if not set, password will be requested)
	 * @param passwdParam the password in case of type 0 (if not set, password will be requested)
	 * 
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSIOException the dS IO exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws KeyStoreException the key store exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchProviderException the no such provider exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 */
	public void P12EXP( String typeS, 
			            String fileOut, 
			            String labelOrPassword,
			            String passwdParam ) throws DSIOException, DSCertificateException, KeyStoreException, DSPasswordNotFoundException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException{
		if( trc.isCallEnabled()) {
			trc.call( "P12EXP", new Object[]{ "type",    typeS, 
					                          "fileOut", fileOut});
		}
		try {
			int type         = 0;
			String password = null;
			String [] aliases = null;
			try {
				type = Integer.parseInt( typeS);
			} catch( NumberFormatException e) {
				throw new DSIllegalArgumentException( new IllegalArgumentException( "Type is not valid: 0,1,2 are allowed."), -534183936, 1632);
			}
			// Type 0 exports one label and uses passwdParam as password. Types 1 and 2 take all
			// aliases and use labelOrPassword as password.
			switch( type) {
				case 0:
					String label = labelOrPassword;
					password     = passwdParam;
					if( label == null) {
						throw new DSIllegalArgumentException( new IllegalArgumentException("Required parameter missing if type is '1': label"), -534183936, 1632);
					}
					if( !keyStore.containsAlias(label)) {
						throw new DSIllegalArgumentException( new IllegalArgumentException( "No Key and Certificate found for label '" + label + "'"), -534183936, 38);
					}
					// Certificate with subjectDN set to CN_HIDDEN is considered not existent
					Certificate cert = keyStore.getCertificate( label);
					// A label whose certificate is hidden counts as not found, as in LIST and
					// DUMPCR.
					if( isHiddenCertificate( cert)) {
						throw new DSIllegalArgumentException( new IllegalArgumentException( "No Key and Certificate found for label '" + label + "'"), -534183936, 38);
					}
					aliases = new String[] {label};
					break;
				case 1:
				case 2:
					// all aliases of the key store
					label = null;
					password = labelOrPassword;
					Enumeration allElements = keyStore.aliases();
					List l = new ArrayList();
					while(  allElements.hasMoreElements()){
						l.add(  allElements.nextElement());
					}
					aliases = new String[l.size()];
					aliases = (String [])l.toArray( aliases);
					break;
				default:
					throw new DSIllegalArgumentException( new IllegalArgumentException( "Type is not valid: 0,1,2 are allowed."), -534183936, 1632);
			}
			
			// A null password falls back to an interactive prompt. The same password protects
			// every exported key entry and the file itself.
			if( password == null) {
				password = enterMaskedPasswordInteractive( "DSTK0218");
			}
			// The IAIK provider is registered in init, which every constructor runs.
			KeyStore p12KeyStore = KeyStore.getInstance( "PKCS12", "IAIK");
			// A KeyStore must be loaded before entries can be set. A null stream gives an empty
			// in-memory PKCS12 store.
			p12KeyStore.load( null, null);
			
			//  Depending on parameter type, write in p12 file key or certificate entries
			// process all aliases
			for( int i=0; i<aliases.length; i++){
                Certificate cert = null;
                Key         key  = null;
                String alias = aliases[i];
				// Types 0 and 1 export only private keys that have a visible certificate. Secret
				// keys, keys without a certificate and keys with a hidden certificate are skipped.
				if( type == 1 || type == 0) {
                   if( keyStore.isKeyEntry( alias)) {
					  key = keyStore.getKey( alias);
					  if( key instanceof PrivateKey) {
						cert = keyStore.getCertificate( alias);
						// If certificate is hidden certificate, ignore it
						if( cert != null) {
						  if( !isHiddenCertificate( cert)) {
							Certificate [] chain = keyStore.getCertificateChain( alias);	
							// A missing chain falls back to the single certificate.
							if( chain == null) {
								chain = new Certificate [] { cert };
							}
							p12KeyStore.setKeyEntry( alias, key, password.toCharArray(), chain);
						  }
						}
					  }
				   }
				} else {
				   if( keyStore.isKeyEntry( alias)) {
					 key = keyStore.getKey( alias);
					 cert = keyStore.getCertificate( alias);
					 // Type 2 skips a key entry only when it pairs a private key with a hidden
					 // certificate. Every other key entry, secret keys included, is exported, and
					 // so are certificate entries.
					 if( !isHiddenCertificate( cert) || ! ( key instanceof PrivateKey)) {
					 
						Certificate [] chain = keyStore.getCertificateChain( alias);	
						if( chain == null && cert != null) {
							chain = new Certificate [] { cert };
						}
                        // Since this is PKCS12 keystore, directly set in keystore
                        p12KeyStore.setKeyEntry(alias, key, password.toCharArray(), chain);
					 }
				   } else if( keyStore.isCertificateEntry( alias)) {
					 cert = keyStore.getCertificate( alias);
                    // Since this is PKCS12 keystore, directly set in keystore
                    p12KeyStore.setCertificateEntry(alias, cert);
				   }
				   
				}
			}
			// Checked before the output file is touched, so an empty export leaves any existing
			// file as it was.
			if( !p12KeyStore.aliases().hasMoreElements()) {
				throw new DSIllegalArgumentException( new IllegalArgumentException( "No elements found to be exported for type '" + type + "'"), -534183936, 1632);
			}
			File   p12File       = new File( fileOut);
			// An existing file is deleted and replaced, never appended to.
			if( p12File.exists()) {
				p12File.delete();
			}
			p12File.createNewFile();
			FileOutputStream keyStoreOs = new FileOutputStream(p12File);
			try {
				p12KeyStore.store( keyStoreOs, password.toCharArray());
			} finally {
				keyStoreOs.close();
			}
            out.println( "PKCS12 successfully EXPORTED");
	        out.flush();		
		} catch (CertificateException ce) {
			throw new DSCertificateException( ce, -534183936, 1536);
		} catch (IOException e) {
			throw new DSIOException( e, -534183936, 1680);
		} finally {
			if( trc.isCallEnabled()) {
				 trc.ret( "P12EXP");
			}
		}
	}

	/**
	 * PKCS#12 IMPort
	 * 
	 * @param fileIn the file in
	 * @throws CertificateException 
	 * @throws NoSuchAlgorithmException 
	 * @throws UnrecoverableKeyException
	 * @throws DSPasswordNotFoundException
	 * @throws NoSuchProviderException 
	 * @throws KeyStoreException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public void P12IMP( String fileIn) throws NoSuchAlgorithmException, CertificateException, FileNotFoundException, KeyStoreException, NoSuchProviderException, IOException, DSPasswordNotFoundException, UnrecoverableKeyException{
		P12IMP( fileIn, null);
	}
	
	/**
	 * PKCS#12 IMPort
	 * <ul><li> Retrieve in p12 all certificates and keys: certificates not part of key are taken as entry </li>
	 * <li> Existing entries are not overwritten</li>
	 * <li> When a certificate is in a p12 and exist a hidden certificate, the hidden certificate is overwritten </li>
	 * </ul>
	 * @param fileIn the file in
	 * @param passwd the password (if not set, password will be requested)
	 * @throws CertificateException 
	 * @throws NoSuchAlgorithmException 
	 * @throws UnrecoverableKeyException
	 * @throws DSPasswordNotFoundException
	 * @throws NoSuchProviderException 
	 * @throws KeyStoreException 
	 * @throws FileNotFoundException 
	 */
	public void P12IMP( String fileIn, String passwd) throws NoSuchAlgorithmException, CertificateException, FileNotFoundException, DSIOException, KeyStoreException, NoSuchProviderException, DSPasswordNotFoundException, UnrecoverableKeyException{
		if( trc.isCallEnabled()) {
			trc.call( "P12IMP", new Object[]{ "fileIn", fileIn});
		}
		try
		{
			File p12In = new File( fileIn);
			// If file does not exist, put an error
			if( !p12In.exists()) {
				// Checked before the password prompt, so a wrong path fails without asking for a
				// password.
				throw new DSIOException( new FileNotFoundException("File " + fileIn + " does not exist"), -534183936, 1600);
			}

			if( passwd == null) {
				passwd = enterMaskedPasswordInteractive( "DSTK0218");
			}
			KeyStore p12KeyStore = KeyStore.getInstance( "PKCS12", "IAIK");
			FileInputStream p12Is = new FileInputStream( p12In);
			try {
				p12KeyStore.load( p12Is, passwd.toCharArray());
			} finally {
				p12Is.close();
			}
			// Key Entry store
			Enumeration aliases = p12KeyStore.aliases();
			while( aliases.hasMoreElements()) {
			   String label = (String) aliases.nextElement();
			   // Certificate entries are added only under a free label; an existing label is
			   // reported and left unchanged.
			   if( p12KeyStore.isCertificateEntry( label)) {
				   if( !keyStore.containsAlias( label)) {
					   keyStore.setCertificateEntry( label, p12KeyStore.getCertificate( label));
				   } else {
                       out.println( "Certificate with label:");
                       out.println( label);
                       out.println( "already exists\n");
					}
			   } else {
				   // Any object that is not a certificate entry is taken as key entry
                   Key key = p12KeyStore.getKey( label, passwd.toCharArray());
                   // Every key is read with the file password. Conflicts are printed rather than
                   // thrown, so the remaining aliases are still processed.
                   Certificate cert = p12KeyStore.getCertificate( label);
                   // Get certificate chain (if returns null, x509 object does not have chain)
                   Certificate [] certificateChain = p12KeyStore.getCertificateChain( label);
				   // Keys that are not private keys are reported and skipped.
				   if( key instanceof PrivateKey){
					   PrivateKey pkey = (PrivateKey) key;
					   boolean imported = false;
					   imported = importKeyEntry( label, pkey, cert, certificateChain);
					   if( !imported) {
                           out.println( "Certificate with label:");
                           out.println( label);
                           out.println( "already exists\n");
                       }
				   } else {
                       out.println( "Key with label:");
                       out.println( label);
                       out.println( "skipped because not private key or certificate\n");
				   }
			   }
			}
			out.println( "PKCS12 successfully IMPORTED");
	        out.flush();		
		} catch (IOException e) {
            throw new DSIOException( e, -534183936, 1680);
		} finally {
			if( trc.isCallEnabled()) {
				 trc.ret( "P12IMP");
			}
		}
	}
	
    /**
     * Import key entry.
     * 
     * @param label
     * @param pkey
     * @param cert
     * @param certificateChain
     * @return true if the entry was imported
     * @throws DSKeyStoreException
     * @throws DSNoSuchProviderException
     * @throws DSNoSuchAlgorithmException
     * @throws DSCertificateException
     * @throws DSPasswordNotFoundException
     * @throws DSKeyStoreNotFoundException
     * @throws DSKeyStoreIOException
     * @throws DSUnrecoverableKeyException
     */
    private boolean importKeyEntry( String label, 
                                    PrivateKey pkey,
                                    Certificate cert,
            							Certificate [] certificateChain) throws DSKeyStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSUnrecoverableKeyException {
        boolean imported = false;
       // Returns false instead of throwing when the label exists and neither merge rule below
       // applies. Callers decide whether that counts as an error.
       if( !keyStore.containsAlias( label)) {
           // A new label needs both a key and a certificate. A missing chain defaults to the
           // single certificate.
           if( cert == null || pkey == null) {
               throw new DSIllegalArgumentException( new NullPointerException( "Certificate and/or private key are null"), -534183936, 1632);
           }
           if( certificateChain == null) {
           	certificateChain = new Certificate[]{ cert };
           }
           keyStore.addPrivateKeyAndCertificateChain( label, pkey, certificateChain);
           imported = true;
       } else {
      	
           Key localkey = (PrivateKey)keyStore.getKey( label);
           Certificate localCert = keyStore.getCertificate( label);
           // A missing incoming key or certificate is taken from the stored entry. This lets
           // IMPORT of only a certificate, or only a key, complete the other half of an existing
           // label.
           if( pkey == null && localkey instanceof PrivateKey) {
           	pkey = (PrivateKey) localkey;
           }
           if( cert == null) {
           	cert = localCert;
           }
           // First rule: the label holds no key and its certificate equals the incoming one. A
           // certificate entry is deleted first, then stored again as a key entry with the key.
           if( localkey == null && cert.equals( localCert)) {
             // Remove certificate entry for this alias
           	if( keyStore.isCertificateEntry( label)) {
               keyStore.delete( label);
           	}
           	if( certificateChain == null) {
            	certificateChain = new Certificate[]{ cert };
            }
           	keyStore.addPrivateKeyAndCertificateChain( label, pkey, certificateChain);
              imported = true;
           }  else if( (localCert == null || isHiddenCertificate( localCert)) &&
                         pkey != null && localkey.equals(  pkey)) { 
        	 // Second rule: the stored certificate is absent or hidden, and the incoming private
        	 // key equals the stored one. Rewriting the key with the real chain replaces the
        	 // hidden certificate.
        	 if( certificateChain == null) {
             	certificateChain = new Certificate[]{ cert };
             }
           	keyStore.addPrivateKeyAndCertificateChain( label, pkey, certificateChain);
              imported = true;
           } else {
               imported = false;
           }
       }
        return imported;
    }

	
    /**
     * Change user PIN
     * 
     * @param passwd the new password
     * @param confrmPasswd the password confirmation
     */
    public void CHPIN(	String  passwd, 
    		            String  confrmPasswd){
		// Always throws; changing the PIN is not supported by this command.
		throw new DSUnsupportedMethodException( -534183936, getClass(), "CHPIN(String passwd, String confrmPasswd)");
	}

	/**
	 * Dump Certificate information
	 * 
	 * @param aliasOrHandle the handle
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSKeyStoreIOException the dS key store IO exception
	 * @throws DSKeyStoreNotFoundException the dS key store not found exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws KeyStoreException the key store exception
	 * @throws NoSuchProviderException the no such provider exception
	 * @throws DSKeyNotFoundException the dS key not found exception
	 * @throws CertificateParsingException
	 * @throws DSNoSuchAlgorithmException 
	 */
	public void DUMPCR( String aliasOrHandle) throws Exception {
		String alias = getAlias( aliasOrHandle);
        // Must come after getAlias. Resolving the handle rebuilds the list, which moves the
        // store's current alias, and getCertificateFromPrivateKey reads that alias.
        keyStore.setKeyAlias(alias);
        X509Certificate cert =  keyStore.getCertificateFromPrivateKey();
        // A hidden certificate is reported as not found, the same as a missing one.
        if( cert == null || isHiddenCertificate( cert)) {
        	throw new DSKeyNotFoundException( null, -534183936, 1849, DSMessages.format( "DSTK0254", aliasOrHandle));
        }
        out.println("***CERTIFICATE***\n\nLABEL:   " + alias + "\nID:   " + aliasOrHandle + "\n\n"
        		+ "SUBJECT:\n" + getPrintableSubject( cert.getSubjectX500Principal()) + "\n\n"
        		+ "ISSUER:\n" + getPrintableSubject( cert.getIssuerX500Principal()) + "\n\n"
        		+ "EXTENSIONS:\n" + getPrintableExtensions(cert) + "\n\n"
        		+ "SERIALNUMBER:\n"+ cert.getSerialNumber()
        		+ "\n\n" + "SIGNATURE ALGORITHM: " + cert.getSigAlgName()
        		+ "\n\n" + "NOT BEFORE: " + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z")).format( cert.getNotBefore())
        		+ "\n\n" + "NOT AFTER: " + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z")).format( cert.getNotAfter())
        		+ "\n\n" + "PUBLIC KEY:\n" + getBase16( cert.getPublicKey().getEncoded())
        		);
        out.flush();
		out.println();
		out.flush();
	}

	/**
	 * Dump Private key information
	 *  
	 * @param handle the handle
	 * 
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws InvalidKeyException the invalid key exception
	 * @throws DSKeyStoreIOException the dS key store IO exception
	 * @throws DSKeyStoreNotFoundException the dS key store not found exception
	 * @throws DSNoSuchAlgorithmException the no such algorithm exception
	 * @throws KeyStoreException the key store exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws DSUnrecoverableKeyException the dS unrecoverable key exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws DSCertificateException the dS certificate exception
	 */
	public void DUMPPR(String  handle) throws Exception {
		String label = getAlias( handle);
        keyStore.setKeyAlias(label);
        PrivateKey key = keyStore.getPrivateKey(label);
        if( key == null) {
        	throw new DSKeyNotFoundException(new KeyStoreException(), -534183936, 1849, DSMessages.format( "DSTK0254", handle));
        }
        int keyLength = 0;
        if( key instanceof RSAPrivateKey) {
        	RSAPrivateKey rsa = (RSAPrivateKey) key;
        	// For RSA the printed length is the modulus bit length, for example 2048.
        	keyLength         = rsa.getModulus().bitLength();
        } else if( key instanceof DSAPrivateKey) {
        	DSAPrivateKey dsa = (DSAPrivateKey) key;
        	// For DSA the printed length is the bit length of q, not of p. Example: a key with a
        	// 160-bit q shows 160 whatever the size of p.
        	keyLength         = dsa.getParams().getQ().bitLength();
        } else {
        	throw new DSNoSuchAlgorithmException( new NoSuchAlgorithmException( "Unsupported private key algorithm: " + key.getAlgorithm()), -535625728, 11);
        }
		out.println("***PRIVATE KEY***\n\nlabel:   " + label + "\ntype:   " 
		                                        + key.getAlgorithm() 
		                                        + "\n" + "length:\n" + keyLength);
						
		out.flush();
		out.println();
		out.flush();
	}

	/**
	 * Public key dump
	 *  
	 * @param aliasOrHandle the handle
	 */
	public void DUMPPU(String  aliasOrHandle){
		// Always throws; public key dump is not supported by this command.
		throw new DSUnsupportedMethodException( -534183936, getClass(), "DUMPPU(String aliasOrHandle)");
	}
	
	/**
	 * Object delete. Delete all related objects (certificate and keys)
	 * 
	 * @param handle the handle
	 * 
	 * @throws DSKeyStoreException 
	 * @throws DSKeyStoreIOException 
	 * @throws DSCertificateException 
	 * @throws DSNoSuchAlgorithmException 
	 * @throws DSPasswordNotFoundException 
	 * @throws DSNoSuchProviderException 
	 * @throws DSKeyStoreNotFoundException 
	 * @throws UnrecoverableKeyException 
	 * @throws DSSignatureException 
	 */
	public void DELETE( String handle) throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, UnrecoverableKeyException, DSSignatureException {
		if( trc.isCallEnabled()) {
			trc.call( "DELETE", new Object[]{ "handle", handle});
		}
        try {
		 TokeditKeyEntry entry = getTokeditEntry( handle);
		 String label        = entry.getLabel();
		 String type         = entry.getType();
		 // The type is compared with equals against the padded constants, so the full string,
		 // trailing spaces included, has to match. The label is set as current alias only after
		 // the handle lookup, for the same alias reason as in EXPORT.
		 if( type.equals( CERTIFICATE_TYPE)) {
	            // Delete certificate. In case of a private key it must be removed and
	            // regenerated, possibly replacing the certificate with a dummy one. 
	            // Force certificate to be in session
	            keyStore.setKeyAlias( label);
	            // Remove certificate
	            if( keyStore.isCertificateEntry( label)) {
	                keyStore.delete( label);
	            } else {
	                if( keyStore.getCertificate(label) == null) {
	                    throw new DSKeyStoreException( new KeyStoreException( "No Certificate found for label '" + label + "'"), -534183936, 38);
	                }
		    
			        // If there is no private key associated, remove the certificate else create
			        // a self-signed certificate where subject is hidden and issuer is subject
			        // The purpose is not to lose the public key encoded in certificate
			        KeyPair keyPair = keyStore.getKeyPair();
			        // Without a key pair the whole label is deleted, not only its certificate.
			        if( keyPair != null) {
			        	
			            // Take now as timestamp 
			    		SimpleDateFormat df = new SimpleDateFormat("yyyyMM-ddHHmmss");
			    		String now = df.format( new Date());
			    		// The subject is CN_HIDDEN followed by a 15-character stamp from
			    		// "yyyyMM-ddHHmmss" (six digits, a dash, eight digits). Only the prefix is
			    		// tested by isHiddenCertificate. This overload takes the subject before
			    		// the validity days, unlike the one used in AKEYGEN and IMPORT.
			    		String dummySubject = CN_HIDDEN + now;
	
			            // Insert a hidden self-signed certificate
			        	keyStore.generateCertificate( label, 
			        	                              dummySubject, 
			        	                              0,
			        			                      1024, // size does not matter
			        			                      "", // keyUsages does not matter
			        			                      "any",  // Extended key usages does not matter
			        			                      keyPair.getPrivate(),
			        			                      keyPair.getPublic(),
			        			                      "SHA1WITHRSAENCRYPTION"); // signature does not matter
			        } else {
			            keyStore.delete( label);
			        }
			    }
		 } else if( type.equals( PRIVATE_KEY_TYPE)){
		        // Doing certificate check for purpose of certificate hidden on this activity
                Certificate cert = keyStore.getCertificate( label);
                // If there is no certificate found, delete key
                if( cert == null) {
                  keyStore.delete( label);
			    }
                // if certificate is hidden, also delete certificate
                else if( isHiddenCertificate( cert)){
                  // A hidden certificate is removed together with the key rather than kept as a
                  // certificate entry.
                  keyStore.delete( label);
			    }
                // If there is a certificate associated, remove key preserving certificate
			    else {
                  // The certificate was fetched before the delete and is stored again as a plain
                  // certificate entry. The alias must be free before setCertificateEntry can reuse
                  // it.
                  keyStore.delete( label);
				  keyStore.setCertificateEntry( label, cert);
			    }
		 } else {
		 	// Secret Key and Public Key + anything else
			 keyStore.delete( label);
		 }
		 printout( DSMessages.getString( "DSTK0242", false));
		} finally {
			if( trc.isCallEnabled()) {
				trc.ret( "DELETE");
			}
		}
	}
	
	/**
	 * Exports certificates or keys in specified PKCS format
	 * 
	 * @param aliasOrHandle the handle (specified by value of entry type)
	 * @param objType the object type
	 * @param fileOut the file out
	 * @param format the format
	 * 
	 * @throws Exception the exception
	 */
	public void EXPORT( String  aliasOrHandle, 
            			String  objType, 
            			String  fileOut,
            			String  format) throws Exception {
		this.EXPORT( aliasOrHandle, objType, fileOut, format, null);
	}
	
	/**
	 * Exports certificates or keys in specified PKCS format
	 * 
	 * @param handle the handle
	 * @param objType the obj type
	 * @param fileOut the file out
	 * @param format the format
	 * @param password the password encrypting the exported private key
	 * 
	 * @throws Exception the exception
	 */
	public void EXPORT( String  handle, 
                        String  objType, 
                        String  fileOut,
                        String  format,
                        String  password) throws Exception {
		if( trc.isCallEnabled()) {
			trc.call( "EXPORT", new Object[]{ "handle", handle});
		}
		try {
	    	TokeditKeyEntry entry = getTokeditEntry( handle);
	    	String label        = entry.getLabel();
	    	String type         = entry.getType();
	    	// The alias is set only after getTokeditEntry has finished rebuilding the list,
	    	// because building the list moves the current alias.
	    	keyStore.setKeyAlias( label);
            File exportedFile = new File( fileOut);
            // Export of certificate is supported
            int objectType = getObjectType( objType);
            // The handle's listed type must match objType: 1 for certificates, 3 for private keys.
            // Objects listed as Pub-K or Sym-K cannot be exported here.
            if (CERTIFICATE_TYPE.equals( type) && 1 == objectType) {
                // Format "0" writes DER and "1" writes PEM, matching DER_ENCODING and
                // PEM_ENCODING.
                boolean isDER      = "0".equals( format), isPEM="1".equals( format);
                // At this point format must be found, if not it fails here
                if( !isDER && !isPEM) {
                    throw new DSIllegalArgumentException( new IllegalArgumentException( "Wrong format exporting certificate, allowed values are '0' (DER encoded) or '1' (PEM encoded)"), -534183936, 1632);
                }
                Certificate cert = keyStore.getCertificate( label);
                if( isDER ){
                    writeObjectToFile( DER_ENCODING, exportedFile.getAbsolutePath(), cert);
                } else {
                    writeObjectToFile( PEM_ENCODING, exportedFile.getAbsolutePath(), cert);
                }
            } else if (PRIVATE_KEY_TYPE.equals( type) && 3 == objectType) {
                PrivateKey key  = keyStore.getPrivateKey( label);
                // Only PKCS8 export
                if( !"4".equals( format)) {
                    // Private keys are written only as encrypted PKCS#8 (format "4"). The format
                    // is checked before the password.
                    throw new DSIllegalArgumentException( new IllegalArgumentException( "Wrong format exporting Private key, allowed format is '4' (PKCS#8 encoded)"), -534183936, 1632);
                }
        		// Private key is a PKCS8 encrypted object
            	assertPassword( password);
            	
            	EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(key);
            	// The key is encrypted with PBE using SHA and three-key TripleDES in CBC mode. The
            	// file holds the DER encoding of the EncryptedPrivateKeyInfo.
            	epki.encrypt( password, AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC, null);
                writeObjectToFile( DER_ENCODING, exportedFile.getAbsolutePath(), epki);
            } else {
            	// There was error. (not export of other objects)
                if( trc.isErrorEnabled()) {
                	trc.error( "tokedit export: Handle and object type don't match");
                }
                String message = null;
                if( CERTIFICATE_TYPE.equals( type)) {
                	message = "Wrong object type exporting certificate, use '1'";
                } else if (PRIVATE_KEY_TYPE.equals( type)) {
                	message = "Wrong object type exporting private key, use '3'";
                } else {
                	message = ("Object with handle '" + handle + "' cannot be exported.\n" +
                			   "Exportable objects are certificates and private keys");
                }
                throw new DSIllegalArgumentException( new IllegalArgumentException( message), -534183936, 1632);
            }
            printout( DSMessages.getString( "DSTK0255", false));
		} finally {
			if( trc.isCallEnabled()) {
				trc.ret( "EXPORT");
			}
		}
	}
	
	/**
	 * Asserts that password is not null and its length is in range 8-64.
	 * 
	 * @param password
	 */
	private void assertPassword( String password) {
    	// Check if password exists (direct call with no password interactive) And if valid.
   		if( password == null) {
   			throw new DSIllegalArgumentException( new IllegalArgumentException( "Password must be set exporting Private keys"), -534183936, 1632);
   		}
    	int length = password.length();
    	// Both bounds are inclusive: 8 and 64 characters pass, 7 and 65 fail. There is no
    	// interactive fallback; null has already been rejected above.
    	if( length < 8 || length > 64) {
   			throw new DSIllegalArgumentException( new IllegalArgumentException( "Invalid password lenght: Allowed length range is 8-64"), -534183936, 16);
    	}
		
	}

    /**
     * Generates the secret key.
     * 
     * @param label the label
     * @param skType the secret key type
     * 
     * @throws Exception the exception
     */
    public void SKEYGEN( String label, 
            	         String skType) throws Exception{
        keyStore.generateKey( label, getKeyAlgorithm( skType), null);
        out.println( "Secret key successfully GENERATED");
	    out.flush();
	}

    
    /**
     * Generates the secret key.
     * 
     * @param label the label
     * @param skType the secret key type
     * @param size the key size
     * 
     * @throws Exception the exception
     */
    public void SKEYGEN( String label, 
    	                 String skType, 
    	                 String size) throws Exception{
    	// size must be a decimal number; parse errors propagate to the caller.
    	int keySize = Integer.parseInt( size);
        keyStore.generateKey( label, getKeyAlgorithm( skType), keySize, null);
        out.println( "Secret key successfully GENERATED");
	    out.flush();
	}

	/**
	 * Secret key dump
	 *  
	 * @param aliasOrHandle the handle
	 * @throws DSUnrecoverableKeyException 
	 * @throws DSPasswordNotFoundException 
	 * @throws DSCertificateException 
	 * @throws DSNoSuchAlgorithmException 
	 * @throws DSNoSuchProviderException 
	 * @throws KeyStoreException
	 * @throws DSKeyStoreException
	 * @throws DSKeyStoreIOException 
	 * @throws DSKeyStoreNotFoundException 
	 */
	public void DUMPSK( String  aliasOrHandle) throws Exception{
		String alias = getAlias( aliasOrHandle);
        keyStore.setKeyAlias(alias);
        Key key = keyStore.getKey( Key.class);
        // Public and private keys at this handle are reported as not found.
        if( !(key instanceof SecretKey)) {
        	throw new DSKeyNotFoundException(null, -534183936, 1849, DSMessages.format( "DSTK0073", aliasOrHandle));
        }
        SecretKey secKey = (SecretKey) key;
        byte [] secKeyData = secKey.getEncoded();
		out.println("***SECRET KEY***" + "\n" + "label:   " + alias + "\n" 
		          + "type:    " + secKey.getAlgorithm() + "\n"
				  + "format:  " + secKey.getFormat());
		out.flush();
		if( secKeyData != null) {
			// Bits are the encoded byte count times 8, so 16 bytes print as 128 bit. A key with no
			// encoding prints no length line.
			out.println("length:  " + (secKeyData.length * 8) + " bit");
		}
		out.println();
		out.flush();
	}

	
	/**
	 * OpenSSL Export. The password is requested interactively
	 * 
	 * @param label the label
	 * @param opensslPemFile the openssl file name
	 * 
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws DSIOException the dS IO exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSNoSuchAlgorithmException the dS no such algorithm exception
	 * @throws DSKeyStoreException the dS key store exception
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws DSKeyStoreIOException the dS key store IO exception
	 * @throws DSKeyStoreNotFoundException the dS key store not found exception
	 * @throws DSUnrecoverableKeyException the dS unrecoverable key exception
	 */
	public void OSSLEXP( String label, 
	                     String opensslPemFile) throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSUnrecoverableKeyException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSIOException{
	    OSSLEXP( label, opensslPemFile, null);
	}		
	
	/**
	 * OpenSSL Export.
	 * Creates a PEM file with the encrypted private key and the certificate
	 * 
	 * @param label the label
	 * @param opensslPemFile the openssl file name
	 * @param password the password (if null, it will be requested)
	 * 
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws DSIOException the dS IO exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSNoSuchAlgorithmException the dS no such algorithm exception
	 * @throws DSKeyStoreException the dS key store exception
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws DSKeyStoreIOException the dS key store IO exception
	 * @throws DSKeyStoreNotFoundException the dS key store not found exception
	 * @throws DSUnrecoverableKeyException the dS unrecoverable key exception
	 */
	public void OSSLEXP( String label, 
	                     String opensslPemFile,
	                     String password) throws DSKeyStoreNotFoundException, 
	                                             DSKeyStoreIOException, 
	                                             DSNoSuchProviderException, 
	                                             DSKeyStoreException, 
	                                             DSNoSuchAlgorithmException, 
	                                             DSCertificateException, 
	                                             DSPasswordNotFoundException, 
	                                             DSUnrecoverableKeyException, 
	                                             DSIOException{
		try {
			if( trc.isCallEnabled()) {
				trc.call( "OSSLEXP", new Object[]{"label",label, "opensslPemFile", opensslPemFile, "password", password == null ? null : "********"});
				
			}

			keyStore.setKeyAlias( label);

			// The store is reloaded from its file before the key and certificate of the label set
			// above are read.
			keyStore.loadKeyStore( false);
			DSPrivateKey   privateKey  = keyStore.getPrivateKey();
			X509Certificate certificate = keyStore.getCertificateFromPrivateKey();
			
			out.println( DSMessages.getString( "DSTK0213", false));
			out.flush();
			
			if( password == null) {
				// Ask for the password interactively
				password = enterMaskedPasswordInteractive( "DSTK0207", "DSTK0208", "DSTK0209");
			}
	        try {
				// PEM encoded
				String privateKeyPEM   = privateKey.getPEMEncoded( password);
				BufferedWriter sshPrivateKeyOut =
					new BufferedWriter(new FileWriter( opensslPemFile));
				sshPrivateKeyOut.write( privateKeyPEM);
				// Flushed before PEMWriter wraps the same writer, so the key block comes first in
				// the file, followed by the certificate.
				sshPrivateKeyOut.flush();
		        PEMWriter certOut = new PEMWriter( sshPrivateKeyOut);
                certOut.writeObject( certificate);
		        certOut.flush();
		        // Closing the PEMWriter also closes the shared BufferedWriter, so the following
		        // close has no effect.
		        certOut.close();
		        sshPrivateKeyOut.close();	
	        } catch( IOException e) {
	        	throw new DSIOException( e, -534183936, 1680);
	        }
			out.println( DSMessages.format("DSTK0214", opensslPemFile, false));
			out.flush();
		} finally {
			if( trc.isCallEnabled()) {
				trc.ret( "OSSLEXP");
			}
		}
	}

	/**
	 * OpenSSL Import. 
	 * Imports the RSA private key and the certificate found in a PEM file
	 * 
	 * @param label the alias for import private key
	 * @param openSSLFileName the private key in openssl file
	 * 
	 * @throws DSNoSuchProviderException 
	 * @throws DSNoSuchAlgorithmException 
	 * @throws DSCertificateException 
	 * @throws DSKeyStoreException 
	 * @throws DSPasswordNotFoundException 
	 * @throws DSCertificateNotFoundException
	 * @throws DSIOException 
	 * @throws DSInvalidKeyException 
	 */
	public void OSSLIMP(String  label, 
			            String  openSSLFileName) throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, DSKeyStoreException, DSPasswordNotFoundException, DSCertificateNotFoundException, DSIOException, DSInvalidKeyException{
		this.OSSLIMP(label, openSSLFileName, null);
	}
	
	/**
	 * OpenSSL Import. 
	 * Imports the RSA private key and the certificate found in a PEM file
	 * 
	 * @param label the alias for import private key
	 * @param openSSLFileName the private key in openssl file
	 * @param password the password (if null, it will be requested)
	 * 
	 * @throws DSNoSuchProviderException 
	 * @throws DSNoSuchAlgorithmException 
	 * @throws DSCertificateException 
	 * @throws DSKeyStoreException 
	 * @throws DSPasswordNotFoundException 
	 * @throws DSCertificateNotFoundException
	 * @throws DSIOException 
	 * @throws DSInvalidKeyException 
	 */
	public void OSSLIMP(String  label, 
			            String  openSSLFileName,
			            String  password) throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, DSKeyStoreException, DSPasswordNotFoundException, DSCertificateNotFoundException, DSIOException, DSInvalidKeyException{
		
		try {
			if( trc.isCallEnabled()) {
				trc.call( "OSSLIMP", new Object[]{"label",label, "openSSLFileName", openSSLFileName, "password", password == null ? null : "********"});
			}

			RSAPrivateKey privateKey = null;
			RSAPublicKey  publicKey  = null;
		    X509Certificate certificate = null;
			
			out.println( DSMessages.getString( "DSTK0223", false));
			out.flush();
			
			if( password == null) {
				// Get password directly using inner method
				password = enterMaskedPasswordInteractive( "DSTK0218");
			}
	        try {
				// PEM encoded
	        	PEMReader opensslPEMReader = 
	        		new PEMReader(new FileReader( openSSLFileName),
		        		          new TokeditPasswordFinder( password));

	        	Object readObj = null;
	        	try {
	        	// Every object in the file is read. A later key pair or certificate overrides an
	        	// earlier one.
	        	while( null != (readObj = opensslPEMReader.readObject())) {
			           if( readObj instanceof KeyPair) {
			        	   PrivateKey readObjPriv = ((KeyPair)readObj).getPrivate();
			        	   PublicKey readObjPub   = ((KeyPair)readObj).getPublic();
			               // Only RSA key pairs are accepted; any other key type stops the import.
			               if( !(readObjPriv instanceof RSAPrivateKey)) {
			               	  throw new DSInvalidKeyException( null, -534183936, 24, DSMessages.format( "DSTK0225", new Object []{readObjPriv.getClass().getName(), openSSLFileName}));
			               }
			               privateKey = (RSAPrivateKey)readObjPriv;
				           publicKey  = (RSAPublicKey)readObjPub;
			           } else if( readObj instanceof X509Certificate){
					       certificate  = (X509Certificate)readObj;
			           }
			       	}
	        	} finally {
	        		opensslPEMReader.close();
	        	}
			       	// Both a private key and a certificate are required. When both are missing,
			       	// the missing key is reported.
			       	if( privateKey != null && certificate != null) {
			       		keyStore.addPrivateKeyAndCertificate( label, 
			       		                                      privateKey,
			       				                              certificate);
			       	} else if( privateKey == null) {
			       	    
			       		throw new DSKeyNotFoundException( null, -534183936, 1849, DSMessages.format( "DSTK0220", openSSLFileName));
			       	} else if( certificate == null) {
					    throw new DSCertificateNotFoundException( null, -534183936, 31, DSMessages.format( "DSTK0221", openSSLFileName));
			       	}
			       	out.println( DSMessages.getString( "DSTK0224", false));
					out.flush();
			       	
		        } catch( IOException e) {
		        	throw new DSIOException( e, -534183936, 1680, DSMessages.format( "DSTK0222", openSSLFileName));
		        }
		} finally {
			if( trc.isCallEnabled()) {
				trc.ret( "OSSLIMP");
			}
		}
	}

	/**
	 * OpenSSH export. The passphrase is requested interactively
	 * @param label key label that will be used in openssh file
	 * @param opensshPrivateKeyfile
	 * 
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws DSIOException the dS IO exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws KeyStoreException the key store exception
	 * @throws DSCertificateException certificate exception
	 * @throws DSNoSuchProviderException Provider not found
	 */
	public void OSSHEXP( String label, 
						 String opensshPrivateKeyfile) throws DSNoSuchProviderException, DSCertificateException, DSPasswordNotFoundException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, DSIOException{
		this.OSSHEXP( label, opensshPrivateKeyfile, null);
	}
	
	/**
	 * OpenSSH export. 
	 * @param label key label that will be used in openssh file
	 * @param opensshPrivateKeyfile
	 * @param opensshPassphrase (if null, it will be requested)
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws DSIOException the dS IO exception
	 * @throws UnrecoverableKeyException the unrecoverable key exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws KeyStoreException the key store exception
	 * @throws DSCertificateException certificate exception
	 * @throws DSNoSuchProviderException Provider not found
	 */
	public void OSSHEXP( String label, 
			             String opensshPrivateKeyfile,
			             String opensshPassphrase) throws DSNoSuchProviderException, DSCertificateException, DSPasswordNotFoundException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, DSIOException{
    boolean privateKeyExported = false;
    
    try {
	    if( trc.isCallEnabled()) {
	      trc.call( "OSSHEXP", new Object[]{
		                        "label",label,
	                            "opensshPrivateKeyfile", opensshPrivateKeyfile,
	                            "opensshPassphrase", opensshPassphrase == null ? null : "********"});
	    }
		keyStore.setKeyAlias( label);
    	keyStore.loadKeyStore( false);
		DSPrivateKey privateKey   = keyStore.getPrivateKey();
		X509Certificate certificate = keyStore.getCertificateFromPrivateKey();
		// The public key is taken from the certificate, so the label needs one. This runs before
		// any file is written.
		DSSshPublicKey publicKey  = new DSSshPublicKey( certificate.getPublicKey());
		out.println( DSMessages.getString( "DSTK0206", false));
		out.flush();
        try {
			// PEM encoded
			String privateKeyPEM   = privateKey.getPEMEncoded( "");
			// The first encoding, with an empty passphrase, tests whether the key can be written
			// as PEM at all. If not, UnsupportedOperationException skips both the prompt and the
			// private key file.
			if( opensshPassphrase == null) {
				// Ask for the passphrase interactively
				opensshPassphrase = enterMaskedPasswordInteractive( 
					                   "DSTK0207", "DSTK0208", "DSTK0209");
			}
			privateKeyPEM   = privateKey.getPEMEncoded( opensshPassphrase);
			BufferedWriter sshPrivateKeyOut =
				new BufferedWriter(new FileWriter( opensshPrivateKeyfile));
			sshPrivateKeyOut.write( privateKeyPEM);
			sshPrivateKeyOut.close();
			privateKeyExported = true;
   		} catch( UnsupportedOperationException e) {
	       out.println( DSMessages.format("DSTK0237", opensshPrivateKeyfile, false));
		   out.flush();
		}

		
		// Public key will have the same base name and extension ".pub"
		String opensshPublicKeyfile = opensshPrivateKeyfile + ".pub";
		// The public key file is written even when the private key file was not. Example: "id"
		// also produces "id.pub".
		String publicKeyOpenSSH = publicKey.getOpenSSHEncoded( label);
		BufferedWriter sshPublicKeyOut =
			new BufferedWriter( new FileWriter( opensshPublicKeyfile));
		sshPublicKeyOut.write( publicKeyOpenSSH);
		sshPublicKeyOut.close();
		
		out.println( DSMessages.format("DSTK0210", 
		                       new Object[]{privateKeyExported?opensshPrivateKeyfile:"** NOT EXPORTED **",
				                            opensshPublicKeyfile}, false));
		out.flush();
        } catch( IOException e) {
           throw new DSIOException( e, -534183936, 1680);
	    } finally {
	    	if( trc.isCallEnabled()) {
	    		trc.ret( "OSSHEXP");
	    	}
	    }
	}

	/**
	 * OpenSSH import.
	 * <br> Reads a key pair from a PEM encoded private key file and stores it
	 * with a self-signed certificate
	 * @param label label where to store the key
	 * @param opensshPrivateKeyFile
	 * 
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws DSSignatureException the dS signature exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSNoSuchAlgorithmException the dS no such algorithm exception
	 * @throws DSKeyStoreException the dS key store exception
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws DSKeyStoreIOException the dS key store IO exception
	 * @throws DSKeyStoreNotFoundException the dS key store not found exception
	 * @throws DSIOException the dS IO exception
	 */
	public void OSSHIMP( String  label, 
                         String  opensshPrivateKeyFile) throws DSIOException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSSignatureException{
		this.OSSHIMP( label, opensshPrivateKeyFile, null);
	}
	
	/**
	 * OpenSSH import.
	 * <br> Reads a key pair from a PEM encoded private key file and stores it
	 * with a self-signed certificate
	 * @param label label where to store the key
	 * @param opensshPrivateKeyFile the open ssh private key file
	 * @param password the password (if null, it will be requested)
	 * 
	 * @throws DSIOException the dS IO exception
	 * @throws DSKeyStoreNotFoundException the dS key store not found exception
	 * @throws DSKeyStoreIOException the dS key store IO exception
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws DSKeyStoreException the dS key store exception
	 * @throws DSNoSuchAlgorithmException the dS no such algorithm exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws DSSignatureException the dS signature exception
	 */
	public void OSSHIMP( String  label, 
	                     String  opensshPrivateKeyFile,
	                     String  password) throws DSIOException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSSignatureException{
		try {
			if( trc.isCallEnabled()) {
				trc.call( "OSSHIMP", new String[]{"label",label, 
					                              "opensshPrivateKeyFile", opensshPrivateKeyFile,
					                              "password", password == null ? null : "********"});
			}
			out.println( DSMessages.getString( "DSTK0216", false));
			out.flush();
			// The store is reloaded from its file before the new entry is added.
			keyStore.loadKeyStore( false);
		    if( password == null) {
				// Get password directly using inner method
		        password = enterMaskedPasswordInteractive("DSTK0218");
		    }
	        KeyPair pair = null;
	        try {
			    PEMReader pemReader = 
	                 new PEMReader(new FileReader( opensshPrivateKeyFile),
	                		       new TokeditPasswordFinder( password));
			    // Only the first object in the file is read, and it must be a key pair.
			    try {
			        pair = (KeyPair)pemReader.readObject();
			    } finally {
			        pemReader.close();
			    }
	        } catch( IOException e) {
	            throw new DSIOException( e, -534183936, 1680);
	        }
	        // An empty file yields null here.
	        if( pair == null) {
	        	// no key pair found in specified keyfile
	            throw new DSIOException( null, -534183936, 44);
	        }
	        String alg       = pair.getPublic().getAlgorithm();
	        String certAlgo  = null;
	        // The signature algorithm follows the key type: SHA1WithRSA for RSA and SHA1WithDSA
	        // for DSA. Other key types are rejected.
	        if( "RSA".equals( alg)) {
	        	certAlgo = "SHA1WithRSA";
	        } else if( "DSA".equals( alg)) {
	        	certAlgo = "SHA1WithDSA";
	        } else {
	        	throw new DSIllegalArgumentException(null, -531300352, 1664, DSMessages.format( "DSTK0215", alg));
	        }

	        // The subject is "CN=" plus the label, followed by OPENSSH_DEF_SUBJECT. Validity is
	        // OPENSSH_DEF_DAYS, i.e. 36500 days, about 100 years. This overload takes the subject
	        // before the days.
	        Certificate selfSignedCert = keyStore.generateCertificate( label,
	        		                                                   "CN=" + label + "," + OPENSSH_DEF_SUBJECT,
	        		 									               OPENSSH_DEF_DAYS, 
	        		 									    		   0,
	        		 									               OPENSSH_DEF_KEY_USAGE, 
	        		 									               OPENSSH_DEF_EXT_KEY_USAGE, 
	        		 									               pair.getPrivate(), 
	        		 									               pair.getPublic(), 
	        		 									               certAlgo);
	        keyStore.addPrivateKeyAndCertificate( label, pair.getPrivate(), selfSignedCert);
	        out.println( DSMessages.getString( "DSTK0217", false));
            out.flush();
		} finally {
			trc.ret( "OSSHIMP");
		}

	}

	/* Others */
	/**
	 * Help.
	 */
	public void H() {
		HELP();
	}

	/**
	 * Help.
	 */
	public void HELP() {
		Tokedit.printUsage();
	}

	/**
	 * Gets the printable extensions.
	 *
	 * @param cert the cert
	 * 
	 * @return the printable extensions
	 * 
	 * @throws CertificateParsingException the certificate parsing exception
	 */
	@SuppressWarnings("rawtypes")
	private String getPrintableExtensions(X509Certificate cert) throws CertificateParsingException {
		StringBuffer sb = new StringBuffer();
		List extendedKeyUsage = cert.getExtendedKeyUsage();
		/* If there are no extended key usages, requires to return this empty string */
		if( extendedKeyUsage != null) {
			// Returns an empty string when the certificate has no extended key usage.
			for( Iterator i=extendedKeyUsage.iterator(); i.hasNext();) {
				String oid = (String) i.next();
				sb.append(oid + "\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Gets the printable subject.
	 *
	 * @param principal the principal
	 * 
	 * @return the printable subject
	 * 
	 * @throws DSCertificateException the dS certificate exception
	 */
	private String getPrintableSubject(X500Principal principal) throws DSCertificateException {
		RFC2253NameParser parser = new RFC2253NameParser( principal.getName());
		StringBuffer sb = new StringBuffer();
		try {
			Name name = parser.parse();
			/* Parse subjectDN fields assigned to print only */
		    Enumeration elements = name.elements(); 
		    while( elements.hasMoreElements()) {  
		    	RDN element = (RDN) elements.nextElement(); 
		        // Prints one RDN per line, in the order the parsed Name returns them.
		        sb.append( element.getRFC2253String() + "\n");
		    }
		} catch (RFC2253NameParserException e) {
			throw new DSCertificateException( e, -534183936, 1536);
		}
		return sb.toString();
	}


	/**
	 * Inits the key store; a new one is created if none is given.
	 */
	private void init( DSJavaKeyStore keyStore) {
		// Registers IAIK, which KeyStore.getInstance("PKCS12", "IAIK") in P12EXP and P12IMP
		// requires.
		IAIK.addAsProvider();
	    // A null argument makes this instance create its own DSJavaKeyStore.
	    if( keyStore == null) {
	    	try {
				this.keyStore = new DSJavaKeyStore();
			} catch (DSNoSuchProviderException e) {
				this.keyStore = null;
			}
	    } else {
	       this.keyStore = keyStore;
	    }
	}

	/**
	 * Gets the alias of entry associated to handle
	 * 
	 * @param handleS the handle
	 * 
	 * @return alias of key
	 * 
	 * @throws DSPasswordNotFoundException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws DSCertificateException
	 * @throws DSNoSuchProviderException
	 * 
	 */
	private String getAlias(String handleS) throws DSNoSuchProviderException, DSCertificateException, DSPasswordNotFoundException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		TokeditKeyEntry entry = getTokeditEntry( handleS);
		return entry.getLabel();
	}

	/**
	 * Gets the object type.
	 *
	 * @param objType the object type
	 * 
	 * @return the object type
	 */
	private int getObjectType(String objType) {
	    int type = -1;
	    try {
            // Any integer passes through unchanged; callers check the range. The names
            // "certificate" and "private_key" map to 1 and 3.
            type = Integer.parseInt( objType);
        } catch( NumberFormatException e) {
            if( "certificate".equals( objType)) {
                type = 1;
            } else if( "private_key".equals( objType)) {
                type = 3;
            } else {
                throw new DSIllegalArgumentException( new IllegalArgumentException( "Object type is not valid: '1' (certificate) or '3' (private key) are allowed."), -534183936, 1632);
            }
        }
		return type;
	}

	/**
	 * Gets the tokedit entry.
	 * 
	 * @param handleS the handle
	 * 
	 * @return the tokedit entry
	 * 
	 * @throws DSPasswordNotFoundException
	 * @throws DSUnrecoverableKeyException
	 * @throws DSCertificateException
	 * @throws DSKeyStoreIOException
	 * @throws DSKeyStoreNotFoundException
	 * @throws DSNoSuchProviderException
	 * @throws DSKeyStoreException
	 * @throws DSNoSuchAlgorithmException
	 * 
	 */
	private TokeditKeyEntry getTokeditEntry(String handleS) throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSUnrecoverableKeyException {
		int handle=0;
		try {
			// Only a decimal handle is accepted here. A label given in its place fails with
			// "HANDLE is not valid".
			handle = Integer.parseInt( handleS);
		} catch( NumberFormatException e) {
			throw new DSIllegalArgumentException( new IllegalArgumentException("HANDLE is not valid"), -534183936, 1632);
		}

		
		LinkedHashMap map = getNormalizedList( keyStore);
		// Relies on handles being 0..size-1 without gaps. Example: with 3 entries, handles 0, 1
		// and 2 resolve and 3 is rejected here.
		if( handle < 0 || map.size() <= handle || map.size() == 0) {
			if( trc.isErrorEnabled()) {
			     trc.error( "Handle '" + handle + "'not found. Number of entries found in the token: " + map.size());
			}
			throw new DSIllegalArgumentException( new IllegalArgumentException("HANDLE does not exist"), -534183936, 38);
		}
		TokeditKeyEntry entry = (TokeditKeyEntry) map.get( new Integer( handle));
		return entry;
	}

	/**
	 * Write object to file in the specified encoding
	 * 
	 * @param encoding the encoding
	 * @param outputFileName the output file name
	 * @param object the object to write
	 * 
	 * @throws DSIOException the dS IO exception
	 */
	private void writeObjectToFile(int encoding, String outputFileName, Object object) throws DSIOException {
		if( outputFileName != null) {
			try {
				File outputFile = new File( outputFileName);
				// An existing file is deleted and recreated before the object is encoded.
				if( outputFile.exists()) {
					outputFile.delete();
				}
				outputFile.createNewFile();
				
				byte [] encoded = null;
				// PEM is produced only for certificates and certificate requests.
				if( encoding == PEM_ENCODING) {
					
					if( object instanceof Certificate) {
                       Certificate cert = (Certificate) object;
					   encoded = Util.toPemArray( cert);
					} else if( object instanceof CertificateRequest) {
                       CertificateRequest crq = (CertificateRequest) object;
					   encoded = Util.toPemArray( crq.toByteArray(), "CERTIFICATE REQUEST");
					}
				} else {

					if( object instanceof Certificate) {
                       Certificate cert = (Certificate) object;
                       encoded = cert.getEncoded();
					} else if( object instanceof EncryptedPrivateKeyInfo) {
    				   EncryptedPrivateKeyInfo epki = (EncryptedPrivateKeyInfo) object;
    				   encoded = epki.getEncoded();
					} else if( object instanceof Key) {
                       Key key = (Key) object;
    				   encoded = key.getEncoded();						
					} else if( object instanceof CertificateRequest) {
					   CertificateRequest crq = (CertificateRequest) object;
					   encoded = crq.toByteArray();
					}
				}
				// Any other object and encoding combination leaves encoded null and fails here.
				if( encoded == null) {
					throw new DSIOException( new IOException( "Unsupported encoding object class writing file:" + object.getClass().getName()), -534183936, 1680);
				}
				Util.saveToFile( encoded, outputFileName);
			} catch( IOException e) {
				throw new DSIOException( e, -534183936, 1680);
			} catch (CertificateEncodingException e) {
				throw new DSIOException( e, -534183936, 1536);
			}
		} else {
			throw new DSIOException( new NullPointerException("Output file cannot be 'null'"), -534183936, 1680);
		}
	}
	
	/**
	 * Returns subjectDN in "normalized" format
	 * 
	 * @param subject the subject
	 * 
	 * @return the normalized subject
	 * 
	 * @throws DSCertificateException the dS certificate exception
	 */
	private Name getNormalizedSubject(String subject) throws DSCertificateException { 
		Name   retName  = null;
		// The subject must be an RFC 2253 string such as "CN=a,O=b". Parse errors become
		// DSCertificateException.
		RFC2253NameParser parser = new RFC2253NameParser( subject);
		try {
			retName = (Name)parser.parse();
		} catch (RFC2253NameParserException e) {
			throw new DSCertificateException( e, -535625728, 1536);
		}
		return retName;
	}
	
	/**
	 * Gets the handle of the last object matching label and type
	 *
	 * @param label the key alias
	 * @param type the type
	 * 
	 * @return the handle
	 * 
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws UnrecoverableKeyException 
	 * @throws DSCertificateException 
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws DSNoSuchAlgorithmException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 */
	public String getHandle(String label, 
                            String type) throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, KeyStoreException, DSPasswordNotFoundException, NoSuchAlgorithmException, UnrecoverableKeyException {
		String ret = null;
		TokeditKeyEntry value;
		LinkedHashMap map = getNormalizedList( keyStore);
		Iterator i;
		for(i= map.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			value=(TokeditKeyEntry)entry.getValue();
			// A null label or type acts as a wildcard. The type is matched by substring, so "(3)"
			// matches private keys only.
			if( (label != null && !value.getLabel().equals( label)) ||
				  (type != null && !value.getType().contains( type))) {
				  continue;
			}
			// Later matches overwrite earlier ones, so the highest matching handle wins. Returns
			// null when nothing matches.
			ret = String.valueOf( value.getHandle());
		}
		return ret;
	}

	/**
	 * Gets the normalized list of the token entries, keyed by handle
	 *
	 * @param keyStore the key store
	 * 
	 * @return the normalized list
	 * 
	 * @throws DSKeyStoreException the dS key store exception
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws DSNoSuchAlgorithmException the dS no such algorithm exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws DSUnrecoverableKeyException the dS unrecoverable key exception
	 * 
	 */
	private LinkedHashMap getNormalizedList(DSJavaKeyStore keyStore) throws DSKeyStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSUnrecoverableKeyException {
		
		// Get aliases for processing
        Enumeration nav = keyStore.aliases();
        String cryptosystem = DSConfig.getInstance().getProperty( "MyToken", "Cryptosystem");
        // Order list
        List orderedList = new ArrayList();
        while (nav.hasMoreElements()) {
        	String s = (String) nav.nextElement();
        	orderedList.add( s);
        }
        // In case of TOKSOFT or I.D.S cryptosystem
        // do not order list of aliases
        boolean insert = !"TOKSOFT".equalsIgnoreCase( cryptosystem) && !"I.D.S".equalsIgnoreCase( cryptosystem);
        // Aliases are sorted only when the cryptosystem is neither TOKSOFT nor I.D.S, compared
        // case-insensitively. For those two the store's own order is kept, and the same flag
        // changes how duplicate Pub-K lines are filtered.
        if( insert) {
            Collections.sort( orderedList);
        }
        LinkedHashMap map = getNormalizedList( orderedList, keyStore, insert);
		return map;
	}

	/**
	 * Gets the normalized list.
	 * 
	 * @param orderedList the aliases to process
	 * @param keyStore the key store
	 * @param insert the insert
	 * 
	 * @return the normalized list
	 * 
	 * @throws DSKeyStoreException
	 * @throws DSCertificateException
	 * @throws DSNoSuchAlgorithmException
	 * @throws DSNoSuchProviderException
	 * @throws DSPasswordNotFoundException
	 * @throws DSUnrecoverableKeyException
	 * 
	 */
	private LinkedHashMap getNormalizedList( List orderedList,
			                                 DSJavaKeyStore keyStore,
			                                 boolean insert) throws DSKeyStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSUnrecoverableKeyException {

        LinkedHashMap map = new LinkedHashMap();
        // Prepare for processing
        String label = null; 
        String id = null;
        Iterator iterator = orderedList.iterator();
	    // Handles are assigned from 0 in list order. The list is rebuilt on every call, so a
	    // handle names the same object only while the store's contents and alias order are
	    // unchanged.
	    int counter = 0;
        TokeditKeyEntry entry = null;
	    while( iterator.hasNext()) {
	    	label = (String)iterator.next();
	        id  = getObjectID( label, keyStore);
	        
	        if( keyStore.isCertificateEntry( label)) {
              entry = new TokeditKeyEntry( counter, CERTIFICATE_TYPE, label, id);
              // containsValue uses TokeditKeyEntry.equals, which ignores the handle. An entry with
              // the same label, type and ID is therefore never listed twice. The counter advances
              // only when an entry is really added, so handles stay contiguous from 0.
              if( !map.containsValue( entry)) {
                  addTokeditEntry( map, entry);
                  counter++;
              }
	        } else if( keyStore.isKeyEntry( label)) {
	        	Certificate cert = null;
              
	        	try {
	                cert = keyStore.getCertificate( label);
	        	} catch( Exception e) {
                  // Do nothing, not certificate
	        	}
	        	if( cert != null) {
	        	   // A hidden certificate produces no Cert or Pub-K line. The label then appears
	        	   // only through its secret or private key line below.
	        	   if(!isHiddenCertificate( cert)){
                     // cid is the ID of the certificate's public key, while id is the ID of the
                     // stored key itself. For RSA both hash the same modulus and therefore match.
                     String cid  = getKeyID( cert.getPublicKey(), keyStore);
                     entry = new TokeditKeyEntry( counter, CERTIFICATE_TYPE, label, id);
                     // A key entry with a visible certificate is listed as Cert only once per
                     // public key ID. If a Cert with this ID is already listed, the same entry is
                     // relabelled Pub-K instead. It is not yet in the map, so changing its type is
                     // harmless.
                     if( !checkKeyIDPresent( map, cid, "Cert") &&
                         !map.containsValue( entry)) {
                         addTokeditEntry( map, entry);
                         counter++;
                     } else {
                         entry.setType( PUBLIC_KEY_TYPE);
                         // Add if entry not present in cache or insert is required   
                         if( !map.containsValue( entry)) {
                        	 // In sorted mode a new Pub-K entry is always added. In unsorted mode
                        	 // (TOKSOFT or I.D.S) it is added only when no Cert with this ID and
                        	 // this label is listed yet.
                        	 if( insert) {
                                addTokeditEntry( map, entry);
                                counter++;
                        	 } else {
                                 if( (!checkKeyIDPresent( map, id, CERTIFICATE_TYPE, label) || insert) &&
                                      		 !map.containsValue( entry)) {
                                     addTokeditEntry( map, entry);
                                     counter++;
                                 }
                        	 }
                         }
                     }
	        	   }
	        	} else {
                  // A key entry without a certificate is listed as Pub-K before its secret or
                  // private key line. This includes an entry whose certificate lookup threw, since
                  // that error is swallowed above.
                  entry = new TokeditKeyEntry( counter, PUBLIC_KEY_TYPE, label, id);
                  if( !map.containsValue( entry)) {
                      addTokeditEntry( map, entry);
                      counter++;
                  }
	        	}
	            // Insert secret key
                Object temp = null;
                try {
                  // getSecretKey takes no label and reads the store's current alias. getObjectID
                  // set that alias to this label a few lines above. If the two calls are
                  // reordered, this probes the alias of an earlier entry.
                  temp = keyStore.getSecretKey();
                } catch( Exception e) {
                  temp = null;
                }
                if( temp != null) {
                  entry = new TokeditKeyEntry( counter, SECRET_KEY_TYPE, label, id);
                  if( !map.containsValue( entry)) {
                      addTokeditEntry( map, entry);
                      counter++;
                      // A secret key ends processing of this label, so it is never also probed as
                      // a private key.
                      continue;
                  }
                }
                // Insert private key
                try {
                  temp = keyStore.getPrivateKey( label);
                } catch( Exception e) {
                    // Do nothing, not private key
                }
                if( temp != null) {
                  entry = new TokeditKeyEntry( counter, PRIVATE_KEY_TYPE, label, id);
                  if( !map.containsValue( entry)) {
                      addTokeditEntry( map, entry);
                      counter++;
                  }
                }
	        }
	    }
	    return map;
	}

	/**
	 * Check key id present in a normalized list, for type
	 *  
	 * @param map the normalized list
	 * @param id the id
	 * @param type the type
	 * 
	 * @return true, if successful
	 */
	private boolean checkKeyIDPresent(LinkedHashMap map,
                                      String id, 
	                                  String type) {
        // The type is matched by substring, so "Cert" finds only CERTIFICATE_TYPE. The ID is
        // compared ignoring case, and the loop stops at the first hit.
        boolean ret = false;
        Set set = map.keySet();
        Iterator it = set.iterator();
        TokeditKeyEntry entry;
        while( it.hasNext() && !ret ) {
            Integer handle=(Integer)it.next();
            entry=(TokeditKeyEntry)map.get( handle);
            // If key id found, check if type is containing
            if( entry.getID().equalsIgnoreCase( id) &&
                entry.getType().contains( type)) {
                ret=true;
            }
        }
        return ret;
	}

	/**
	 * Check key id present in a normalized list, for type and for specified 
	 * alias (key or certificate).
	 * 
	 * @param map the normalized list
	 * @param id the id
	 * @param type the type
	 * @param alias the alias
	 * 
	 * @return true, if successful
	 */
	private boolean checkKeyIDPresent(LinkedHashMap map,
                                      String id, 
	                                  String type, 
	                                  String alias) {
        // Same match as the three-argument overload, but the label must also be equal.
        boolean ret = false;
        Set set = map.keySet();
        Iterator it = set.iterator();
        TokeditKeyEntry entry;
        while( it.hasNext() && !ret ) {
            Integer handle=(Integer)it.next();
            entry=(TokeditKeyEntry)map.get( handle);
            // If key id found, check if type is containing
            if( entry.getID().equalsIgnoreCase( id) &&
                entry.getType().contains( type) &&
                entry.getLabel().equals(  alias)
               ) {
                ret=true;
            }
        }
        return ret;
	}


	/**
	 * Add a key entry in a list, being care of handles
	 *
	 * @param map
	 * @param entry
	 * 
	 */
	private void addTokeditEntry(LinkedHashMap map,
                                 TokeditKeyEntry entry) {
        // Entries are keyed by handle, so adding one with an already used handle would replace the
        // earlier entry. Incrementing the counter after every add keeps keys distinct.
        map.put( new Integer( entry.getHandle()), entry);
	}

	/**
	 * Gets the object id.
	 *
	 * @param alias the alias
	 * @param js the js
	 * 
	 * @return the object id
	 * 
	 * @throws DSPasswordNotFoundException the dS password not found exception
	 * @throws DSUnrecoverableKeyException the dS unrecoverable key exception
	 * @throws DSCertificateException the dS certificate exception
	 * @throws DSNoSuchAlgorithmException the dS no such algorithm exception
	 * @throws DSKeyStoreException the dS key store exception
	 * @throws DSNoSuchProviderException the dS no such provider exception
	 * @throws DSKeyStoreIOException the dS key store IO exception
	 * @throws DSKeyStoreNotFoundException the dS key store not found exception
	 */
	private String getObjectID(String alias, 
            				   DSJavaKeyStore js) throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, DSKeyStoreException, DSUnrecoverableKeyException, DSPasswordNotFoundException {
		// An alias that is neither a certificate entry nor a key entry gets an empty ID.
		String ret ="";
		if( js.isCertificateEntry( alias)) {
          Certificate cert = js.getCertificate( alias);
          PublicKey key = cert.getPublicKey();
		  ret = getKeyID( key, js);
		} else if( js.isKeyEntry( alias)){
          // Side effect: building the list moves the store's current alias to each key entry in
          // turn. Any command that resolves a handle must call setKeyAlias again afterwards.
          // getSecretKey in getNormalizedList also reads the alias set here.
          js.setKeyAlias( alias);
          try {
              // If the key cannot be recovered, the ID shows "<ACCESS DENIED>" and the rest of the
              // token is still listed.
              Key key = js.getKey( Key.class);
              ret = getKeyID( key, js);
          } catch( DSUnrecoverableKeyException e) {
        	  // dont throw error, ignore
        	  ret = "<ACCESS DENIED>";
          }
		}
		return ret;
	}

	/**
	 * Gets the key id.
	 *
	 * @param key the key
	 * @param js 
	 * 
	 * @return the key id
	 * 
	 * @throws DSPasswordNotFoundException 
	 * @throws DSKeyStoreException 
	 * @throws DSCertificateException 
	 * @throws DSNoSuchProviderException 
	 * @throws DSKeyStoreIOException 
	 * @throws DSKeyStoreNotFoundException 
	 * @throws DSUnrecoverableKeyException the dS unrecoverable key exception
	 * @throws DSNoSuchAlgorithmException the dS no such algorithm exception
	 */
	private String getKeyID(Key key, 
	                        DSJavaKeyStore js) throws DSNoSuchAlgorithmException, DSUnrecoverableKeyException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSCertificateException, DSKeyStoreException, DSPasswordNotFoundException {
		if( key instanceof RSAKey) {
			return getRSAKeyID( (RSAKey) key);
		} else if( key instanceof DSAKey) {
			return getDSAKeyID( (DSAKey) key, js);
		}
		// Keys that are neither RSA nor DSA, secret keys included, all get an empty ID.
		return "";
	}

	/**
	 * Return the key id RSA algorithm.
	 * @param key
	 * 
	 * @return primary key ID
	 * 
	 * @throws DSNoSuchAlgorithmException 
	 */
	private String getRSAKeyID(RSAKey key) throws DSNoSuchAlgorithmException {
		BigInteger keyMod = key.getModulus();
		try {
		    MessageDigest md5 = MessageDigest.getInstance( "MD5");
			// Put bytes but skip 1st (sign) byte of the modulus
			byte [] keyBytes = keyMod.toByteArray();
			// toByteArray is two's complement, so a positive modulus with its top bit set gets a
			// leading 0x00 sign byte. The first byte is always dropped before hashing. Example: a
			// 2048-bit modulus with its top bit set gives 257 bytes, 256 of them are hashed, and
			// the 16-byte MD5 digest becomes a 32-character ID.
			byte [] keyModBytes = new byte [keyBytes.length -1];
			System.arraycopy( keyBytes, 1, keyModBytes, 0, keyBytes.length -1);
			md5.update( keyModBytes);
			byte [] keyId = md5.digest();
			return getBase16( keyId);
		} catch (NoSuchAlgorithmException e) {
			throw new DSNoSuchAlgorithmException( e, -534183936, 11, DSMessages.format( "DSTK0072", "MD5"));
		}
	}

	/**
	 * Return the primary key ID for DSA algorithm.
	 * @param key
	 * @param js the key store
	 * 
	 * @return primary key ID
	 * 
	 * @throws DSNoSuchAlgorithmException 
	 * @throws DSPasswordNotFoundException 
	 * @throws DSKeyStoreException 
	 * @throws DSCertificateException 
	 * @throws DSNoSuchProviderException 
	 * @throws DSKeyStoreIOException 
	 * @throws DSKeyStoreNotFoundException 
	 */
	private String getDSAKeyID(DSAKey key, DSJavaKeyStore js) throws DSNoSuchAlgorithmException, DSUnrecoverableKeyException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSCertificateException, DSKeyStoreException, DSPasswordNotFoundException {
		BigInteger keyMod = null;
		String id = "N/A";
		// For a DSA private key, the ID comes from Y of the certificate at the store's current
		// alias, not from the key argument. With a null store or no certificate, the ID stays
		// "N/A".
		if( key instanceof DSAPrivateKey) {
			if( js != null) {
                // Public key is in certificate
                X509Certificate cert = js.getCertificateFromPrivateKey();
                if( cert != null) {
                    keyMod = ((DSAPublicKey)cert.getPublicKey()).getY();
                }
			}
		} else if( key instanceof DSAPublicKey) {
			keyMod = ((DSAPublicKey)key).getY() ;
		}
		if( keyMod != null) {
			try {
	            // Able to calculate also private keys
	            MessageDigest md5 = MessageDigest.getInstance( "MD5");
	            // Unlike the RSA path, Y is hashed with its sign byte kept. RSA and DSA IDs are
	            // therefore not derived the same way.
	            md5.update(keyMod.toByteArray());
	            byte [] keyId = md5.digest();
	            id = getBase16( keyId);
			} catch (NoSuchAlgorithmException e) {
				throw new DSNoSuchAlgorithmException( e, -534183936, 11, DSMessages.format( "DSTK0072", "MD5"));
			}
		}
		return id;
	}

	/**
	 * Gets the base16.
	 *
	 * @param keyId the key id
	 * 
	 * @return the base16
	 */
	private String getBase16(byte[] keyId) {
		String ret;
	    StringBuffer outBuff = new StringBuffer();
	    // convert value in all bytes to readable value in HEX
	    for( int i = 0; i<keyId.length; i++) {
	    	// Java bytes are signed. Adding 256 maps -128..-1 onto 128..255, so the shift below
	    	// yields a single nibble. Example: byte -1 becomes 255 and prints "FF"; byte 10 prints
	    	// "0A". Every byte always gives exactly two upper-case characters.
	    	int keyByte = keyId[i];
	    	if( keyByte < 0) {
	    		keyByte = keyByte + 256;
	    	}
	        int keyByteLow = keyByte & 0x0F;
	        int keyByteHigh = keyByte >> 4;
	        
	        outBuff.append( Integer.toHexString( keyByteHigh).toUpperCase());
	        outBuff.append( Integer.toHexString( keyByteLow).toUpperCase());
	    }
	    ret = outBuff.toString();
	    return ret;
	}

	/* is certificate hidden certificate */
	private boolean isHiddenCertificate( Certificate cert) {
		// Only X509 certificates can be hidden. The test is a substring search for CN_HIDDEN in
		// the text of the subject DN, so it matches wherever that text appears in the subject.
		if( cert instanceof X509Certificate) {
			X509Certificate xcert = (X509Certificate) cert;
	    /* If subjectDN is hidden CN, certificate was generated and does not exist */
	        if( xcert.getSubjectDN().toString().indexOf( CN_HIDDEN)>=0) {
	        	return true;
	        }
	    }
		return false;
	}

	private String getKeyAlgorithm( String skType) {
		// Values "0" to "4" select DES, TripleDES, RC2, RC4 and AES in that order, so "4" gives
		// AES. A non-numeric value throws NumberFormatException.
		int skTypeInt  = Integer.parseInt( skType);
        if( skTypeInt < skTypes.length && skTypeInt >= 0) {
        	return skTypes[skTypeInt];
        }
		throw new IllegalArgumentException( "Invalid or unsupported skType '" + skType + "'");
	}

    /**
     * Password finder auxiliary class for PEM file import
     */
    class TokeditPasswordFinder implements PasswordFinder{
		String password;
		
		/**
		 * Instantiates a new tokedit password finder.
		 *
		 * @param password the password
		 */
		public TokeditPasswordFinder(String password){
			this.password = password;
		}
		
		/**
		 * Every caller replaces a null password by prompting before constructing this finder. A
		 * new array is returned on each call.
		 */
		public char [] getPassword(){
			return password.toCharArray();
		}
	}

    /**
     * Defined to arrange data from keystore class
     * in readable way
     */
	class TokeditKeyEntry{
		/** The handle. */
		private int handle = -1;
		
		/** The type. */
		private String type;
		
		/** The label. */
		private String label;
		
		/** The id. */
		private String ID;
		

	    /**
	     * Instantiates a new tokedit key entry.
	     *
	     * @param handle the handle
	     * @param type the type
	     * @param label the label
	     * @param ID the iD
	     */
	    public TokeditKeyEntry( int handle, 
	    		                String type, 
	    		                String label,
	    		                String ID){
	        this.handle = handle;
	        this.type   = type;
	        this.label  = label;
	        this.ID     = ID;
	    }

	    /**
	     * Sets the handle.
	     *
	     * @param handle the new handle
	     */
	    public void setHandle(int handle) {
	        this.handle = handle;
	    }

	    /**
	     * Sets the type.
	     *
	     * @param type the new type
	     */
	    public void setType(String type) {
	        this.type = type;
	    }

	    /**
	     * Sets the label.
	     *
	     * @param label the new label
	     */
	    public void setLabel(String label) {
	        this.label = label;
	    }

	    /**
	     * Sets the iD.
	     *
	     * @param ID the new iD
	     */
	    public void setID(String ID) {
	        this.ID = ID;
	    }

	    /**
	     * Gets the handle.
	     *
	     * @return the handle
	     */
	    public int getHandle() {
	        return this.handle;
	    }

	    /**
	     * Gets the type.
	     *
	     * @return the type
	     */
	    public String getType() {
	        return this.type;
	    }

	    /**
	     * Gets the label.
	     *
	     * @return the label
	     */
	    public String getLabel() {
	        return this.label;
	    }

	    /**
	     * Gets the iD.
	     *
	     * @return the iD
	     */
	    public String getID() {
	        return this.ID;
	    }

	    /* (non-Javadoc)
    	 * @see java.lang.Object#hashCode()
    	 */
    	@Override
    	public int hashCode() {
    	    final int prime = 31;
    	    int result = 1;
    	    // Equality covers the outer command instance, ID, label and type, but not the handle.
    	    // This lets containsValue detect the same object arriving with a different counter.
    	    // Entries belonging to different TokeditCommand instances are never equal.
    	    result = prime * result + getOuterType().hashCode();
    	    result = prime * result + ((ID == null) ? 0 : ID.hashCode());
    	    result = prime * result + ((label == null) ? 0 : label.hashCode());
    	    result = prime * result + ((type == null) ? 0 : type.hashCode());
    	    return result;
    	}

    	/* (non-Javadoc)
    	 * @see java.lang.Object#equals(java.lang.Object)
    	 */
    	@Override
    	public boolean equals(Object obj) {
    	    if (this == obj)
    	        return true;
    	    if (obj == null)
    	        return false;
    	    if (!(obj instanceof TokeditKeyEntry))
    	        return false;
    	    TokeditKeyEntry other = (TokeditKeyEntry) obj;
    	    if (!getOuterType().equals(other.getOuterType()))
    	        return false;
    	    if (ID == null) {
    	        if (other.ID != null)
    	            return false;
    	    } else if (!ID.equals(other.ID))
    	        return false;
    	    if (label == null) {
    	        if (other.label != null)
    	            return false;
    	    } else if (!label.equals(other.label))
    	        return false;
    	    if (type == null) {
    	        if (other.type != null)
    	            return false;
    	    } else if (!type.equals(other.type))
    	        return false;
    	    return true;
    	}

    	/**
    	 * Gets the outer type.
    	 *
    	 * @return the outer type
    	 */
    	private TokeditCommand getOuterType() {
    	    return TokeditCommand.this;
    	}

	}
}
