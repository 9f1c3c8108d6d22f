package com.evvador.dstk.ids.cryptoki;

import com.evvador.dstk.ids.cryptoki.exception.CorruptedOrTamperedTokenException;
import com.evvador.dstk.ids.cryptoki.exception.WrongPinCodeException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class IDSToken {
	
	private IDSTokenIO sdbFileIo = new IDSTokenIOImpl();
	private IDSTokenHeaderBlock tokenHeader = null;
	//we use a linked list to not goof up with indexes of array when deleting rows!
	private List entries = new LinkedList();
	private boolean loaded = false;

	protected int indexLabel = 0;
	
	private static DSTrc trc = DSLogFactory.getTrc("F_TOKEDITLITE", IDSToken.class);
	
	/**
	 * Check that content is fully correct
	 * 
	 * @throws CorruptedOrTamperedTokenException
	 */
	private void checkMAC() throws CorruptedOrTamperedTokenException {
		if(trc.isCallEnabled()){
			trc.call("Checking token MAC");
		}
		CorruptedOrTamperedTokenException ctte = null;
		byte[] readMAC = this.tokenHeader.getMac();
		byte[] computedMAC = null;
		try {
			byte[] tokenRawBytes = sdbFileIo.gerRawReadBytes();
			//we just zero out the MAC value if any ...
			//I can simply use 122 as the right most index value to zero out due to the fact
			//that the value name (2 bytes) + its len (2 bytes) are -not- included in the value
			//always = zero out the MAC !
			Arrays.fill(tokenRawBytes, 106, 122, (byte) 0);
			computedMAC = CryptoEngine.generateTokenHMAC(tokenRawBytes);
			if(!Arrays.equals(readMAC, computedMAC)){
				throw new CorruptedOrTamperedTokenException();
			}
		} catch (Exception e) {
			if(e instanceof CorruptedOrTamperedTokenException){
				ctte = (CorruptedOrTamperedTokenException) e;
			}else{
				ctte = new CorruptedOrTamperedTokenException();
			}
			throw (ctte);
		}finally{
			if(ctte != null && trc.isErrorEnabled()){
				trc.error("Error during token MAC check", ctte);
			}
			if(trc.isCallEnabled()){
				trc.callRet("Checking token MAC done ");
			}
		}
	}
	
	/**
	 * Create the initial token header
	 * 
	 * @param soPin
	 * @param userPin
	 * @param label
	 * @return
	 * @throws GeneralSecurityException
	 */
	private IDSTokenHeaderBlock createTokenHeader(char[] soPin, char[] userPin, String label) throws GeneralSecurityException {
		if(trc.isCallEnabled()) {
			trc.call("Creating token header ");
		}
		IDSTokenHeaderBlock tokenHeader = new IDSTokenHeaderBlock(sdbFileIo);
		try {
			//Date handling
			DateFormat df = new SimpleDateFormat("yyMMdd");
			String creationDate = df.format(new Date());
			tokenHeader.setCreationDate(creationDate);
			tokenHeader.setFirmwareVersion(IDSConstants.TOKEN_FIRMWARE_VERSION);
			tokenHeader.setHardwareVersion(IDSConstants.TOKEN_HARDWARE_VERSION);
			tokenHeader.setLabel(label);
			//all zeroes for mac so default value is ok !
			byte[] encSOPin = CryptoEngine.encryptPINCode(soPin); 
			tokenHeader.setSoEncPin(encSOPin);
			byte[] encUserPin = CryptoEngine.encryptPINCode(userPin);
			tokenHeader.setUserEncPin(encUserPin);
		}catch (GeneralSecurityException e) {
			tokenHeader = null;
			if(trc.isErrorEnabled()){
				trc.error("Error during token header generation", e);
			}
			throw e;
		} finally{
			if(trc.isCallEnabled()){
				trc.callRet("Token header generation finished ");
			}
		}
		return tokenHeader;
	}
	
	/**
	 * List entries (blocks) content in token
	 * 
	 * @return
	 */
	public String listToken() {
		if(trc.isCallEnabled()){
			trc.call("Listing token content");
		}
		String result = null;
		final StringBuilder buff = new StringBuilder();
		IDSBlock block = null;
		for(int i = 0; i < entries.size();i++){
			block = (IDSBlock) entries.get(i);
			// Each column is padded to a fixed minimum width. Longer values are not cut, they push
			// the rest of the row to the right.
			buff.append(String.format("%1$-10s","Index="+block.getIndex()));
			buff.append(String.format("|%1$-6s","HD="+block.getHandle()));
			buff.append(String.format("|%1$-8s","Type="+block.getBlockObj()));
			buff.append(String.format("|%1$-20s","Label="+block.getLabel()));
			buff.append(String.format("|%1$-10s","ID="+CryptoEngine.dumpByteArray(block.getID())));
			buff.append("\n");
		}
		result = buff.toString();
		if(trc.isCallEnabled()){
			trc.callRet("Listing token content done "+result);
		}
		return result;
	}
	
	/**
	 * Change token PIN
	 * 
	 * @param label Label of token
	 * @param oldPin Old password
	 * @param newPin New password
	 * @throws GeneralSecurityException
	 */
	protected void changePin(String label, String oldPin, String newPin) throws GeneralSecurityException {
		if(trc.isCallEnabled()) {
			trc.call("Changing token header - setting new pin", new Object[]{"label", label, "oldPin", "<HIDDEN VALUE>", "newPin", "<HIDDEN VALUE>"});
		}
		try {
			checkPIN(oldPin.toCharArray());
			// Both SO and user PIN become the new PIN. Any failure, including a wrong old PIN, is
			// rethrown as a plain GeneralSecurityException.
			tokenHeader.setSoEncPin(CryptoEngine.encryptPINCode(newPin.toCharArray()));
			tokenHeader.setUserEncPin(CryptoEngine.encryptPINCode(newPin.toCharArray()));
		}catch(Exception e) {
			GeneralSecurityException ex = new GeneralSecurityException(e.getCause());
			if(trc.isErrorEnabled()){
				trc.error("Error during change pin operation ", e);
			}
			throw ex;
		}finally {
			if(trc.isCallEnabled()){
				trc.callRet("ChangePin done ");
			}
		}
	}
	
	/**
	 * Save a token
	 * 
	 * @param fout
	 * @param password
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void saveToken(OutputStream fout, char[] password) throws IOException, GeneralSecurityException {
		if(trc.isCallEnabled()){
			trc.call("Saving token ", new Object[]{"OutputStream fout", fout, "password", "<HIDDEN PASSWORD>"}); 
		}
		sdbFileIo.openForWrite(fout);
		try{
			final ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
			if(!loaded && tokenHeader == null){
				// A token saved without first being loaded or built gets a new header. The given
				// password is used as both SO and user PIN, with label "IDS".
				tokenHeader = createTokenHeader(password, password, "IDS");
			}
			IDSBlock block = null;
			//we set the header mac to zeroes for now (already zeroes)
			tokenHeader.setMac(new byte[16]);
			outBuffer.write(tokenHeader.getRawBytes());
			for(int i=0;i < entries.size();i++){
				block = (IDSBlock) entries.get(i);
				// Handles are written as positions again: after a removal, a new block could
				// otherwise share the handle and object code of an older one, and loading joins
				// records with the same pair into one block.
				block.blockHandle = (byte) i;
				outBuffer.write(block.getRawBytes());
			}
			//now we generate the hmac
			byte[] tokenMac = CryptoEngine.generateTokenHMAC(outBuffer.toByteArray());
			//now we update the right bytes (106 -> 122)
			final byte[] finalTokenRawBytes = outBuffer.toByteArray();
			// Writes the HMAC into offsets 106 to 121, the range checkMAC zeroes. At most 16 bytes
			// are copied: a longer HMAC is cut to 16, a shorter one leaves the rest of the field
			// zero.
			for(int i=106,j=0;i<122 && j < tokenMac.length;i++,j++){
				finalTokenRawBytes[i]=tokenMac[j];
			}
			sdbFileIo.write(finalTokenRawBytes);
		}catch (IOException e) {
			if(trc.isErrorEnabled()){
				trc.error("Input error during saving token ", e);
			}
			throw e;
		}catch (GeneralSecurityException e) {
			if(trc.isErrorEnabled()){
				trc.error("General security exception during saving token ", e);
			}
			throw e;
		}finally{
			// The stream is closed even when saving fails. sdbFileIo is shared, so a failed save
			// may have written partial output.
			sdbFileIo.close();
			if(trc.isCallEnabled()){
				trc.callRet("Saving token done ");
			}
		}
	}
	
	/**
	 * Load a token file
	 * 
	 * @param fin InputStream to read
	 * @param password Password to access token
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void loadToken(InputStream fin, char[] password) throws IOException, GeneralSecurityException {
		if(trc.isCallEnabled()){
			trc.call("Loading token ", new Object[]{"InputStream", fin, "password", "<HIDDEN PASSWORD>"});
		}
		if(loaded == false && fin != null){
			sdbFileIo.openForRead(fin);
			try{	
				//first we need the token header, we know it is the first 
				this.tokenHeader = new IDSTokenHeaderBlock(sdbFileIo);
				this.tokenHeader.load();
				//find out pin
				checkPIN(password);
				entries = new LinkedList();
				IDSBlock block = null;
				while(sdbFileIo.hasMoreDataToRead()){
					block = IDSBlockFactory.getNextSDBBlockInstance(sdbFileIo, entries);
					block.load();
				}
				checkMAC();
				//check for empty labels -NOT- allowed, I will use a default value when missing
				checkInvalidLabels();
				// Set only after the PIN, MAC and label checks all pass. Once it is true, later
				// loadToken calls do nothing, and a null stream is ignored too.
				loaded = true;
			}catch (IOException ioe) {
				if(trc.isErrorEnabled()){
					trc.error("Input error during loading token ", ioe);
				}
				throw ioe;
			}catch (GeneralSecurityException gse) {
				if(trc.isErrorEnabled()){
					trc.error("General security exception during loading token ", gse);
				}
				throw gse;
			}finally{
				sdbFileIo.close();
				if(trc.isCallEnabled()){
					trc.callRet("Saving loading done ");
				}
			}
		}
	}
	
	/**
	 * Walk through all elements in found in token
	 * and find out elements without a label, elements without a valid 
	 * label have to be created with a default label
	 */
	protected void checkInvalidLabels() {
		Iterator iterator = entries.iterator();
		IDSBlock block = null;
		while(iterator.hasNext()) {
			block = (IDSBlock) iterator.next();
			//I do not want empty labels !
			if(block.commonAttributes.label == null || block.commonAttributes.label.trim().length() == 0) {
				// indexLabel is an instance field that is never reset, so default labels keep
				// counting up across checkInvalidLabels calls on the same token.
				block.commonAttributes.label = block.getDefaultLabelValue(indexLabel);
				indexLabel++;
			}
		}
	}
	
	/**
	 * Check pin value
	 * 
	 * @param password Password value
	 * @throws GeneralSecurityException
	 */
	private void checkPIN(final char[] password) throws GeneralSecurityException {
		final byte[] encPassword = CryptoEngine.encryptPINCode(password);
		// Only the SO PIN is compared; the user PIN in the header is never consulted. The check
		// also requires encryptPINCode to give the same bytes for the same PIN on every call.
		if(!Arrays.equals(encPassword, tokenHeader.getSoEncPin())){
			throw new WrongPinCodeException();
		}
	}
	
	/**
	 * Generates a certificate token block and add it to the
	 * current token 
	 * 
	 * @param certificate J2SE X509 certificate
	 * @return IDSBlock with certificate content
	 */
	public IDSBlock generateX509CertBlock(String label, X509Certificate certificate) throws IOException, GeneralSecurityException {
		if(trc.isCallEnabled()) {
			trc.call("Generating IDSCertBlock from certificate instance", new Object[]{"label",label,"Certificate",certificate});
		}
		IDSBlock result = new IDSX509CertBlock(sdbFileIo);
		try {
			RSAPublicKey certRsaPubKey = (RSAPublicKey) certificate.getPublicKey();
			result.commonAttributes.label = label; 
			byte[] src = certRsaPubKey.getModulus().toByteArray();
			//we do not want the leading zero (sign info) of the MPI
			byte[] dest = new byte[src.length - 1];
			System.arraycopy(src, 1, dest, 0, src.length - 1);
			
			// The ID is the MD5 of the unsigned modulus. extractCerificate pairs a private key
			// block with a certificate block by equal getID(), so both must be derived from the
			// same modulus bytes.
			result.certificateAttributes.id = CryptoEngine.getMD5(dest);
			ASN1Object certObj = ASN1Object.fromByteArray(certificate.getEncoded());
			X509CertificateStructure cert = X509CertificateStructure.getInstance(certObj);
			//now that we have the parsed certificate let's work on the issuer
	        //we take its DER encoded content
			result.certificateAttributes.issuer = cert.getIssuer().getEncoded();

			//serial
			result.certificateAttributes.serial = cert.getSerialNumber().getEncoded();
			//we save the good value !
			result.certificateAttributes.subject = cert.getSubject().getEncoded();
			result.value = certificate.getEncoded();
			result.certificateAttributes.certificateType = 0L;
			//block type 2: certificate
			result.blockObj = IDSConstants.O_X509_CERT;
			// The handle is the position the block will take in entries, and getBlock uses it as a
			// list index. Removing a block shifts later entries, so their stored handles no longer
			// match their positions. The byte cast wraps once a list holds more than 127 entries.
			result.blockHandle = (byte) entries.size();
			result.generate();
			entries.add(result);
		} catch (IOException e) {
			result = null;
			if(trc.isErrorEnabled()){
				trc.error("Error during IDSCertBlock generation",e);
			}
			throw e;
		}catch (GeneralSecurityException e) {
			result = null;
			if(trc.isErrorEnabled()){
				trc.error("Error during IDSCertBlock generation",e);
			}
			throw e;
		}finally{
			if(trc.isCallEnabled()){
				trc.callRet("IDSCertBlock generation finished ");
			}
		}
		return result;
	}
	
	/**
	 * Generate a keypair block created from a JavaSE KeyPair instance
	 * 
	 * @param label Value of label
	 * @param keyPair KeyPair instance
	 * @return The IDSBlock created from KeyPair
	 */
	public IDSBlock[] generateKeyPairBlock(final String label, KeyPair keyPair) throws IOException, GeneralSecurityException {
		IDSBlock[] result;
		if(trc.isCallEnabled()) {
			trc.call("Generating keypair block ", new Object[]{"label", label, "keyPair",keyPair});
		}
		result = new IDSBlock[2];
		try {
			final IDSRSAPKBlock pkBlock = new IDSRSAPKBlock(sdbFileIo);
		    final IDSRSASKBlock skBlock = new IDSRSASKBlock(sdbFileIo);
			final RSAPublicKey rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
			final RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) keyPair.getPrivate();
			//public key from PKCS#11
			pkBlock.commonAttributes.label = label;
			pkBlock.publicKeyAttributes.keyLen = rsaPublicKey.getEncoded().length;
			//entries.size() + 1 because the private key block it is also a block !
			pkBlock.blockHandle = (byte) (entries.size() + 1);
			byte[] src = rsaPublicKey.getModulus().toByteArray();
			final byte[] dest = new byte[src.length - 1];
			//we do not want the leading zero (sign info) of the MPI
			System.arraycopy(src, 1, dest, 0, src.length - 1);
			pkBlock.publicKeyAttributes.modulus = dest;
			// Stored as toByteArray gives it, without stripping. For 65537 that is the three bytes
			// 01 00 01, which have no leading zero.
			pkBlock.publicKeyAttributes.pubexp = rsaPublicKey.getPublicExponent().toByteArray();
			pkBlock.publicKeyAttributes.bits = rsaPublicKey.getModulus().bitLength();
			//PK: we do final handle proper after sk block !
			pkBlock.generate();
			pkBlock.blockHandle = (byte) entries.size();
			//block type 3: public key
			pkBlock.blockObj = IDSConstants.O_RSA_PK;
			entries.add(pkBlock);	
			skBlock.commonAttributes.label = label;
			skBlock.privateKeyAttributes.keyLen = rsaPrivateKey.getEncoded().length;
			skBlock.blockHandle = (byte) (entries.size() + 1);
			src = rsaPrivateKey.getModulus().toByteArray();
			//we do not want the leading zero (sign info) of the MPI
			skBlock.privateKeyAttributes.modulus = new byte[src.length - 1];
			System.arraycopy(src, 1, skBlock.privateKeyAttributes.modulus, 0, src.length - 1);
			// The leading byte is stripped only when it is zero, so each CRT field is stored as an
			// unsigned magnitude. For example, a 1024-bit prime with its top bit set gives 129
			// bytes from toByteArray, and 128 are stored. extractKey reads the fields back with
			// BigInteger(1, ...).
			if(rsaPrivateKey.getPrivateExponent().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getPrivateExponent().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.secexp = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.secexp, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.secexp = rsaPrivateKey.getPrivateExponent().toByteArray();
			}
			
			if(rsaPrivateKey.getPublicExponent().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getPublicExponent().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.pubexp = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.pubexp, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.pubexp = rsaPrivateKey.getPublicExponent().toByteArray();
			}
			if(rsaPrivateKey.getPrimeP().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getPrimeP().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.prime1 = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.prime1, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.prime1 = rsaPrivateKey.getPrimeP().toByteArray();
			}
			if(rsaPrivateKey.getPrimeQ().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getPrimeQ().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.prime2 = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.prime2, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.prime2 = rsaPrivateKey.getPrimeQ().toByteArray();
			}
			if(rsaPrivateKey.getPrimeExponentP().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getPrimeExponentP().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.exponent1 = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.exponent1, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.exponent1 = rsaPrivateKey.getPrimeExponentP().toByteArray();
			}
			if(rsaPrivateKey.getPrimeExponentQ().toByteArray()[0] == 0){
				src = rsaPrivateKey.getPrimeExponentQ().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.exponent2 = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.exponent2, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.exponent2 = rsaPrivateKey.getPrimeExponentQ().toByteArray();
			}
			if(rsaPrivateKey.getCrtCoefficient().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getCrtCoefficient().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.coefficient = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.coefficient, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.coefficient = rsaPrivateKey.getCrtCoefficient().toByteArray();
			}
			//block type 4: private key
			skBlock.blockObj = IDSConstants.O_RSA_SK;
			// For the private key the final handle is set before generate(), unlike the public key
			// above.
			skBlock.blockHandle = (byte) entries.size();
			skBlock.generate();
			entries.add(skBlock);
			result[0] = pkBlock;
			result[1] = skBlock;
		} catch (IOException e) {
			result = null;
			if(trc.isErrorEnabled()){
				trc.error("Error during keypair generation",e);
			}
			throw e;
		}catch (GeneralSecurityException e) {
			result = null;
			if(trc.isErrorEnabled()){
				trc.error("Error during keypair generation",e);
			}
			throw e;
		}finally{
			if(trc.isCallEnabled()) {
				trc.callRet("KeyPair generation done ");
			}
		}
		return result;
	}
	
	/**
	 * Generate a public key block created from a JavaSE PublicKey instance
	 * 
	 * @param label Value of label
	 * @param publicKey PublicKey instance
	 * @return The IDSBlock created from PublicKey
	 */
	public IDSBlock generatePublicKeyBlock(String label, PublicKey publicKey) throws IOException, GeneralSecurityException {
		if(trc.isCallEnabled()) {
			trc.call("Generating public key block ", new Object[]{"label", label, "publicKey",publicKey});
		}
		IDSRSAPKBlock pkBlock = new IDSRSAPKBlock(sdbFileIo);
		try {
			RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
			pkBlock.commonAttributes.label = label;
			pkBlock.publicKeyAttributes.keyLen = rsaPublicKey.getEncoded().length;
			pkBlock.blockHandle = (byte) (entries.size() + 1);
			byte[] src = rsaPublicKey.getModulus().toByteArray();
			//we do not want the leading zero (sign info) of the MPI
			pkBlock.publicKeyAttributes.modulus = new byte[src.length - 1];
			System.arraycopy(src, 1, pkBlock.publicKeyAttributes.modulus, 0, src.length - 1);
			pkBlock.publicKeyAttributes.pubexp = rsaPublicKey.getPublicExponent().toByteArray();
			pkBlock.publicKeyAttributes.bits = rsaPublicKey.getModulus().bitLength();
			pkBlock.generate();
			pkBlock.blockHandle = (byte) entries.size();
			//block type 3: public key
			pkBlock.blockObj = IDSConstants.O_RSA_PK;
			entries.add(pkBlock);
		} catch (IOException e) {
			pkBlock = null;
			if(trc.isErrorEnabled()){
				trc.error("Error during public key generation",e);
			}
			throw e;
		}catch (GeneralSecurityException e) {
			pkBlock = null;
			if(trc.isErrorEnabled()){
				trc.error("Error during public key generation",e);
			}
			throw e;
		}finally{
			if(trc.isCallEnabled()){
				trc.callRet("Public key generation done ");
			}
		}
		return pkBlock;
	}
	
	/**
	 * Generate a private key block from a JavaSE PrivateKey instance
	 * 
	 * @param label Value of label
	 * @param privateKey PrivateKey instance
	 * @return The IDSBlock object
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public IDSBlock generatePrivateKeyBlock(String label, PrivateKey privateKey) throws IOException, GeneralSecurityException {
		if(trc.isCallEnabled()) {
			trc.call("Generating private key block ", new Object[]{"label", label, "privatekey", "<HIDDEN VALUE>"});
		}
		IDSRSASKBlock skBlock = new IDSRSASKBlock(sdbFileIo);
		try {
			RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) privateKey;
			skBlock.commonAttributes.label = label;
			skBlock.privateKeyAttributes.keyLen = rsaPrivateKey.getEncoded().length;
			skBlock.blockHandle = (byte) (entries.size() + 1);
			byte[] src = rsaPrivateKey.getModulus().toByteArray();
			//we do not want the leading zero (sign info) of the MPI
			skBlock.privateKeyAttributes.modulus = new byte[src.length - 1];
			System.arraycopy(src, 1, skBlock.privateKeyAttributes.modulus, 0, src.length - 1);
			if(rsaPrivateKey.getPrivateExponent().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getPrivateExponent().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.secexp = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.secexp, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.secexp = rsaPrivateKey.getPrivateExponent().toByteArray();
			}
			if(rsaPrivateKey.getPublicExponent().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getPublicExponent().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.pubexp = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.pubexp, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.pubexp = rsaPrivateKey.getPublicExponent().toByteArray();
			}
			if(rsaPrivateKey.getPrimeP().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getPrimeP().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.prime1 = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.prime1, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.prime1 = rsaPrivateKey.getPrimeP().toByteArray();
			}
			if(rsaPrivateKey.getPrimeQ().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getPrimeQ().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.prime2 = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.prime2, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.prime2 = rsaPrivateKey.getPrimeQ().toByteArray();
			}
			if(rsaPrivateKey.getPrimeExponentP().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getPrimeExponentP().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.exponent1 = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.exponent1, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.exponent1 = rsaPrivateKey.getPrimeExponentP().toByteArray();
			}
			if(rsaPrivateKey.getPrimeExponentQ().toByteArray()[0] == 0){
				src = rsaPrivateKey.getPrimeExponentQ().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.exponent2 = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.exponent2, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.exponent2 = rsaPrivateKey.getPrimeExponentQ().toByteArray();
			}
			if(rsaPrivateKey.getCrtCoefficient().toByteArray()[0] == 0) {
				src = rsaPrivateKey.getCrtCoefficient().toByteArray();
				//we do not want the leading zero (sign info) of the MPI
				skBlock.privateKeyAttributes.coefficient = new byte[src.length - 1];
				System.arraycopy(src, 1, skBlock.privateKeyAttributes.coefficient, 0, src.length - 1);
			}else {
				skBlock.privateKeyAttributes.coefficient = rsaPrivateKey.getCrtCoefficient().toByteArray();
			}
			//block type 4: private key
			skBlock.blockObj = IDSConstants.O_RSA_SK;
			skBlock.blockHandle = (byte) entries.size();
			skBlock.generate();
			entries.add(skBlock);
		} catch (IOException e) {
			skBlock = null;
			if(trc.isErrorEnabled()){
				trc.error("Error during private key generation",e);
			}
			throw e;
		}catch (GeneralSecurityException e) {
			skBlock = null;
			if(trc.isErrorEnabled()){
				trc.error("Error during private key generation",e);
			}
			throw e;
		}finally{
			if(trc.isCallEnabled()){
				trc.callRet("Private key generation done ");
			}
		}
		return skBlock;
	}
	
	/**
	 * Generate a secret key block from a key object (DES, DESede, RC2 or AES)
	 * 
	 * @param label Value of label
	 * @param key Secret key to store
	 * @return The IDSBlock created, null if the key algorithm is not supported
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public IDSBlock generateSecretKeyBlock(String label, Key key) throws IOException,GeneralSecurityException {
		// An algorithm other than DES, DESede, RC2 or AES returns null, and nothing is added to
		// the token. Names are compared ignoring case.
		IDSBlock result = null;
        String alg = key.getAlgorithm();
        if ("DES".equalsIgnoreCase(alg)) {
        	result =  new IDSDESKEYBlock(sdbFileIo);
        	result.blockObj = IDSConstants.O_DES_KEY;
        } else if ("DESede".equalsIgnoreCase(alg)) {
        	result =  new IDSDES3KEYBlock(sdbFileIo);
        	result.blockObj = IDSConstants.O_DES3_KEY;
        } else if ("RC2".equalsIgnoreCase(alg)) {
        	result =  new IDSRC2KEYBlock(sdbFileIo);
        	result.blockObj = IDSConstants.O_RC2_KEY;
        } else if ("AES".equalsIgnoreCase(alg)) {
        	result =  new IDSAESKEYBlock(sdbFileIo);
        	result.blockObj = IDSConstants.O_AES_KEY;
        }
        try {
	        if(result != null) {
				result.commonAttributes.label = label;
				result.secretKeyAttributes.keyLen = key.getEncoded().length;
				// Unlike the key pair methods, the final handle is set directly, with no
				// provisional value first.
				result.blockHandle = (byte) entries.size();
				result.value = key.getEncoded();
				result.generate();
				entries.add(result);
	        }
        }catch (IOException e) {
			result = null;
			if(trc.isErrorEnabled()){
				trc.error("Secret during private key generation",e);
			}
			throw e;
		}catch (GeneralSecurityException e) {
			result = null;
			if(trc.isErrorEnabled()){
				trc.error("Secret during private key generation",e);
			}
			throw e;
		}finally{
			if(trc.isCallEnabled()){
				trc.callRet("Secret key generation done ");
			}
		}
        return result;
	}
	           
	/**
	 * Retrieve a key looking for alias
	 * 
	 * @param alias Alias to look for
	 * @return Key object to find
	 * @exception GeneralSecurityException
	 * @throws IOException 
	 */
	public Key extractKey(String alias, char[] password) throws GeneralSecurityException,IOException {
		if(trc.isCallEnabled()){
			trc.call("engineGetKey", new Object[]{"alias", alias, "password", " <HIDDEN>"});
		}
		Key result = null;
		IDSBlock block = null;
		// The first matching block that yields a key ends the search. Labels are matched
		// case-insensitively, and certificate blocks (2) and blocks of type 1 are skipped. If
		// nothing matches, an IOException is thrown rather than null returned.
		for(int i = 0; i < entries.size() && result == null;i++){
			block = (IDSBlock) entries.get(i);
			if(alias.equalsIgnoreCase(block.commonAttributes.label)){
				if(block.blockObj == IDSConstants.O_X509_CERT || block.blockObj == IDSConstants.O_DATA){
					continue;
				}
				byte[] decKey;
				// Secret key types are chosen by keyAttributes.keyType, not by blockObj. A key
				// type not listed here leaves result null, and the search goes on to later blocks.
				// Secret key values are already plain: the block decrypts them when it is loaded.
				switch((int) block.keyAttributes.keyType){
					case 0: //RSA
						if(block.blockObj == IDSConstants.O_RSA_SK) {
							if(trc.isInfoEnabled()){
								trc.info("Searching for RSA private key");
							}
							result = CryptoEngine.generateRSAPrivateKeyFromInfo(
				        		new BigInteger(1,block.privateKeyAttributes.modulus),
				        		new BigInteger(1,block.privateKeyAttributes.pubexp),
				        		new BigInteger(1,block.privateKeyAttributes.secexp), 
				        		new BigInteger(1,block.privateKeyAttributes.prime1), 
				        		new BigInteger(1,block.privateKeyAttributes.prime2),
				        		new BigInteger(1,block.privateKeyAttributes.exponent1),
				        		new BigInteger(1,block.privateKeyAttributes.exponent2),
				        		new BigInteger(1,block.privateKeyAttributes.coefficient));
						}else if(block.blockObj == IDSConstants.O_RSA_PK){
							IDSBlock certBloc = null;
							try{
								certBloc = getCertificateEntry(alias,password);
							}catch(IOException ioe){
								//ok, fine, this is acceptable
							}
							//only works if no cert or private key present for alias !
							//if there's a certificate associated with the PK, this is wrong !
							//as certificate are public anyway I won't need the PK in this case ever !
							if(certBloc == null && !isPrivKey(alias)) {
								result = CryptoEngine.generateRSAPublicKeyFromInfo(
										new BigInteger(1,block.publicKeyAttributes.modulus),new BigInteger(1,block.publicKeyAttributes.pubexp));
							}
						}
						break;
					case 21: //DESede
						decKey = block.value;
    		            result = new SecretKeySpec(decKey, "DESede");
						break;
					case 19: //DES
						decKey = block.value;
    		            result = new SecretKeySpec(decKey, "DES");
						break;
					case 17: //RC2
						decKey = block.value;
    		            result = new SecretKeySpec(decKey, "RC2");
						break;

					case 31: //AES
						decKey = block.value;
    		            result = new SecretKeySpec(decKey, "AES");
						break;
				}
			}
		}
		if(result == null) {
			throw new IOException("Key '" + alias + "' not found");
		}
		return result;
	}
			

	/**
	* Look for a private key in a given token
	* 
	* 
	* @param alias Alias to search
	* @return true if alias maps to a private key object, false 
	* @throws IOException
	*/
	private boolean isPrivKey(String alias) throws IOException {
		boolean ret = false;
		IDSBlock block = null;
		for(int i = 0; i < entries.size();i++){
			block = (IDSBlock) entries.get(i);
			if(alias.equalsIgnoreCase(block.commonAttributes.label)){
				if(block.blockObj == IDSConstants.O_RSA_SK) {
	  				ret = true;
	  				break;
				}
			}
		}
		return ret;
	}

	/**
	* Retrieve the private key block given a label
	* 
	* 
	* @param alias Alias to search
	* @param password Pin to use
	* @return IDSBlock of the private key, null if not found
	* @throws IOException
	*/
	private IDSBlock getPrivateEntryKey(String alias, char[] password) throws IOException {
		IDSBlock ret = null;
		IDSBlock block = null;
		for(int i = 0; i < entries.size();i++){
			block = (IDSBlock) entries.get(i);
			if(alias.equalsIgnoreCase(block.commonAttributes.label)){
				if(block.blockObj == IDSConstants.O_RSA_SK) {
  				ret = block;
  				break;
				}
			}
		}
		return ret;
	}

	/**
	* Retrieve the certificate block given a label
	* 
	* 
	* @param alias Alias to search
	* @param password Pin to use
	* @return IDSBlock of the certificate
	* @throws IOException if no certificate is found
	*/
	private IDSBlock getCertificateEntry(String alias, char[] password) throws IOException {
		IDSBlock ret = null;
		IDSBlock block = null;
		for(int i = 0; i < entries.size();i++){
			block = (IDSBlock) entries.get(i);
			if(alias.equalsIgnoreCase(block.commonAttributes.label)){
				if(block.blockObj == IDSConstants.O_X509_CERT) {
  				ret = block;
  				break;
				}
			}
		}
		if(ret == null) {
			throw new IOException("Cert '" + alias + "' not found");
		}
		return ret;
	}

	
	/**
	 * Retrieve a certificate with a given alias
	 * 
	 * @return X509 certificate, null if not found
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public X509Certificate extractCerificate(String alias, char[] password) throws GeneralSecurityException,IOException {
		if(trc.isCallEnabled()){
			trc.call("Extracting certificate with alias "+alias+" and password <HIDDENPASSWORD>");
		}
		X509Certificate result = null;
		IDSBlock block = null;
		IDSBlock handle = null;
		try{
			//here we retrieve the private key block for the alias, its ID
			//is what maps it to the certificate
			handle = getPrivateEntryKey(alias,password);
			if(handle != null){
				for(int i = 0; i < entries.size() && result == null;i++){
					block = (IDSBlock) entries.get(i);
					int type = block.blockObj;
					if(type != IDSConstants.O_X509_CERT) {
						continue;
					}
					if(Arrays.equals(handle.getID(), block.getID())){
						final CertificateFactory cf = CertificateFactory.getInstance("X.509", CryptoEngine.getJCEProviderName());
			    		final ByteArrayInputStream baInStream = new ByteArrayInputStream(block.value);
						result = (X509Certificate) cf.generateCertificate(baInStream);
						break;
					}
				}
			}else{
				if(trc.isErrorEnabled()){
					trc.error("Cannot find certificate with given alias "+alias);
				}
			}
		}catch(GeneralSecurityException gse){
			if(trc.isErrorEnabled()){
				trc.error("Error during retrieving certificate for alias "+alias,gse);
			}
		}finally{
			if(trc.isCallEnabled()){
				trc.ret("extractCertificate", result);
			}
		}
		// Second pass: no private key led to a certificate, so a certificate labelled with the
		// alias is used. It then resolves to the first certificate block that has the same ID.
		if(result == null){
			try{
				handle = getCertificateEntry(alias,password);
				if(handle != null){
					for(int i = 0; i < entries.size() && result == null;i++){
						block = (IDSBlock) entries.get(i);
						int type = block.blockObj;
						if(type != IDSConstants.O_X509_CERT) {
							continue;
						}
						if(Arrays.equals(handle.getID(), block.getID())){
							final CertificateFactory cf = CertificateFactory.getInstance("X.509", CryptoEngine.getJCEProviderName());
				    		final ByteArrayInputStream baInStream = new ByteArrayInputStream(block.value);
							result = (X509Certificate) cf.generateCertificate(baInStream);
							break;
						}
					}
				}else{
					if(trc.isErrorEnabled()){
						trc.error("Cannot find certificate with given alias "+alias);
					}
				}
			}catch(GeneralSecurityException gse){
				if(trc.isErrorEnabled()){
					trc.error("Error during retrieving certificate for alias "+alias,gse);
				}
				throw gse;
			}catch(IOException ioe){
				// No certificate is labelled with the alias either: the result is null.
			}finally{
				if(trc.isCallEnabled()){
					trc.ret("extractCertificate", result);
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Attempts to locate a certificate in this DSTK capable ids token,
	 * matching it by serial number
	 * 
	 * @param cert
	 * @return the certificate block or null if not found
	 */
	public IDSBlock getCertificateBlock(X509Certificate cert) {
		IDSBlock result = null;
		IDSBlock block = null;
		for(int i = 0; i < entries.size();i++){
			block = (IDSBlock) entries.get(i);
			if(block.blockObj == IDSConstants.O_X509_CERT) {
				// The block holds the serial DER encoded (CKA_SERIAL_NUMBER), as generateX509CertBlock
				// stores it.
				if(Arrays.equals(new DERInteger(cert.getSerialNumber()).getDEREncoded(), block.certificateAttributes.serial)) {
					result = block;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Retrieve all blocks
	 * with a specific label
	 * 
	 * @param alias
	 * @return all blocks found with a given label
	 */
	public List getBlocks(String alias) {
		List result = new ArrayList();
		IDSBlock block = null;
		for(int i = 0; i < entries.size();i++){
			block = (IDSBlock) entries.get(i);
			// Matching here is case-sensitive, unlike the case-insensitive lookups in extractKey
			// and extractCerificate. A label that differs only in case is therefore found by one
			// and not the other.
			if(block.commonAttributes.label.equals(alias)) {
				result.add(block);
			}
		}
		return result;
	}
	
	/**
	 * Retrieve a block with a handle
	 * @param handle
	 * @return IDSBlock object mapping to given handle
	 * if none found returns null
	 */
	public IDSBlock getBlock(int handle) {
		IDSBlock result = null;
		// Only the upper bound is checked. The handle is read as a list position, not matched
		// against stored block handles.
		if(handle < entries.size()) {
			result = (IDSBlock) entries.get(handle);
		}
		return result;
	}
	
	/**
	 * Attempts to delete the first block found given its label
	 * 
	 * @param alias Label to search
	 * @return true if block deleted with success
	 */
	public boolean removeBlock(String alias) {
		boolean removed = false;
		IDSBlock block = null;
		for(int i = 0; i < entries.size();i++){
			block = (IDSBlock) entries.get(i);
			// Only the first block with this exact label is removed. A key pair shares one label
			// across its public and private key blocks, so one call removes just one of them.
			if(block.commonAttributes.label.equals(alias)) {
				entries.remove(i);
				removed = true;
				break;
			}
		}
		return removed;
	}
	
	/**
	 * Remove block found at a given handle
	 * @param handle
	 */
	public boolean removeBlock(int handle) {
		boolean removed = false;
		if(handle < entries.size()) {
			entries.remove(handle);
			removed = true;
		}
		return removed;
	}
	
	/**
	 * Inner class used by this token so I can
	 * share/handle List between class and inner class
	 * for shared state.
	 *
	 */
	class AliasEnumeration implements Enumeration {
		private Iterator iterator = null;
		private List uniqueList = null;
		
		public AliasEnumeration(List entries) {
			// The labels are copied when the enumeration is created, so later changes to entries
			// are not seen. Each label is listed once, however many blocks carry it.
			uniqueList = new ArrayList();
			Iterator iterator = entries.iterator();
			IDSBlock block = null;
			while(iterator.hasNext()) {
				block = (IDSBlock) iterator.next();
				if(!uniqueList.contains(block.getLabel()))
					uniqueList.add(block.getLabel());
			}
			if(entries != null){
				this.iterator = uniqueList.iterator();
			}
		}

		public boolean hasMoreElements() {
			boolean result = false;
			if(this.iterator != null){
				result = this.iterator.hasNext();
			}
			return result;
		}

		public Object nextElement() {
			String result = null;
			if(this.iterator != null){
				if(hasMoreElements()) {
					result = (String) this.iterator.next();
				}
			}
			return result;
		}
	}
	
	/**
	 * List of aliases (labels) stored in token
	 * 
	 * @return Enumeration of all aliases stored
	 */
	public Enumeration getBlockAliases() {
		return new AliasEnumeration(entries);
	}
	
	/**
	 * Number of blocks
	 * 
	 * @return number of block entries found in token
	 */
	public int getBlockCount() {
		int result = 0;
		if(entries != null) {
			result = entries.size();
		}
		return result; 
	}
	
	
	/**
	 * Build a certificate path from the certificate bound to alias.
	 * 
	 * @param alias Alias to retrieve
	 * @param object Not used
	 * @return The certificates of the path, an empty array if the
	 * certificate cannot be retrieved or the path cannot be built
	 * @throws NoSuchProviderException 
	 * @throws CertificateException 
	 */
	public Certificate[] extractCerificateChain(String alias, Object object) throws CertificateException, NoSuchProviderException {
		List result = new LinkedList();
		if (alias == null) {
			throw new IllegalArgumentException(
					"null alias passed to getCertificateChain.");
		}
		
		//now that I have certificate (bound to alias) I do not want to use the IDS api
		//but I will use pure JavaSE standard APIs to build the certificate path
		List certChain = new ArrayList();
		X509Certificate cert;
		try{
	        // No password is passed. The path holds only the certificate bound to the alias, no
	        // issuers, and any failure yields an empty array.
	        cert = extractCerificate(alias, null);
	        // An alias without a certificate gets an empty path.
	        if(cert != null)
				certChain.add(cert);
			// This needs the provider registered under the name "BC". The single-certificate
			// lookup in extractCerificate uses CryptoEngine's provider instead.
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
	        CertPath certPath= cf.generateCertPath(certChain);
	        result = certPath.getCertificates();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return (X509Certificate[]) result.toArray(new X509Certificate[result.size()]);
	}
	

    /**
     * Compare entries of two lists, check that they have the same
     * values
     * 
     * @param entries List to test
     * @param other List to compare
     * @return true if lists are equal
     */
	private boolean checkEntries(List entries, List other) {
		boolean ret = false;
		if(entries.size() == other.size()){
    		ret = true;
    		IDSBlock block = null;
    		// The comparison ignores order and relies on IDSBlock.equals through contains. Lists
    		// of equal size holding the same blocks in any order compare equal.
    		for(int i = 0; i< entries.size() && ret;i++){
    			block = (IDSBlock) entries.get(i);
    			ret = other.contains(block);
    		}
		}
		return ret;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((entries == null) ? 0 : new HashSet(entries).hashCode());
		result = prime * result + ((tokenHeader == null) ? 0 : tokenHeader.hashCode());
		return result;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof IDSToken))
			return false;
		IDSToken other = (IDSToken) obj;
		if (tokenHeader == null) {
			if (other.tokenHeader != null)
				return false;
		} else if (!tokenHeader.equals(other.tokenHeader))
			return false;
		if (entries == null) {
			if (other.entries != null)
				return false;
		} else if (!checkEntries(entries, other.entries))
			return false;
		return true;
	}

}
