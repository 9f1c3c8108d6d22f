/*
 * Reads, serialises and generates an RSA public-key object for the token store. load() fills the
 * common, key and public-key attribute groups one record at a time. It uses blockLen directly as
 * the value for class, key type, bits and the flags, and as a byte count for id, dates, subject,
 * modulus and exponent. getRawBytes() writes the common and key-common records through the base
 * class, then the public-key records. generate() builds a fixed template, takes the id from the
 * MD5 of the modulus, and has CryptoEngine create an O_RSA_PK block. getIDLabel() hashes the
 * modulus without its first byte.
 */
package com.evvador.dstk.ids.cryptoki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

/**
* <p><b>Title:</b> IDSRSAPKBlock.java</p>
* <p><b>Description:</b> Implementazione della logica di lettura e generazione
* di un oggetto (nel mondo SafesignS/pkcs11) di classe di chiave pubblica RSA.</p>
*/	  
class IDSRSAPKBlock extends IDSBlock {

	public IDSRSAPKBlock(IDSTokenIO sdbFileIo){
		super(sdbFileIo);
	}

	/**
	 * Dispatches on the current blockType, and unknown types leave every attribute unchanged. Flag
	 * types treat any nonzero blockLen as true. For 0x121 the length field is the bit count
	 * itself, so a blockLen of 2048 sets bits to 2048 and reads nothing from the stream.
	 */
	@Override
	protected void load() throws IOException{
		if(blockType==0x00){
			commonAttributes.attributeClass=blockLen;
		}
		else if(blockType==0x01){
			commonAttributes.token=(blockLen!=0);
		}
		else if(blockType==0x02){
			commonAttributes.privato=(blockLen!=0);
		}
		else if(blockType==0x03){
			// Decoded with the platform default charset through new String(byte[]).
			commonAttributes.label=new String(sdbFileIo.read(blockLen));
		}
		else if(blockType==0x170){
			commonAttributes.modifiable=(blockLen!=0);
		}	
		else if(blockType==0x100){
			// The key type is taken from blockLen as a number, not read from the stream.
			keyAttributes.keyType=blockLen;
		}
		else if(blockType==0x102){
			keyAttributes.id=sdbFileIo.read(blockLen);
		}
		else if(blockType==0x110){
			// Start and end dates are kept as the raw bytes read, without any parsing.
			keyAttributes.start=sdbFileIo.read(blockLen);
		}
		else if(blockType==0x111){
			keyAttributes.end=sdbFileIo.read(blockLen);
		}
		else if(blockType==0x10c){
			keyAttributes.derive=(blockLen!=0);
		}
		else if(blockType==0x163){
			keyAttributes.local=(blockLen!=0);
		}
		else if(blockType==0x101){
			publicKeyAttributes.subject=sdbFileIo.read(blockLen);
		}
		else if(blockType==0x104){
			publicKeyAttributes.encrypt=(blockLen!=0);
		}
		else if(blockType==0x10a){
			publicKeyAttributes.verify=(blockLen!=0);
		}
		else if(blockType==0x10b){
			publicKeyAttributes.verifyRecover=(blockLen!=0);
		}
		else if(blockType==0x106){
			publicKeyAttributes.wrap=(blockLen!=0);
		}
		else if(blockType==0x120){
			// The modulus is stored exactly as read, including any leading byte. getIDLabel later
			// skips that byte.
			publicKeyAttributes.modulus=sdbFileIo.read(blockLen);
		}
		else if(blockType==0x121){
			publicKeyAttributes.bits=blockLen;
		}
		else if(blockType==0x122){
			publicKeyAttributes.pubexp=sdbFileIo.read(blockLen);
		}
	}
	
	@Override
	protected byte[] getRawBytes() throws IOException{
		ByteArrayOutputStream resultBuffer=new ByteArrayOutputStream();
		// Common and key-common records are requested with 3, the same tag each public-key record
		// below writes after its type code.
		resultBuffer.write(super.getCommonRawBytes(3));
		resultBuffer.write(super.getKeyCommonRawBytes(3));
		//subject
		if (publicKeyAttributes.subject!=null){
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x101));
			resultBuffer.write(3);
			resultBuffer.write(blockHandle);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(publicKeyAttributes.subject.length));
			resultBuffer.write(publicKeyAttributes.subject);
		}
		//encrypt
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x104));
		resultBuffer.write(3);
		resultBuffer.write(blockHandle);
		// Flag records write a 0x00 byte and then one value byte, 0x01 for true or 0x00 for false,
		// instead of a length followed by data.
		resultBuffer.write(0x00);
		resultBuffer.write(publicKeyAttributes.encrypt?0x01:0x00);
		//verify
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x10a));
		resultBuffer.write(3);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0x00);
		resultBuffer.write(publicKeyAttributes.verify?0x01:0x00);
		//verifyRecover
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x10b));
		resultBuffer.write(3);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0x00);
		resultBuffer.write(publicKeyAttributes.verifyRecover?0x01:0x00);
		//wrap
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x106));
		resultBuffer.write(3);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0x00);
		resultBuffer.write(publicKeyAttributes.wrap?0x01:0x00);
		//modulus
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x120));
		resultBuffer.write(3);
		resultBuffer.write(blockHandle);
		// A null modulus fails here, so load or the caller must have filled it in before
		// serialising.
		resultBuffer.write(CryptoEngine.unsignedIntToByte(publicKeyAttributes.modulus.length));
		resultBuffer.write(publicKeyAttributes.modulus);
		//bits
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x121));
		resultBuffer.write(3);
		resultBuffer.write(blockHandle);
		// Bits is written through unsignedLongToByte with no length before it, unlike the
		// byte-array records.
		resultBuffer.write(CryptoEngine.unsignedLongToByte(publicKeyAttributes.bits));
		//pubexp
		if (publicKeyAttributes.pubexp!=null){
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x122));
			resultBuffer.write(3);
			resultBuffer.write(blockHandle);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(publicKeyAttributes.pubexp.length));
			resultBuffer.write(publicKeyAttributes.pubexp);
		}
		return resultBuffer.toByteArray();
	}
			
	/**
	 * The template fixes class 2 and key type 0, sets token, private and modifiable to true, and
	 * sets local and derive to false. All four usage flags (encrypt, verify, verifyRecover, wrap)
	 * are true. Only the label, modulus, bits and pubexp come from the current fields, and the id
	 * is derived from the modulus.
	 */
	@Override
	protected void generate() throws IOException,	GeneralSecurityException {
		//Pubblica
		templateObjectList=new LinkedList<TemplateObject>();
		TemplateObject templateObject=new TemplateObject();
		//ClassAttribute		
		templateObject.setType(0x00);
		templateObject.setLongValue(2L);
		templateObjectList.add(templateObject);
		templateObject=new TemplateObject();	
		//Token
		templateObject.setType(0x01);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		//Id
		templateObject=new TemplateObject();
		templateObject.setType(0x102);
		// The id here is the MD5 of the whole modulus, while getIDLabel drops the first modulus
		// byte before hashing. For a modulus with any first byte, the two digests therefore come
		// from different inputs.
		templateObject.setByteValue(CryptoEngine.getMD5(publicKeyAttributes.modulus));
		templateObjectList.add(templateObject);
		templateObject=new TemplateObject();
		//Label
		templateObject.setType(0x03);
		templateObject.setStringValue(commonAttributes.label);
		templateObjectList.add(templateObject);
		templateObject=new TemplateObject();
		//Modifiable
		templateObject.setType(0x170);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		//Private object
		templateObject=new TemplateObject();
		templateObject.setType(0x02);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		//Local
		templateObject=new TemplateObject();
		templateObject.setType(0x163);
		templateObject.setBoolValue(false);
		templateObjectList.add(templateObject);
		//Key type
		templateObject=new TemplateObject();		
		templateObject.setType(0x100);
		templateObject.setIntValue(0);
		templateObjectList.add(templateObject);
		//Derive
		templateObject=new TemplateObject();
		templateObject.setType(0x10c);
		templateObject.setBoolValue(false);
		templateObjectList.add(templateObject);
		//Encrypt
		templateObject=new TemplateObject();
		templateObject.setType(0x104);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		//Verify
		templateObject=new TemplateObject();		
		templateObject.setType(0x10a);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		//VerifyRecover
		templateObject=new TemplateObject();
		templateObject.setType(0x10b);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		//Wrap
		templateObject=new TemplateObject();
		templateObject.setType(0x106);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		//modulus
		templateObject=new TemplateObject();
		templateObject.setType(0x120);
		templateObject.setByteValue(publicKeyAttributes.modulus);
		templateObjectList.add(templateObject);
		//bits
		templateObject=new TemplateObject();
		templateObject.setType(0x121);
		// Bits is passed as a long value, so the number read from blockLen goes into the template
		// unchanged.
		templateObject.setLongValue(publicKeyAttributes.bits);
		templateObjectList.add(templateObject);
		//pubexp
		templateObject=new TemplateObject();
		templateObject.setType(0x122);
		templateObject.setByteValue(publicKeyAttributes.pubexp);
		templateObjectList.add(templateObject);
		// The whole template list is passed together with this block, and the O_RSA_PK constant
		// selects the public-key object type.
		CryptoEngine.generateBlock(IDSConstants.O_RSA_PK, this, templateObjectList);
	}
	
	/* (non-Javadoc)
	 * @see com.evvador.dstk.ids.cryptoki.IDSBlock#getBlockTypeString()
	 */
	@Override
	protected String getBlockTypeString() {
		return "PUB-"; 
	}
	
	/* (non-Javadoc)
	 * @see com.evvador.dstk.ids.cryptoki.IDSBlock#getIDLabel()
	 */
	@Override
	protected String getIDLabel() {
		String ret = null;
		try {
			MessageDigest md5=MessageDigest.getInstance("MD5");
			//Solo modulus senza primo byte
			byte[] keyModBytes=new byte[publicKeyAttributes.modulus.length-1];
			System.arraycopy(publicKeyAttributes.modulus,1,keyModBytes,0,publicKeyAttributes.modulus.length-1);
			md5.update(keyModBytes);
			byte[] keyId=md5.digest();
			ret=this.getBase16(keyId);
		} catch (NoSuchAlgorithmException e) {
		}
		// Returns null when MD5 is unavailable, because the exception is caught and ret stays
		// null.
		return ret;
	}
}
