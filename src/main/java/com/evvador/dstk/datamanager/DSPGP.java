/*
 * Signs, verifies, encrypts and decrypts OpenPGP messages with the Bouncy Castle OpenPGP classes,
 * leaving the choice of where data comes from and goes to to subclasses. The public operations
 * (sign, envelope, openEnvelope, open, openSigned) read the object given to setInputObject. They
 * resolve keys either from a secret ring built from a signer or recipient identity, or from a
 * public key ring file named by store parameters. Packets are written into streams from the
 * abstract openOutput variants and read from openInput, with putInputData feeding content and
 * closeOutput turning the finished stream into the value kept in output. The dstkInputEncoding and
 * dstkOutputEncoding attributes pick armor, text or clear-sign handling. The parsing steps share
 * currPGPObj and currPGPFact, so a later step can resume at the packet where an earlier one
 * stopped.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreIOException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateExpiredException;
import com.evvador.dstk.DSCertificateNotFoundException;
import com.evvador.dstk.DSCertificateNotYetValidException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSKeyNotFoundException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPGPException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.DSUnsupportedMethodException;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;


/**
 * Each operation overwrites output, and the parsing steps overwrite currPGPObj and currPGPFact, so
 * one instance holds the state of only its latest operation; read the result before starting the
 * next one on the same instance.
 */
public abstract class DSPGP extends DSDataManager {
    
    /**
     * Trace calls are guarded by isCallEnabled or isDebugEnabled, so argument arrays and output
     * strings are built only when that trace level is on.
     */
    static DSTrc trc = DSLogFactory.getTrc("F_OPENPGP", DSPGP.class);

    /**
     * Primary input, stored by setInputObject with index 0; envelope rejects it when null, and
     * detached verification copies it unchanged into output.
     */
    protected Object input;
    /**
     * Second input slot (index 1 of setInputObject and getInputObject); this class only stores and
     * returns it.
     */
    protected Object signedContent;
    /**
     * Result of the latest operation, usually the value closeOutput returns, so its type depends
     * on the subclass.
     */
    protected Object output;

    /**
     * Wraps the whole array in one literal data packet named "_CONSOLE", with the current time as
     * its date. The declared length is input.length, so exactly that many bytes must be written,
     * and they are, in one write call.
     */
    static void writeInputToLiteralData(
                                   OutputStream      out,
                                   char              fileType,
                                   byte[]            input)
        throws IOException
    {
        PGPLiteralDataGenerator     lData = new PGPLiteralDataGenerator();

        OutputStream pOut = lData.open(
                                        out,
                                        fileType,
                                        "_CONSOLE",
                                        input.length,
                                        new Date());

        pOut.write(input);

        // Closing the generator rather than pOut finishes the literal packet; the caller keeps
        // ownership of out and can write further packets after it.
        lData.close();
    }

    /**
     * Checks that there is exactly one signer, registers the provider, then delegates to signImpl.
     * encapsulate picks an attached or a detached signature, and the armor and compression choices
     * come from the output attributes. The finally block traces output even when signing fails, in
     * which case it still holds the previous result.
     */
    public void sign(DSSigner[] signers, boolean encapsulate)
            throws  DSKeyStoreException, DSGenericException, DSNoSuchProviderException,
			DSNoSuchAlgorithmException, DSSignatureException,
            DSIOException, DSPasswordNotFoundException, DSCertificateException, 
            DSUnrecoverableKeyException {
        try {	       
            if (trc.isCallEnabled()) {
                trc.call("sign", new Object[] {"signers", signers, "encapsulate", new Boolean(encapsulate)} );
            }
            // An empty or longer array fails here, before any key ring is opened or provider
            // registered.
            if( signers.length != 1 ) {
                throw new DSIllegalArgumentException (
                		new IllegalArgumentException( DSMessages.getString( "DSTK0001" ) ), -532217856, 1314 );
            }
            // Registered before signImpl builds signature generators that ask for the "BC"
            // provider by name.
            DSJCEProvider.init();
            signImpl(signers, encapsulate, isOutputASCIIArmor(), 
                    getBooleanAttribute("dstkOutputCompress") );
        }
        finally {
            if (trc.isDebugEnabled()) {
                trc.debug("output=" + output);
            }
        }

    }
    /**
     * True only when dstkInputEncoding equals ASCIIARMOR, ignoring case; an unset attribute, BIN,
     * TEXT or CLEARSIGN all give false.
     */
    public boolean isInputASCIIArmor() {
        String inputEncoding = (String)getAttribute("dstkInputEncoding");
        if (inputEncoding == null) 
            return false;
        return inputEncoding.equalsIgnoreCase("ASCIIARMOR");
    }
    
    /**
     * dstkInputEncoding is shared with the clear-sign and text settings, so passing false writes
     * BIN and replaces a CLEARSIGN or TEXT value as well.
     */
    public void setInputASCIIArmor(boolean r64Enable) {
        setAttribute("dstkInputEncoding", r64Enable ? "ASCIIARMOR" : "BIN");
    }
    
    /**
     * Reads dstkOutputEncoding through getOutputEncoding; unset counts as no armor.
     */
    public boolean isOutputASCIIArmor() {
        String outputEncoding = getOutputEncoding();
        if (outputEncoding == null) 
            return false;
        return outputEncoding.equalsIgnoreCase("ASCIIARMOR");
    }
    
    /**
     * Sets the same attribute that sign, envelope and signDetached hand to closeOutput.
     */
    public void setOutputASCIIArmor(boolean r64Enable) {
        setAttribute("dstkOutputEncoding", r64Enable ? "ASCIIARMOR" : "BIN");
    }
    /**
     * Decides in openSigned whether the input is parsed as a clear-signed text block or as PGP
     * packets.
     */
    public boolean isInputClearSign() {
        String encoding = (String)getAttribute("dstkInputEncoding");
        if (encoding == null) 
            return false;
        return encoding.equalsIgnoreCase("CLEARSIGN");
    }
    
    /**
     * Passing false writes BIN, which also clears an earlier ASCIIARMOR or TEXT setting.
     */
    public void setInputClearSign(boolean clearSign) {
        setAttribute("dstkInputEncoding", clearSign 
                ? "CLEARSIGN" : "BIN");
    }
    
    /**
     * Only the exact, case-sensitive name "PGP" passes; anything else fails with a message naming
     * the expected and the given type.
     */
    protected void checkKeyStoreType(String storeType) throws DSKeyStoreException {  
        if (!storeType.equals("PGP")) {
        	throw new DSKeyStoreException(null , -532217856, 1845, 
        			DSMessages.format("DSTK0027", new Object[] {"PGP", storeType}));
        }  
    }
    
    /**
     * Only store type 4 passes. The error message reads entries 4 and certStoreType of
     * DSCertStoreParameters.certStoreTypes, so certStoreType must also be a valid index into that
     * array.
     */
    protected void checkCertStoreType(int certStoreType) throws DSCertStoreException {
        if (certStoreType != 4 ) {
        	throw new DSCertStoreException(null, -532217856, 1859, 
        			DSMessages.format("DSTK0027", 
        					new Object[] {DSCertStoreParameters.certStoreTypes[4], 
							DSCertStoreParameters.certStoreTypes[certStoreType]}));
        }
    }
    
    /**
     * Maps a dotted digest identifier to a PGPUtil hash constant by exact string comparison. For
     * example, the "1.3.14.3.2.26" that signAndEnvelope(String, String[]) passes yields
     * PGPUtil.SHA1, and an identifier outside the five listed fails with
     * DSNoSuchAlgorithmException.
     */
    protected int getHashingAlgorithm(String hash) throws DSNoSuchAlgorithmException {
        int hashAlgorithm;
        if (hash.equals("1.3.14.3.2.26"))
            hashAlgorithm = PGPUtil.SHA1;
        else if (hash.equals("1.2.840.113549.2.5"))
            hashAlgorithm = PGPUtil.MD5;
        else if (hash.equals("2.16.840.1.101.3.4.2.1"))
            hashAlgorithm = PGPUtil.SHA256;
        else if (hash.equals("2.16.840.1.101.3.4.2.2"))
            hashAlgorithm = PGPUtil.SHA384;
        else if (hash.equals("2.16.840.1.101.3.4.2.3"))
            hashAlgorithm = PGPUtil.SHA512;
        else {
			throw new DSNoSuchAlgorithmException(null, -532217856, 11, 
					DSMessages.format("DSTK0045", hash));
		}
        return hashAlgorithm;
    }
    
    /**
     * Case-sensitive: "RSA" gives PGPPublicKey.RSA_GENERAL and "DSA" gives PGPPublicKey.DSA; "rsa"
     * or any other name throws DSNoSuchAlgorithmException.
     */
    protected int getKeyAlgorithm(String key) throws DSNoSuchAlgorithmException {
        int keyAlgorithm;
        if (key.equals("RSA"))
            keyAlgorithm = PGPPublicKey.RSA_GENERAL;
        else if (key.equals("DSA"))
            keyAlgorithm = PGPPublicKey.DSA;
        else {
			throw new DSNoSuchAlgorithmException(null, -532217856, 11,
					DSMessages.format("DSTK0045", key));
        }
        return keyAlgorithm;
    }
    
    
    /**
     * Compares the string against the identifier strings of the Bouncy Castle object identifier
     * constants. For example, the identifier of id_aes256_CBC yields PGPEncryptedData.AES_256. An
     * unknown identifier throws PGPException, which openOutputEnvelope rethrows as DSPGPException.
     */
    protected int getEncryptionAlgorithm(String oid) throws PGPException {
        int encryptionAlgorithm;

        if (oid.equals(NISTObjectIdentifiers.id_aes128_CBC.getId()))
            encryptionAlgorithm = PGPEncryptedData.AES_128;
        else if (oid.equals(NISTObjectIdentifiers.id_aes192_CBC.getId()))
            encryptionAlgorithm = PGPEncryptedData.AES_192;
        else if (oid.equals(NISTObjectIdentifiers.id_aes256_CBC.getId()))
            encryptionAlgorithm = PGPEncryptedData.AES_256;
        else if (oid.equals(OIWObjectIdentifiers.desCBC.getId()))
        	encryptionAlgorithm = PGPEncryptedData.DES;
        else if (oid.equals(PKCSObjectIdentifiers.des_EDE3_CBC.getId()))
            encryptionAlgorithm = PGPEncryptedData.TRIPLE_DES;
        else
            throw new PGPException("Encryption algorithm not supported");

        return encryptionAlgorithm;
    }
    
    /**
     * Works in two passes. The first pass finds the first ring in which any key carries a user ID
     * containing recipient as a case-sensitive substring. The second pass returns the first
     * encryption-capable key of that ring, which need not be the key whose user ID matched. A ring
     * whose primary key only signs but whose subkey encrypts therefore yields the subkey.
     */
    protected PGPPublicKey getPublicKey(String recipient, PGPPublicKeyRingCollection pubRings)
            throws DSCertificateNotFoundException {
        boolean publicKeyRingFound = false;
        PGPPublicKeyRing pgpPub = null;
        Iterator rIt = pubRings.getKeyRings();
        PGPPublicKey pgpPublicKey = null;
        // The outer loop stops at the first matching ring, but the inner loops still run over all
        // keys of that ring, so pgpPublicKey is not the matching key afterwards.
        while (rIt.hasNext() && !publicKeyRingFound) {
            pgpPub = (PGPPublicKeyRing)rIt.next();
            Iterator k = pgpPub.getPublicKeys();
            while (k.hasNext()) {
                pgpPublicKey = (PGPPublicKey) k.next();
                Iterator i = pgpPublicKey.getUserIDs();
                while (i.hasNext()) {                   
                	String uid = (String)i.next();
                    // Substring match: a recipient string that is part of a longer user ID matches
                    // that ID.
                    if (uid.indexOf(recipient) != -1) {                 
                    	publicKeyRingFound = true;
                    }
                }
            }
        }

        if (!publicKeyRingFound) {
        	throw new DSCertificateNotFoundException(null, -532217856, 31,
        			DSMessages.getString("DSTK0046"));
        }

        boolean keyFound = false;
        // Restarts from the first key of the matched ring instead of using the key left over from
        // the search.
        Iterator k = pgpPub.getPublicKeys();
        while (k.hasNext() && !keyFound) {
            pgpPublicKey = (PGPPublicKey) k.next();
            if (pgpPublicKey.isEncryptionKey()) {
            	keyFound = true;
            }
        }
        // A matched ring without an encryption key raises the same exception and message as a
        // recipient with no match at all.
        if (!keyFound) {
        	throw new DSCertificateNotFoundException( null, -532217856, 31, 
        			DSMessages.getString( "DSTK0046" ) );
        }

        return pgpPublicKey;
    }
    /**
     * Searches every ring in the collection for the key ID. Only a PGPException is wrapped here,
     * so callers still test the result for null.
     */
    protected PGPPublicKey getSignerPublicKey(PGPPublicKeyRingCollection pubRings, long keyId)
            throws DSPGPException {
        try {
            return pubRings.getPublicKey(keyId);
        } 
        catch (PGPException e) {
            throw new DSPGPException(e, -532217856, 1860, 
                    DSMessages.format("DSTK0058", new Object[] {new Long(keyId)}));
        }
    }
    
    /**
     * Returns the text after the last dot: "org.bouncycastle.openpgp.PGPLiteralData" gives
     * "PGPLiteralData". A name without a dot has lastIndexOf -1 and is returned whole.
     */
    protected String getClassName(Class cls) {
        String name = cls.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
    
    /**
     * Last packet object read while parsing. When openPGPMessage returns false, open and
     * openEnvelope inspect it to continue or to name the unexpected type.
     */
    protected Object currPGPObj = null;
 
    /**
     * Factory positioned just after currPGPObj. It may be the factory over the decrypted or
     * decompressed stream, which open hands to openPGPSignatureObj so reading resumes there.
     */
    protected PGPObjectFactory currPGPFact = null;
    
    public DSPGP() {}
    
    /**
     * Package-private constructor that passes the mediation factory to DSDataManager.
     */
    DSPGP( DSMediationFactory factory ) {
        super( factory );
    }
    
    /**
     * Reads the next packet into currPGPObj. A read error and an exhausted stream (nextObject
     * returning null) both become DSIOException, with different messages, so a non-null result is
     * guaranteed.
     */
    protected Object getNextObject(PGPObjectFactory pgpFact)
            throws DSIOException {
        try {
            currPGPObj = pgpFact.nextObject();
        } catch (IOException e) {
            throw new DSIOException(null, -532217856, 1680, 
            		DSMessages.getString("DSTK0053"));
        }   
        if (currPGPObj == null) {
            throw new DSIOException(null , -532217856, 117, 
            		DSMessages.getString("DSTK0054"));
        }
        return currPGPObj;
    }
    
    /**
     * Like the untyped version, but it also requires the object to be an instance of
     * expectedClass, so callers cast the result without further checks. currPGPObj is assigned
     * before the type test, so after a mismatch it holds the unexpected object. All three error
     * messages name the expected class.
     */
    protected Object getNextObject(PGPObjectFactory pgpFact, Class expectedClass)
            throws DSIOException {
        try {
            currPGPObj = pgpFact.nextObject();
        } 
        catch (IOException e) {
            throw new DSIOException(e, -532217856, 1680, 
            		DSMessages.format("DSTK0029", new Object[] {getClassName(expectedClass)}));
        }
        if (currPGPObj == null) {
            throw new DSIOException(null , -532217856, 117, 
            		DSMessages.format("DSTK0050", new Object[] {getClassName(expectedClass)}));
        }
        else if(!expectedClass.isInstance(currPGPObj)) {
            throw new DSIOException(null , -532217856, 117,
            		DSMessages.format("DSTK0049", new Object[] {getClassName(expectedClass), getClassName(currPGPObj.getClass())}));
        }
        return currPGPObj;
    }
    
    /**
     * Writes a one-pass signed message in this order: the one-pass header, then the content
     * written by putInputData while it updates sGen, then the final signature. The header must
     * come first so a reader can hash the content as it streams, and the signature must come last
     * because generate covers everything hashed before it.
     */
    protected Object signAttached(Object dataIn, DSPGPSecRing secRing, int hashingAlgo, 
            boolean radix64, boolean compress)
            throws IOException, NoSuchAlgorithmException,
			NoSuchProviderException, PGPException,
			SignatureException, DSKeyStoreNotFoundException,
			DSKeyStoreIOException, DSKeyStoreException,
			DSCertificateException, DSUnrecoverableKeyException,
			DSPasswordNotFoundException, DSGenericException {
        // The secret key supplies the public key algorithm and user IDs; the private key used for
        // signing is fetched from the ring separately.
        PGPSecretKey pgpSec = secRing.getSecretKey().getPGP();  
        PGPPrivateKey pgpPrivKey = secRing.getPrivateKey().getPGP();
        
        // The signature algorithm follows the signer key's own public key algorithm; only the
        // digest is chosen by the caller.
        PGPSignatureGenerator sGen = new PGPSignatureGenerator (pgpSec.getPublicKey().getAlgorithm(), hashingAlgo, "BC");
        // TEXT input encoding selects a canonical text signature, any other value a binary one;
        // see getInputPGPSignType.
        sGen.initSign(getInputPGPSignType(), pgpPrivKey);
        
        Iterator it = pgpSec.getPublicKey().getUserIDs();
        // Only the first user ID, when one exists, goes into a hashed signer-user-ID subpacket,
        // marked non-critical; keys without user IDs sign with no subpackets.
        if (it.hasNext()) {
        	PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
        	spGen.setSignerUserID(false, (String)it.next());
        	sGen.setHashedSubpackets(spGen.generate());
        }
        
        BCPGOutputStream bOut = new BCPGOutputStream(openOutput(radix64, compress));
        sGen.generateOnePassVersion(false).encode(bOut);
        // The subclass must both write the content as packets to bOut and feed the same bytes to
        // sGen; otherwise the signature will not match what a reader sees.
        putInputData(sGen, bOut);
        sGen.generate().encode(bOut);
        
        return closeOutput(bOut, getOutputEncoding());
    }
    
    /**
     * TEXT in dstkInputEncoding, ignoring case, yields CANONICAL_TEXT_DOCUMENT; unset, BIN,
     * ASCIIARMOR or CLEARSIGN all yield BINARY_DOCUMENT.
     */
    protected int getInputPGPSignType() {
        String inputEncoding = (String)getAttribute("dstkInputEncoding");
        if (inputEncoding != null && inputEncoding.equalsIgnoreCase("TEXT"))
            return PGPSignature.CANONICAL_TEXT_DOCUMENT;   
        else
            return PGPSignature.BINARY_DOCUMENT;       
    }
    
    /**
     * Makes the same TEXT or not-TEXT decision as getInputPGPSignType, so literal data format and
     * signature type stay consistent.
     */
    protected char getInputPGPLiteralType() {
        String inputEncoding = (String)getAttribute("dstkInputEncoding");
        if (inputEncoding != null && inputEncoding.equalsIgnoreCase("TEXT"))
            return PGPLiteralData.TEXT;
        else
            return PGPLiteralData.BINARY;
    }
    
    /**
     * Finishes the stream and returns the value stored in output. The decryption and verification
     * paths pass "BIN" or "TEXT" derived from the literal packet; the signing and enveloping paths
     * pass the output encoding attribute, which may be null.
     */
    protected abstract Object closeOutput(OutputStream output, String outputEncoding) throws IOException, DSPGPException;
    
    /**
     * Returns the stream that packets are written to, with armor and compression applied as
     * requested.
     */
    protected abstract OutputStream openOutput(boolean radix64, boolean compress) throws IOException;
    
    /**
     * Like openOutput(boolean, boolean), but the data is encrypted through the given generator,
     * whose recipients must already be added.
     */
    protected abstract OutputStream openOutput( PGPEncryptedDataGenerator cPk, boolean radix64, boolean compress ) 
    	throws IOException, PGPException;

    /**
     * Hashes the whole input first, then writes only the signature packet, so the output holds no
     * content and a verifier must supply it separately, as openPGPDetachedSignatureObj does.
     */
    protected Object signDetached(Object input, DSPGPSecRing secRing, int hashingAlgorithm,
            boolean radix64, boolean compress) 
            throws NoSuchProviderException, PGPException,
			NoSuchAlgorithmException, SignatureException,
			IOException, DSKeyStoreException,
			DSCertificateException, DSUnrecoverableKeyException,
			DSPasswordNotFoundException, DSGenericException {
        // The signature goes where signAttached writes (the message buffer or the output stream)
        OutputStream out = openOutput(radix64, false);
		PGPSecretKey pgpSec = secRing.getSecretKey().getPGP();  
        PGPPrivateKey pgpPrivKey = secRing.getPrivateKey().getPGP();
	
		PGPSignatureGenerator sGen = new PGPSignatureGenerator (pgpSec.getPublicKey().getAlgorithm(), hashingAlgorithm, "BC");
        sGen.initSign(getInputPGPSignType(), pgpPrivKey);
        // The null stream tells the subclass to update the generator without writing any content
        // packets.
        putInputData(sGen, null);
        
        // BCPGOutputStream encodes the signature packet over out; both are wrapped in a
        // DSCompositeOutputStream, and that is what closeOutput receives.
        OutputStream bOut = new DSCompositeOutputStream(new BCPGOutputStream(out), out);
		sGen.generate().encode(bOut);
		
        return closeOutput(bOut, getOutputEncoding());
    }
    
    
    /**
     * Feeds the input bytes into the generator and, when out is not null, also writes them as
     * content packets.
     */
    protected abstract void putInputData(PGPSignatureGenerator sGen, OutputStream out) throws DSPGPException, SignatureException, IOException;
    
    /**
     * Feeds the externally held content into a signature already initialised for verification.
     */
    protected abstract void putInputData(PGPSignature sig) throws DSPGPException, SignatureException, IOException;
    
    /**
     * Uses only signers[0]. The store type and digest are checked before DSPGPSecRing loads the
     * key, so a wrong store type or unknown digest fails without touching the key ring.
     */
    protected void signImpl(DSSigner[] signers, boolean encapsulate,
            boolean radix64, boolean compress)
            throws DSKeyStoreException, DSKeyStoreNotFoundException,
            DSKeyStoreIOException, DSPasswordNotFoundException,
            DSNoSuchProviderException, DSNoSuchAlgorithmException,
            DSSignatureException, DSIOException, DSCertificateException,
            DSUnrecoverableKeyException, DSGenericException {
       
        String storeType = signers[0].getKeyStoreType();
        checkKeyStoreType( storeType );
        int hashingAlgorithm = getHashingAlgorithm(signers[0].getDigestAlgorithm());
        DSPGPSecRing secRing = new DSPGPSecRing(signers[0]);
        try {  
            if (encapsulate) {
				output = signAttached(input, secRing, hashingAlgorithm, radix64, compress);
			}
            else {
				output = signDetached(input, secRing, hashingAlgorithm, radix64, compress);
			}
        } catch(NoSuchAlgorithmException nsae) {
			// Checked library exceptions are rethrown as the matching DS types with the original
			// as cause; PGP and signature failures share code 95.
			throw new DSNoSuchAlgorithmException(nsae, -532217856, 0 );
        } catch(NoSuchProviderException nspe) {
			throw new DSNoSuchProviderException(nspe, -532217856, 0 );
        } catch(PGPException pe) {    
			throw new DSPGPException( pe, -532217856, 95 );
        } catch(SignatureException se) {
			throw new DSSignatureException(se, -532217856, 95 );
        } catch(IOException ioe){
			throw new DSIOException(ioe, -532217856, 1680);
        }
    
    }

    /**
     * Requires input to be set, builds the encrypting stream for all recipients, lets the subclass
     * write the content into it and stores the closed result in output. putInputData receives the
     * negation of encSigned as its sign flag.
     */
    public void envelope( String[] recipients, DSCertStoreParameters recipientInfo,
            String encryptionAlgorithm, boolean encSigned ) throws DSCertStoreException, 
            DSPGPException, DSNoSuchProviderException, DSIOException {
        
        try {
            if (trc.isCallEnabled()) {
                trc.call("envelope", new Object[] {"recipients", recipients, 
                        "recipientInfo", recipientInfo,
                        "encryptionAlgorithm", encryptionAlgorithm} );
            }
            
            // A null input fails before the public ring file is read or any output is opened.
            if(input == null) {
                throw new DSIllegalArgumentException (
                		new IllegalArgumentException(
                                DSMessages.getString("DSTK0003")), -532217856, 1314);
            }
            
            OutputStream os = openOutputEnvelope(recipients, recipientInfo, encryptionAlgorithm, encSigned);
            putInputData(os, !encSigned);
            output = closeOutput(os, getOutputEncoding());
        } catch( IOException ioe ) {
            throw new DSIOException( ioe, -532217856, 1680 );
        }
        finally {
            if (trc.isDebugEnabled()) {
                trc.debug("output=" + output);
            }
        }
    
    
    }

    /**
     * Raw attribute value, null when unset; isOutputASCIIArmor and isBinaryOutput both treat null
     * as binary without armor.
     */
    private String getOutputEncoding() {
        return (String)getAttribute("dstkOutputEncoding");
    }
    
    /**
     * Validates the cert store type, maps the cipher identifier and creates an encryption
     * generator with a fresh SecureRandom. The ring file is read once, and for each recipient the
     * key found by getPublicKey is added, so one output can be opened by any listed recipient. A
     * recipient without a key aborts before any output is opened.
     */
    protected OutputStream openOutputEnvelope(String[] recipients,
            DSCertStoreParameters recipientInfo, String encryptionAlgorithm, boolean signedContent)
            throws DSCertStoreException, DSPGPException,
            DSNoSuchProviderException, DSIOException {
        try {
            if (trc.isCallEnabled()) {
                trc.call("openOutputEnvelope", new Object[] {"recipients", recipients, 
                        "recipientInfo", recipientInfo,
                        "encryptionAlgorithm", encryptionAlgorithm} );
            }

            String pathname = recipientInfo.getstorePath();
            DSJCEProvider.init();        
            checkCertStoreType(recipientInfo.getstoreType());
            try {
                int cipher = getEncryptionAlgorithm(encryptionAlgorithm);
                // The true argument requests an integrity-protected packet, which openPGPMessage
                // checks with verify after decryption.
                PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator(
                        cipher, true, 
                        new SecureRandom(), "BC");
                PGPPublicKeyRingCollection pubRings = openPGPPublicKeyRing(pathname);
                int idx;
                for(idx=0; idx < recipients.length; idx++) {
                    PGPPublicKey pgpPublicKey = getPublicKey(recipients[idx], pubRings);
                    cPk.addMethod(pgpPublicKey);
                }
                // Armor and compression follow the same attributes as sign.
                return openOutput( cPk, isOutputASCIIArmor(), getBooleanAttribute( "dstkOutputCompress" ) );
            }
            catch(PGPException pe) {
                throw new DSPGPException( pe, -532217856, 95);
            } catch(NoSuchProviderException nspe) {
                throw new DSNoSuchProviderException( nspe, -532217856, 1744);
            } catch(IOException ioe) {
                throw new DSIOException(ioe, -532217856, 1680);
            } catch(java.lang.ClassCastException cce) {
                    // Raised when casting the ring file content fails, reported as a bad public
                    // key ring.
                    throw new DSPGPException(
                            new PGPException("Bad public key ring"), -532217856, 0);
            }
        }
        finally {
            if (trc.isDebugEnabled()) {
                trc.debug("output=" + output);
            }
        }
    
    }
    
   

    /**
     * Decrypts only: openPGPMessage returns false when the decrypted payload is not literal data,
     * as with a signed-then-encrypted message, and that case is reported as an error naming the
     * class found.
     */
    public void openEnvelope(DSRecipientIdentity identity)
            throws DSPGPException, DSIOException,
            DSNoSuchProviderException, DSPasswordNotFoundException,
            DSCertStoreNotFoundException, DSCertStoreIOException,
            DSKeyStoreException, DSCertificateException,
            DSNoSuchAlgorithmException, DSUnrecoverableKeyException {
        if (!openPGPMessage(identity, null)) {
            throw new DSIOException(null, -532217856, 117, 
                    DSMessages.format("DSTK0049", new Object[] {getClassName(PGPLiteralData.class), 
                            getClassName(currPGPObj.getClass())}));
        }
    }

    /**
     * Decrypts and, when the decrypted content starts with a one-pass signature list, verifies it
     * against the ring file at parameters' store path. parameters is read only in that signed
     * case.
     */
    public void open(DSRecipientIdentity identity, DSCertStoreParameters parameters)
            throws DSCertStoreException, DSCertPathBuilderException,
            DSCertificateException, DSNoSuchProviderException,
            DSNoSuchAlgorithmException, DSIOException, DSGenericException,
            DSPasswordNotFoundException, DSKeyStoreException,
            DSInvalidAlgorithmParameterException, DSUnrecoverableKeyException,
            DSInvalidKeyException, DSCertificateNotYetValidException,
            DSSignatureException, DSCRLException, DSCertificateExpiredException {
        boolean completed = openPGPMessage(identity, null);
        if (!completed) {
            // Any non-literal object other than a one-pass signature list, such as a detached
            // signature list, is rejected here.
            if(!(currPGPObj instanceof PGPOnePassSignatureList)) {
                throw new DSIOException(null, -532217856, 117, 
                        DSMessages.format("DSTK0049", new Object[] {getClassName(PGPLiteralData.class), 
                                getClassName(currPGPObj.getClass())}));
            }
            // currPGPFact is positioned inside the decrypted (and possibly decompressed) stream,
            // so verification continues with the literal data that follows the list.
            openPGPSignatureObj(parameters.getstorePath(), (PGPOnePassSignatureList)currPGPObj, currPGPFact );
        }
    }

    /**
     * Decrypts the input into a plain output stream and returns true once literal data has been
     * copied and output set. It returns false when the decrypted content is not literal data,
     * without setting output, and leaves currPGPObj and currPGPFact for the caller.
     */
    private boolean openPGPMessage(DSRecipientIdentity identity, DSCertStoreParameters certParms) 
    	throws DSPGPException, DSIOException, DSNoSuchProviderException, 
			DSPasswordNotFoundException, DSKeyStoreException, 
			DSCertificateException, DSNoSuchAlgorithmException, 
			DSUnrecoverableKeyException {
        boolean completed;
        try {
            DSJCEProvider.init();
            DSPGPSecRing secRing = new DSPGPSecRing(identity);
            try {
                InputStream is = openInput();
                currPGPFact = new PGPObjectFactory(is);
                // The first packet must be an encrypted data list; anything else fails in
                // getNextObject.
                PGPEncryptedDataList encList = 
                	(PGPEncryptedDataList) getNextObject(currPGPFact, PGPEncryptedDataList.class);
                PGPPublicKeyEncryptedData encP = null;
                PGPPrivateKey pgpPrivKey = null;
                // The message may be for several recipients: the one whose key is in the secret
                // ring opens it.
                for (int i = 0; pgpPrivKey == null; i++) {
                    // Example: with three session-key packets and a private key only for the
                    // second, i = 0 throws and is ignored, i = 1 sets pgpPrivKey and ends the loop
                    // with encP on the second packet. Only a miss on the last entry is rethrown.
                    encP = (PGPPublicKeyEncryptedData) encList.get(i);
                    try {
                        pgpPrivKey = secRing.getRecipientPrivateKey(new Long(encP.getKeyID())).getPGP();
                    } catch (DSKeyNotFoundException e) {
                        if (i + 1 == encList.size()) throw e;
                    }
                }

                // Opened without armor or compression, because the decrypted content is written
                // out as plain bytes.
                OutputStream bOut = openOutput( false, false );
                InputStream clear = encP.getDataStream(pgpPrivKey, "BC");
                currPGPFact = new PGPObjectFactory(clear);
                currPGPObj = getNextObject(currPGPFact);
                PGPLiteralData ld = null;
                // One level of compression is unwrapped; the object after it must be literal data
                // or a one-pass signature list for open.
                if (currPGPObj instanceof PGPCompressedData) {
                    PGPCompressedData c1 = (PGPCompressedData) currPGPObj;
                    currPGPFact = new PGPObjectFactory(c1.getDataStream());
                    currPGPObj = getNextObject(currPGPFact);		       
                }
                if (!(currPGPObj instanceof PGPLiteralData)) { 
                    return false;
                }
                ld = (PGPLiteralData) currPGPObj;
                InputStream inLd = ld.getDataStream();
                int ch;
                try {   

                    // Copied one byte at a time until end of stream; close follows so the
                    // subclass's stream is complete before closeOutput.
                    while ((ch = inLd.read()) >= 0) {
                        bOut.write(ch);
                    }			            
                    bOut.close();
                }
                catch (IOException e) {
                    throw new DSIOException(e, -532217856, 1680);
                }
                                
                
                // Checked after all literal data has been read, since the integrity check covers
                // the whole decrypted stream; a message without an integrity packet is accepted
                // without a check.
                if (encP.isIntegrityProtected() && !encP.verify()) {
                    throw new DSPGPException(new PGPException("Message integrity check failed"), -532217856, 95);
                }
                // BINARY literal format gives "BIN"; any other format gives "TEXT".
                output = closeOutput(bOut, ld.getFormat() == PGPLiteralData.BINARY ? "BIN" : "TEXT");
                completed = true;
            }
            catch (PGPException e) {
            	throw new DSPGPException(e, -532217856, 95);
            }
            catch (NoSuchProviderException e) {
            	throw new DSNoSuchProviderException(e, -532217856, 1744);
            }
            catch (IOException e) {
                throw new DSIOException(e, -532217856, 1680,
                		DSMessages.getString("DSTK0052"));
            } 
        }
        finally {
            if (trc.isDebugEnabled()) {
                trc.debug("output=" + output);
            }
        }
        return completed;
    }
    
    /**
     * Clear-signed input (dstkInputEncoding CLEARSIGN) is read as armored text followed by a
     * signature block; any other encoding is parsed as PGP packets.
     */
    public void openSigned( DSCertStoreParameters  csp )
			throws DSNoSuchProviderException, DSSignatureException, DSIOException, 
				DSCertStoreException, DSPGPException {
		DSJCEProvider.init();
		if ( isInputClearSign() ) {
			openClearSigned(csp);
		}
		else {
			openSignature( csp );
		}
    }

    /**
     * Reads the first packet, unwrapping one compression level. A one-pass list means the content
     * is in the stream and is verified by openPGPSignatureObj. A bare signature list means a
     * detached signature whose content comes from putInputData(PGPSignature). Anything else fails
     * naming the object found.
     */
    protected void openSignature(DSCertStoreParameters csp ) 
    	throws DSIOException, DSNoSuchProviderException, DSSignatureException, 
    			DSCertStoreException, DSPGPException
	{
        try {
            if (trc.isCallEnabled()) {
                trc.call("openSigned", new Object[] {"csp", csp} );
            }
            DSJCEProvider.init();
            String pathname = csp.getstorePath();
            checkCertStoreType( csp.getstoreType() );

            InputStream in = openInput();
            PGPOnePassSignatureList onePassSignatureList = null;
            PGPSignatureList p3 = null;
            PGPObjectFactory pgpFact = new PGPObjectFactory(in);
            Object obj = getNextObject(pgpFact);
            if (obj instanceof PGPCompressedData) {
                PGPCompressedData c1 = (PGPCompressedData)obj;
                try {
                    pgpFact = new PGPObjectFactory(c1.getDataStream());
                } catch (PGPException e) {
                    throw new DSPGPException(e, -532217856, 95);
                }
                obj = getNextObject(pgpFact);
            }
            if (obj instanceof PGPOnePassSignatureList) {
                onePassSignatureList = (PGPOnePassSignatureList)obj;    

                openPGPSignatureObj(pathname, onePassSignatureList, pgpFact );
            } 
			else if(obj instanceof PGPSignatureList) {
				p3 = (PGPSignatureList)obj;
				// Here the input holds only the signature; the content must be supplied by the
				// subclass through putInputData.
				openPGPDetachedSignatureObj(pathname, p3, pgpFact);
			}	
			else {
				throw new DSIOException(null, -532217856, 117, 
						DSMessages.format("DSTK0049", 
								new Object[] 
								{getClassName(PGPOnePassSignatureList.class), getClassName(obj.getClass())}));
			}

        }
        finally {
            if (trc.isCallEnabled()) {
                trc.call("output" + output);
            }
        }
    }

	/**
	 * Returns the stream over the current input that the parsing methods read packets from.
	 */
	protected abstract InputStream openInput() throws DSIOException, DSPGPException;

	/**
	 * Verifies the first signature of a detached list with the key found by its key ID. The signer
	 * info is attached as dstkSignInfo before verification, so it is present even if later steps
	 * throw. A failed or throwing check is recorded in its status, and output is set to the
	 * unchanged input.
	 */
	private void openPGPDetachedSignatureObj(String pubKeyRing, PGPSignatureList obj, PGPObjectFactory pgpFact) 
		throws DSCertStoreNotFoundException, DSCertStoreIOException, 
			DSPGPException, DSNoSuchProviderException, DSSignatureException, 
			DSIOException
	{
		PGPSignatureList signatureList = obj;    
		PGPPublicKeyRingCollection pgpPubRingCollection = openPGPPublicKeyRing(pubKeyRing);
		// Only the first signature of the list is used; any others are ignored.
		PGPSignature sig = signatureList.get(0);
		long keyId = sig.getKeyID();
		PGPPublicKey key = getSignerPublicKey(pgpPubRingCollection, keyId);          
		if (key == null) {
			throw new DSPGPException(null, -532217856, 1860,
					DSMessages.format("DSTK0058", new Object[] {new Long(keyId)}));
		}
		Iterator i = key.getUserIDs();
		// Uses the key's first user ID as the subject, which requires the key to have at least one
		// user ID.
		String uid = (String)i.next();

		DSSignerInfo signerInfo = new DSSignerInfo( );
		signerInfo.setSubject( uid );
		addAttribute( "dstkSignInfo", signerInfo );
		signerInfo.setTimestamp( sig.getCreationTime() );
	   
		try {                
			sig.initVerify( key , "BC" );
		} catch( NoSuchProviderException e ) {
			throw new DSNoSuchProviderException( e, -532217856, "BC" );
		} catch( PGPException e ) {
		    throw new DSPGPException( e, -532217856, 95,  
                DSMessages.getString("DSTK0056"));            
		}

		try {
			// The subclass feeds the content bytes into sig; they must match what was hashed when
			// signing.
			putInputData(sig);
		} catch( SignatureException e ) {
			throw new DSSignatureException( e, -532217856, 12 );
		} catch (IOException e) {
			throw new DSIOException(e, -532217856, 1680, 
					DSMessages.getString("DSTK0053"));
		}
		try {
			boolean signerStatus = sig.verify();
			signerInfo.setStatus( signerStatus );
		} catch( SignatureException e ) {
		    // A SignatureException during verify is recorded as a false status with the exception
		    // attached rather than thrown; a PGPException is still thrown.
		    signerInfo.setStatus(false, 
                    new DSSignatureException( e, -532217856, 12 ));                
		} catch( PGPException e ) {
		    throw new DSPGPException( e, -532217856, 95,
                    DSMessages.getString("DSTK0056"));
		}
		// Detached verification produces no new content, so the output is the input object itself.
		output = input;

	}

    /**
     * Verifies a one-pass signed message. It takes the first one-pass entry, finds its key, copies
     * the following literal data to a plain output while hashing it, then reads the trailing
     * signature list and checks its first signature. An empty list fails with DSTK0051.
     */
    private void openPGPSignatureObj(String pubKeyRing,
            PGPOnePassSignatureList pgpSignObj,
            PGPObjectFactory pgpFact)
            throws DSPGPException,
            DSCertStoreNotFoundException, DSCertStoreIOException, DSIOException,
            DSNoSuchProviderException, DSSignatureException {
        if (pgpSignObj.size() > 0) {
            PGPOnePassSignature ops = pgpSignObj.get(0);
            long keyID = ops.getKeyID();
            PGPPublicKeyRingCollection pubRings = openPGPPublicKeyRing(pubKeyRing);
            try {
                PGPPublicKey pubKey = getSignerPublicKey(pubRings, keyID);
                if (pubKey == null) {
                    // A missing key becomes a PGPException so that the catch below rethrows it as
                    // DSPGPException.
                    throw new PGPException("Cannot find signer key in " + pubKeyRing);
                }
                Iterator i = pubKey.getUserIDs();
                String uid = (String) i.next();

				DSSignerInfo signerInfo = new DSSignerInfo();
				signerInfo.setSubject(uid);
				addAttribute("dstkSignInfo", signerInfo);

                PGPLiteralData p2 ;
                p2 = (PGPLiteralData) getNextObject(pgpFact, 
                        PGPLiteralData.class);
                InputStream dIn = p2.getInputStream();
                // Reads in 256-byte chunks; each chunk is hashed and written in the same
                // iteration, so output and signature cover the same bytes.
                byte[] buffer = new byte[256];
                int read = 0;
                OutputStream os = openOutput( false, false );
                // Initialised before the first read so every content byte goes into the hash.
                ops.initVerify( pubKey, "BC" );
                try {
                    while ((read = dIn.read(buffer)) > 0 ) {
                        ops.update(buffer, 0, read);
                        os.write(buffer, 0, read);
                    }
                    os.flush();
                }
                catch (IOException e2) {
                    throw new DSIOException(e2, -532217856, 1680,
                    		DSMessages.getString("DSTK0053"));
                }
                
                // output is set before the signature is checked, so it holds the content even when
                // verification later reports a false status.
                output = closeOutput(os, p2.getFormat() == PGPLiteralData.BINARY ? "BIN" : "TEXT");

                // The signature list must directly follow the literal data in the same stream.
                PGPSignatureList p3 = (PGPSignatureList)getNextObject(pgpFact,
                        PGPSignatureList.class);
                PGPSignature sig = p3.get(0);
                signerInfo.setTimestamp(sig.getCreationTime());
                try {
                    boolean signerStatus = ops.verify(sig);
                    signerInfo.setStatus(signerStatus);
                }
                catch (SignatureException e) {
                    signerInfo.setStatus(false, 
                            new DSSignatureException(e, -532217856, 12 ));
                }
            }
            catch (NoSuchProviderException nspe) {
                throw new DSNoSuchProviderException(nspe, -532217856, 0);
            }
            catch (PGPException pe) {    
                throw new DSPGPException(pe, -532217856, 95);
            }
            catch (SignatureException se) {
                throw new DSSignatureException(se, -532217856, 0);
            }
            catch(IOException ioe){
                throw new DSIOException(ioe, -532217856, 1680);
            }
        } 
        else
            throw new DSPGPException(null, -532217856, 1861,
                    DSMessages.getString("DSTK0051"));
    }
    
    /**
     * Opens the file at the given path and reads a public key ring collection from it.
     * PGPUtil.getDecoderStream accepts armored as well as binary ring files. The collection is
     * fully built before the stream is closed in finally. A missing file, a read error and a parse
     * error map to three distinct DS exceptions, while a failure to close is only logged.
     */
    private PGPPublicKeyRingCollection openPGPPublicKeyRing(String pubKeyRing)
            throws DSCertStoreNotFoundException, DSCertStoreIOException, DSPGPException {
        FileInputStream pgpInStream = null;
        PGPPublicKeyRingCollection pubRings;
        try {
            pgpInStream = new FileInputStream(pubKeyRing);
            pubRings = new PGPPublicKeyRingCollection(
                    PGPUtil.getDecoderStream(pgpInStream));
		}
		catch (FileNotFoundException e1) {
			throw new DSCertStoreNotFoundException(e1, -532217856, 4, pubKeyRing);
		}
		catch (IOException e1) {
			throw new DSCertStoreIOException(e1, -532217856, 1860, DSMessages.format("DSTK0029",
			new Object[] {pubKeyRing}));
		} catch (PGPException e) {
			throw new DSCertStoreIOException(e, -532217856, 95, DSMessages.format("DSTK0062", pubKeyRing));
		} finally {
			if (pgpInStream != null) {
				try {
					pgpInStream.close();
				}
				catch (IOException e) {
					if (trc.isErrorEnabled()) {
						trc.error("Unable to close pgp public ring collection file input stream",
								e);
					}
				}	
			}
		}
        return pubRings;
    }
    
    /**
     * Reads the clear text from an armored clear-signed block, normalising line breaks, then reads
     * the signature block from the same stream. It verifies the first signature against the
     * collected bytes, records the result as dstkSignInfo and writes the clear text to a plain
     * output as BIN.
     */
    protected void openClearSigned(DSCertStoreParameters  csp) 
    	throws DSIOException, DSNoSuchProviderException, DSSignatureException, 
					DSCertStoreException, DSPGPException
	{
		try {
	        if (trc.isCallEnabled()) {
	            trc.call("openClearSigned", new Object[] {"csp", csp} );
	        }
	        DSJCEProvider.init();
	        String pathname = csp.getstorePath();
	        checkCertStoreType( csp.getstoreType() );
	        try {
	            // The input as bytes, String or stream (without the dstkInputEncoding armor)
	            ArmoredInputStream in = new ArmoredInputStream(openInput());
			        // newLine defers a line break until a further character arrives. For
			        // "ab\r\ncd\n", a and b are written, the CR sets newLine, the LF is skipped as
			        // part of CRLF, c first writes the pending LF, and the final LF stays pending,
			        // giving "ab\ncd".
			        boolean newLine = false;
			        ByteArrayOutputStream    bOut = new ByteArrayOutputStream();
	            int lastCh = 0;
		        int ch;		        
	        	// Collects the clear text, writing a single line break for CR, LF or CRLF (LF
	        	// for CRLF) and dropping the line break after the last line.
	        	while ((ch = in.read()) >= 0 && (in.isClearText())) {
	        		if (lastCh == '\r' && ch == '\n') {
	        			lastCh = ch;
	        			continue;
	        		}
	        		else if (newLine) {
    					bOut.write(lastCh);
    					newLine = false;
	        		}
    				if (ch == '\r' || ch == '\n') {
    					lastCh = ch;
    					newLine = true;
    				}
                    else {
                        bOut.write((byte) ch);
                        lastCh = ch;
                    }
    			}
	            bOut.close();
	            
	            PGPPublicKeyRingCollection pgpRings = openPGPPublicKeyRing(pathname);
                // The factory reads from the same armored stream, which now continues past the
                // clear text into the signature block.
                PGPObjectFactory pgpFact = new PGPObjectFactory(in);
                PGPSignatureList p3 = (PGPSignatureList)pgpFact.nextObject();
                // Only the first signature is checked.
                PGPSignature sig = p3.get(0);
                // The key is looked up by the signature's key ID across all rings in the file, and
                // a missing key becomes a PGPException.
                if (pgpRings.getPublicKey(sig.getKeyID()) == null) {
                    throw new PGPException("Cannot find signer key in " + pathname);
                }
            	DSSignerInfo signerInfo = new DSSignerInfo( );                
                signerInfo.setSubject( (String) pgpRings.getPublicKey( sig.getKeyID() ).getUserIDs().next() );
                signerInfo.setTimestamp(sig.getCreationTime());
                addAttribute( "dstkSignInfo", signerInfo );

                    // The signature is computed over the normalised clear text collected above,
                    // not over the raw input bytes.
                    sig.initVerify(pgpRings.getPublicKey(sig.getKeyID()), "BC");
                    sig.update(bOut.toByteArray());
                try {
                    boolean signerStatus = sig.verify();
                    signerInfo.setStatus( signerStatus );
                }
                catch( SignatureException e ) {
                    // A SignatureException from verify is stored as a false status instead of
                    // being thrown.
                    signerInfo.setStatus( false, 
                            new DSSignatureException( e, -532217856, 12 ));                                    
                }
	            // The clear text goes out like opened content (message bytes or the output stream)
	            OutputStream os = openOutput(false, false);
	            os.write(bOut.toByteArray());
	            output = closeOutput(os, "BIN");

                }
				catch (IOException ioe) {
					throw new DSIOException(ioe, -532217856, 0);
				} catch( NoSuchProviderException nspe ) {
					throw new DSNoSuchProviderException(nspe, -532217856, 0);
				} catch (PGPException pe) {
					throw new DSPGPException( pe, -532217856, 95);
				} catch (SignatureException se) {
					throw new DSSignatureException(se, -532217856, 0);
				}
	        }
	        finally {
	            if (trc.isCallEnabled()) {
	                trc.call("output" + output);
	            }
	        }
	}
    
    /**
     * URL-addressed recipients are not supported for PGP data; this always throws.
     */
    public void envelope(URL[] recipients, DSCertStoreParameters recipientInfo, String encryptionAlgorithm)
            throws DSUnsupportedMethodException {
        throw new DSUnsupportedMethodException(-532217856, getClass(), "envelope(URL[],DSCertStoreParameters,String)");
    }
    
    /**
     * Same as the four-argument envelope with encSigned false.
     */
    public void envelope(String[] recipients, DSCertStoreParameters recipientInfo,
            String encryptionAlgorithm) throws DSCertStoreException, DSPGPException, DSNoSuchProviderException,
    		DSIOException {
        envelope( recipients, recipientInfo, encryptionAlgorithm, false  );
    }

    public void signAndEnvelope(String keyRing, String[] recipients) 
	throws DSKeyStoreException, DSNoSuchProviderException, 
		DSNoSuchAlgorithmException, DSSignatureException, DSGenericException, 
		DSIOException, DSCertStoreException, DSPasswordNotFoundException, DSInvalidKeyException, 
		DSCertificateNotYetValidException, DSInvalidAlgorithmParameterException, 
		DSCertificateException, DSUnrecoverableKeyException, 
		DSCertificateExpiredException, DSCertPathBuilderException, 
		DSCRLException {
		// Builds a signer that names only the key ring, the digest identifier "1.3.14.3.2.26"
		// (PGPUtil.SHA1 through getHashingAlgorithm) and the "BC" provider, with the other fields
		// null.
		signAndEnvelope(new DSSigner(
				null, null, null, keyRing, null, "1.3.14.3.2.26", "BC"), recipients );
    }
    
	/**
	 * Stores the buffer in output, armored when the output encoding is ASCIIARMOR. Closing the
	 * ArmoredOutputStream writes the armor trailer, so it must happen before baos.toByteArray.
	 */
	private void setArmoredOutput(ByteArrayOutputStream bOut) throws IOException
	{
		byte[] b = bOut.toByteArray();
		if (isOutputASCIIArmor()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ArmoredOutputStream os = new ArmoredOutputStream(baos);
			os.write(b);
			os.close();
			baos.close();
			
			output = baos.toByteArray();
		}
		else {
			output = b;
		}
	}
    
    /**
     * Signs the input with the given signer and encrypts the result for the recipients.
     */
    public abstract void signAndEnvelope(DSSigner signers, String[] recipients) 
    		throws DSInvalidKeyException, DSKeyStoreNotFoundException,
    			DSCertificateNotYetValidException, DSCertStoreNotFoundException, DSCertStoreException, 
    			DSNoSuchProviderException, DSNoSuchAlgorithmException, 
    			DSInvalidAlgorithmParameterException, DSKeyStoreException, 
    			DSCertificateException, DSUnrecoverableKeyException, 
    			DSCertificateExpiredException, DSCertPathBuilderException, 
    			DSCRLException, DSSignatureException, DSIOException, 
    			DSGenericException, DSPasswordNotFoundException;
    
    /**
     * Fails unless input is an instance of cls; null is never an instance.
     */
    protected void checkInput(Object input, Class cls) 
    	throws DSPGPException {
        if(!cls.isInstance(input)) {
        	throw new DSPGPException(null, -532217856, 1863, 
        			DSMessages.format("DSTK0065", input.getClass().getName()));
        }
    }
    
    /**
     * Fails unless output is an instance of cls; the message reports the class name of input.
     */
    protected void checkOutput(Class cls) 
    	throws DSPGPException {
        if(!cls.isInstance(output)) {
        	throw new DSPGPException(null, -532217856, 1872,
        			DSMessages.format("DSTK0074", input.getClass().getName()));
        }
    }
    
    /**
     * Armor is applied to out first and compression on top of it, so written bytes pass through
     * the compressor and then the armor before reaching out. For example, with both true, out
     * receives armored, compressed data.
     */
    protected OutputStream openOutput(OutputStream out, boolean asciiArmor, boolean compress) throws IOException {    
        out = openOutputArmor(out, asciiArmor);
        out = openOutputCompress(out, compress);
        return out;
    }
    
    /**
     * The armor stream is wrapped together with the underlying stream in a
     * DSCompositeOutputStream; with asciiArmor false, out is returned unchanged.
     */
    protected OutputStream openOutputArmor(OutputStream out, boolean asciiArmor) throws IOException {
        if (asciiArmor)
            return new DSCompositeOutputStream(new ArmoredOutputStream(out), out);
        else
            return out;
    }
    
    /**
     * Uses ZLIB compression; with compress false, out is returned unchanged.
     */
    protected OutputStream openOutputCompress(OutputStream out, boolean compress) throws IOException {
        if (compress) {
            PGPCompressedDataGenerator c = new PGPCompressedDataGenerator(PGPCompressedData.ZLIB);
            return new DSCompositeOutputStream(c, out);
        }
        else
            return out;
    }


    /**
     * Writes the input into out; the sign flag comes from envelope as the negation of encSigned.
     */
    protected abstract void putInputData(OutputStream out, boolean sign) throws DSPGPException, IOException;

    /**
     * Wraps the stream to remove ASCII armor when inputArmor is true; a failure to read the armor
     * header becomes DSIOException.
     */
    protected InputStream openInputArmor(InputStream in, boolean inputArmor) throws DSIOException {
        if (inputArmor) {
            try {
                in = new ArmoredInputStream(in);
            }
            catch (IOException e3) {
                throw new DSIOException(e3, -532217856, 1680,
                        DSMessages.getString("DSTK0053"));
            }
        }
        return in;
    }
    
    // Secret-based enveloping is not performed for PGP data.
    public void envelope(DSSecret[] recipients, String encryptionAlgorithm)
            throws DSNoSuchAlgorithmException,
            DSInvalidAlgorithmParameterException, DSIOException,
            DSCertificateException, DSCertPathBuilderException,
            DSCertStoreException, DSPasswordNotFoundException,
            DSGenericException, DSInvalidKeyException,
            DSNoSuchProviderException, DSCRLException {
    }
    
    /**
     * Index 0 sets input and index 1 sets signedContent; any other index throws
     * IndexOutOfBoundsException.
     */
    protected void setInputObject(Object input, int idx) {
        switch (idx) {
            case 0 :
                this.input = input;
                break;
            case 1 :
                signedContent = input;
                break;
            default:
                throw new IndexOutOfBoundsException(DSMessages.format("DSTK0063", new Integer(idx)));
        }
    }
    
    /**
     * Unlike setInputObject, an unknown index returns null instead of throwing.
     */
    protected Object getInputObject(int idx) {
        switch (idx) {
            case 0 :
                return input;
            case 1 :
                return signedContent;
            default:
                return null;
        }
    }
    
    /**
     * Returns the bytes unchanged for a null or BIN encoding. Otherwise it decodes them with the
     * dstkInputCharset attribute, or the platform default charset when that is unset, and for
     * canonical text rewrites line breaks, so "a\r\nb" becomes "a\nb\n".
     */
    protected Object getOutput(byte[] output, String outputEncoding, boolean isCanonicalText) 
    		throws DSPGPException, DSIOException {
        if (isBinaryOutput(outputEncoding)) {
        	return output;
        }
        String outputString = null;
        String outputCharset = (String)getAttribute("dstkInputCharset");
        try {
            outputString = outputCharset == null ? new String(output) :  new String(output, outputCharset);
        } 
        catch (UnsupportedEncodingException e) {
            // An unknown charset name surfaces as DSIOException naming that charset.
            throw new DSIOException(e, -532217856, 1874, 
                    DSMessages.format("DSTK0076", outputCharset));
        }
        if (isCanonicalText) {
			outputString = getLocalString(outputString);
        }
        return outputString;
    }
    
    /**
     * A null encoding counts as binary, so unset output encoding returns raw bytes.
     */
    private boolean isBinaryOutput(String outputEncoding) {
        return outputEncoding == null || outputEncoding.equalsIgnoreCase("BIN");
    }
    
	/**
	 * readLine splits on CR, LF or CRLF, and each line is appended with a single "\n", so every
	 * non-empty result ends with "\n": "x\r\ny" gives "x\ny\n", and an empty string stays empty.
	 */
	private String getLocalString(String canonicalString) {
		BufferedReader reader = new BufferedReader(new StringReader(canonicalString));
		StringBuffer out = new StringBuffer(canonicalString.length());
		String line = null;
		try {
			while ( (line = reader.readLine()) != null) {
				out.append(line);
				out.append("\n");
			}
			reader.close();
		} 
		catch (IOException e) {}
	
		return out.toString();
	}

}
