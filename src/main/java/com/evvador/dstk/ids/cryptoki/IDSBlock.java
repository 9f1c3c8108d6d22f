/*
 * Holds the attribute groups of one object stored on a token (common, key, secret key,
 * certificate, public key, private key and data) and turns them into a byte stream. Subclasses
 * supply loading, generation, the full raw form and the label hooks, and reuse the protected
 * helpers here to write shared attribute records. Each record is the attribute code from
 * CryptoEngine.unsignedIntToByte, one object-class byte and the block handle byte, then either a
 * length-prefixed value or a zero byte plus a flag byte. Equality and hash code use only the
 * attribute groups, never index, type, handle or length.
 */
package com.evvador.dstk.ids.cryptoki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class IDSBlock {
	/**
	 * Starts at -1 until a subclass sets it; the default label uses an index passed in by the
	 * caller, not this field.
	 */
	protected int blockIndex = -1;//the index in the block list
	protected long blockType = -1;
	/**
	 * Written as the third byte of every attribute record built by the helpers below, so it must
	 * be set before those helpers are called.
	 */
	protected byte blockHandle = 0;
	protected byte blockObj = 0;
	protected long blockLen = -1;
	protected byte[] value = null;
	
	protected IDSCommonAttributes commonAttributes = null;
	protected IDSKeyAttributes keyAttributes = null;
	protected IDSSecretKeyAttributes secretKeyAttributes = null;
	protected IDSCertificateAttributes certificateAttributes = null;
	protected IDSPublicKeyAttributes publicKeyAttributes = null;
	protected IDSPrivateKeyAttributes privateKeyAttributes = null;
	protected IDSDataAttributes dataAttributes = null;
	
	

	/**
	 * Kept for subclasses; nothing in this class reads it besides the constructor's assignment.
	 */
	protected IDSTokenIO sdbFileIo; //the accessor to the token

	protected List templateObjectList = null;

	protected abstract void load() throws IOException, GeneralSecurityException;
	protected abstract void generate() throws IOException, GeneralSecurityException;
	protected abstract byte [] getRawBytes() throws IOException, GeneralSecurityException;
	
	/************************************************************
	 * Internal utility methods for building the serialized form
	 ************************************************************/
	
	/*
	 * CKA_START_DATE and CKA_END_DATE, each prefixed by its length
	 */
	protected byte [] getStartEndDateBytes(int objectClass) throws IOException{
		ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream ();
		resultBuffer.write(CryptoEngine.unsignedIntToByte (IDSConstants.CKA_START_DATE));
		// ByteArrayOutputStream.write(int) keeps only the low eight bits, so any objectClass above
		// 255 loses its upper bits here and in every other record.
		resultBuffer.write(objectClass);
		resultBuffer.write(this.blockHandle);
		resultBuffer.write(
				CryptoEngine.unsignedIntToByte (keyAttributes.start.length));
		resultBuffer.write(keyAttributes.start);
								
		resultBuffer.write(CryptoEngine.unsignedIntToByte (IDSConstants.CKA_END_DATE));
		resultBuffer.write(objectClass);
		resultBuffer.write(this.blockHandle);
		resultBuffer.write(
				CryptoEngine.unsignedIntToByte (keyAttributes.end.length));
		resultBuffer.write(keyAttributes.end);
					
		return resultBuffer.toByteArray();
	}
	
	/*
		Key attributes: KEY_TYPE, ID (if present), START_DATE, END_DATE, DERIVE, LOCAL
 	 */
	protected byte [] getKeyCommonRawBytes(int objectClass) throws IOException{
		ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream ();
		//1 - CKA_KEY_TYPE:
		 resultBuffer.write(
				 CryptoEngine.unsignedIntToByte (IDSConstants.CKA_KEY_TYPE));
			 resultBuffer.write(objectClass);
			 resultBuffer.write(
				 this.blockHandle);
			 // The key type is written through the long encoder, while attribute codes and lengths
			 // use the int encoder.
			 resultBuffer.write(
				CryptoEngine.unsignedLongToByte (keyAttributes.keyType));
						
		//2 - CKA_ID:
		 	if(keyAttributes.id != null){
		 	 resultBuffer.write(CryptoEngine.unsignedIntToByte (IDSConstants.CKA_ID));
			 resultBuffer.write(objectClass);
			 resultBuffer.write(this.blockHandle);
			 resultBuffer.write(
					 CryptoEngine.unsignedIntToByte (keyAttributes.id.length));
			 resultBuffer.write(keyAttributes.id);
		 	}
		 	
		// The date records go between ID and DERIVE, matching the numbered order of the comments
		// around them.
		resultBuffer.write(getStartEndDateBytes(objectClass));
						
		//6 - CKA_DERIVE:  1==true, 0==false,
		 resultBuffer.write(CryptoEngine.unsignedIntToByte (IDSConstants.CKA_DERIVE));
		 resultBuffer.write(objectClass);
		 resultBuffer.write(this.blockHandle);
		 // Flag records carry a single zero byte instead of a length prefix, followed by one byte
		 // holding 1 or 0.
		 resultBuffer.write(0);
		 resultBuffer.write(keyAttributes.derive? 0x01 : 0x00);
						
		//7 - CKA_LOCAL: 1==true, 0==false,
		 resultBuffer.write(CryptoEngine.unsignedIntToByte (IDSConstants.CKA_LOCAL));
		 resultBuffer.write(objectClass);
		 resultBuffer.write(this.blockHandle);
		 resultBuffer.write(0);
		 resultBuffer.write(keyAttributes.local? 0x01 : 0x00);

		return resultBuffer.toByteArray();
	}

	/*
	 	Common attributes: CLASS, TOKEN, PRIVATE, LABEL (length prefixed), MODIFIABLE */
	
	protected byte [] getCommonRawBytes(int objectClass) throws IOException{
			ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream ();
			
			//CKA_CLASS
			resultBuffer.write(CryptoEngine.unsignedIntToByte (IDSConstants.CKA_CLASS));
			resultBuffer.write(objectClass);
			resultBuffer.write(this.blockHandle);
			resultBuffer.write(
					CryptoEngine.unsignedLongToByte (commonAttributes.attributeClass));
						
			//CKA_TOKEN	CK_BBOOL
			resultBuffer.write(CryptoEngine.unsignedIntToByte(IDSConstants.CKA_TOKEN));
			resultBuffer.write(objectClass);
			resultBuffer.write(this.blockHandle);
			resultBuffer.write(0);
			resultBuffer.write( commonAttributes.token? 0x01 : 0x00);
			
			//CKA_PRIVATE	CK_BBOOL
			resultBuffer.write(CryptoEngine.unsignedIntToByte (IDSConstants.CKA_PRIVATE));
			resultBuffer.write(objectClass);
			resultBuffer.write(this.blockHandle);
			resultBuffer.write(0);
			resultBuffer.write( commonAttributes.privato? 0x01 : 0x00);

			//CKA_LABEL	length prefixed CK_CHAR[variable]
			resultBuffer.write(CryptoEngine.unsignedIntToByte (IDSConstants.CKA_LABEL));
			resultBuffer.write(objectClass);
			resultBuffer.write(this.blockHandle);
			// getBytes uses the platform default charset, and the length prefix counts bytes, not
			// characters, so a label with multibyte characters gets a prefix larger than its
			// length.
			byte[] labelBytes = commonAttributes.label.getBytes();
			resultBuffer.write(
					CryptoEngine.unsignedIntToByte (labelBytes.length));
			resultBuffer.write( labelBytes );

			//CKA_MODIFIABLE	CK_BBOOL	
			resultBuffer.write(CryptoEngine.unsignedIntToByte (IDSConstants.CKA_MODIFIABLE));
			resultBuffer.write(objectClass);
			resultBuffer.write(this.blockHandle);
			resultBuffer.write(0);
			resultBuffer.write(commonAttributes.modifiable? 0x01 : 0x00);
			
			return resultBuffer.toByteArray();
	}
	
	//constructors
	protected IDSBlock(IDSTokenIO sdbFileIo) {
		this.sdbFileIo = sdbFileIo;
		commonAttributes = new IDSCommonAttributes();
		keyAttributes = new IDSKeyAttributes ();
		secretKeyAttributes = new IDSSecretKeyAttributes ();
		certificateAttributes = new IDSCertificateAttributes ();
		publicKeyAttributes = new IDSPublicKeyAttributes ();
		privateKeyAttributes = new IDSPrivateKeyAttributes ();
		
	}
	
	///accessor methods
	public long getBlockType() {
		return blockType;
	}

	public byte getHandle() {
		return blockHandle;
	}

	public int getIndex() {
		return blockIndex;
	}

	public byte getBlockObj() {
		return blockObj;
	}

	public long getBlockLen() {
		return blockLen;
	}
	
	public String getLabel(){
		return commonAttributes.label;
	}
	
	/**
	 * Prefers the key ID, falls back to the certificate ID, and returns null when neither is set.
	 */
	public byte[] getID(){
		byte[] ret = null;
		if(keyAttributes.id != null)
			ret = keyAttributes.id;
		else if(certificateAttributes.id != null)
			ret = certificateAttributes.id;
		return ret;
	}
	
	/**
	 * Reads the creation date from the key start-date bytes using the pattern year, month, day as
	 * eight digits; keyAttributes.start must be non-null.
	 */
	public Date getCreationDate()throws IOException{		
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd"); 
		Date creationDate = null;
		try {			
			
			creationDate = dateFormat.parse(new String (keyAttributes.start));
			
		} catch (ParseException e) {
			// Rethrows a parse failure as the IOException the method already declares, keeping the
			// message and the original stack trace.
			IOException ioe = new IOException(e.getMessage());
			ioe.setStackTrace(e.getStackTrace());
			throw ioe;
		}
		return creationDate;
	}

	//equals and hashcode
	
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((certificateAttributes == null) ? 0 : certificateAttributes
						.hashCode());
		result = prime
				* result
				+ ((commonAttributes == null) ? 0 : commonAttributes.hashCode());
		result = prime * result
				+ ((keyAttributes == null) ? 0 : keyAttributes.hashCode());
		result = prime
				* result
				+ ((privateKeyAttributes == null) ? 0 : privateKeyAttributes
						.hashCode());
		result = prime
				* result
				+ ((publicKeyAttributes == null) ? 0 : publicKeyAttributes
						.hashCode());
		result = prime
				* result
				+ ((secretKeyAttributes == null) ? 0 : secretKeyAttributes
						.hashCode());
		result = prime
		* result
		+ ((dataAttributes == null) ? 0 : dataAttributes
				.hashCode());
		return result;
	}

	/**
	 * Any two IDSBlock subclasses with equal attribute groups compare equal, because the check is
	 * instanceof rather than an exact class match.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof IDSBlock))
			return false;
		IDSBlock other = (IDSBlock) obj;
		if (certificateAttributes == null) {
			if (other.certificateAttributes != null)
				return false;
		} else if (!certificateAttributes.equals(other.certificateAttributes))
			return false;
		if (commonAttributes == null) {
			if (other.commonAttributes != null)
				return false;
		} else if (!commonAttributes.equals(other.commonAttributes))
			return false;
		if (keyAttributes == null) {
			if (other.keyAttributes != null)
				return false;
		} else if (!keyAttributes.equals(other.keyAttributes))
			return false;
		if (privateKeyAttributes == null) {
			if (other.privateKeyAttributes != null)
				return false;
		} else if (!privateKeyAttributes.equals(other.privateKeyAttributes))
			return false;
		if (publicKeyAttributes == null) {
			if (other.publicKeyAttributes != null)
				return false;
		} else if (!publicKeyAttributes.equals(other.publicKeyAttributes))
			return false;
		if (secretKeyAttributes == null) {
			if (other.secretKeyAttributes != null)
				return false;
		} else if (!secretKeyAttributes.equals(other.secretKeyAttributes))
			return false;
		if (dataAttributes == null) {
			if (other.dataAttributes != null)
				return false;
		} else if (!dataAttributes.equals(other.dataAttributes))
			return false;
		return true;
	}
	
	//default label: the ID label if any, otherwise the block type followed by the index
	protected String getDefaultLabelValue(int index){
		String ret = getIDLabel();
		if(ret == null)
			ret = getBlockTypeString()+index;
		return ret;
	}

	protected abstract String getBlockTypeString();
	
	protected abstract String getIDLabel();

	/**
	 * Each byte becomes exactly two uppercase hex digits, so the result is twice as long as the
	 * input and empty for an empty array.
	 */
	protected String getBase16(byte [] keyId) {
		StringBuffer outBuff = new StringBuffer ();
		for(int i=0;i<keyId.length;i++){
			int keyByte = keyId[i];
			// Java bytes are signed; adding 256 maps for example -1 to 255, whose high and low
			// nibbles 15 and 15 give "FF".
			if(keyByte < 0)
				keyByte+=256;
			int keyByteLow = keyByte & 0x0F;
			int keyByteHigh = keyByte >> 4;
			outBuff.append (Integer.toHexString(keyByteHigh).toUpperCase());
			outBuff.append (Integer.toHexString(keyByteLow).toUpperCase());
		}		
		return outBuff.toString();
		
	}

	
}
