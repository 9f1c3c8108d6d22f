/*
 * Reads, rebuilds and serialises one key object block whose fields are RSA-style numbers: modulus,
 * exponents, primes and coefficient. load fills commonAttributes, keyAttributes,
 * secretKeyAttributes and privateKeyAttributes one type/length record per call. getRawBytes writes
 * them back out as a flat run of records. generate turns the label, modulus and public exponent
 * into a template list that it passes to CryptoEngine.generateBlock. The six secret numbers pass
 * through CryptoEngine.enc with false when read and with true when written, so between those calls
 * the fields hold what enc(false) returned.
 */
package com.evvador.dstk.ids.cryptoki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

/**
 * Works entirely on inherited state: blockType, blockLen, blockHandle, sdbFileIo and the four
 * attribute holders are read or filled by load, generate and getRawBytes alike.
 */
class IDSRSASKBlock extends IDSBlock
{
	public IDSRSASKBlock(IDSTokenIO sdbFileIo)
	{
		super(sdbFileIo);
	}
	
	/**
	 * Handles one record per call, chosen by blockType. blockLen is used two ways: as the value
	 * itself for the class, key type, bits and every flag, or as the count of bytes to read from
	 * sdbFileIo for the label, id, dates, subject and key numbers. A type that no branch matches
	 * reads nothing and changes no field.
	 */
	@Override
	protected void load() throws IOException,GeneralSecurityException
	{
		if(blockType == 0x00)
		{
			// For the class, blockLen is the stored number rather than a length, so nothing is
			// read from the stream.
			commonAttributes.attributeClass = blockLen;
		}
		else if(blockType == 0x01)
		{
			// Every flag follows one rule: a blockLen of zero gives false, and any other value,
			// e.g. 1 or 4, gives true.
			commonAttributes.token = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x02)
		{
			commonAttributes.privato = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x03)
		{
			// new String decodes with the platform default charset, so a label written under a
			// different charset may read back differently.
			commonAttributes.label = new String(sdbFileIo.read(blockLen));
		}
		else if(blockType == 0x170)
		{
			commonAttributes.modifiable = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x100)
		{
			keyAttributes.keyType = blockLen;
		}
		else if(blockType == 0x102)
		{
			keyAttributes.id = sdbFileIo.read(blockLen);
		}
		else if(blockType == 0x110)
		{
			keyAttributes.start = sdbFileIo.read(blockLen);
		}
		else if(blockType == 0x111)
		{
			keyAttributes.end = sdbFileIo.read(blockLen);
		}
		else if(blockType == 0x10C)
		{
			keyAttributes.derive = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x163)
		{
			keyAttributes.local = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x101)
		{
			secretKeyAttributes.subject = sdbFileIo.read(blockLen);
		}
		else if(blockType == 0x103)
		{
			secretKeyAttributes.sensitive = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x105)
		{
			secretKeyAttributes.decrypt = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x104)
		{
			secretKeyAttributes.encrypt = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x108)
		{
			secretKeyAttributes.sign = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x109)
		{
			secretKeyAttributes.signRecover = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x107)
		{
			secretKeyAttributes.unwrap = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x106)
		{
			secretKeyAttributes.wrap = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x10A)
		{
			secretKeyAttributes.verify = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x162)
		{
			secretKeyAttributes.extractable = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x165)
		{
			secretKeyAttributes.alwaysSensitive = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x164)
		{
			secretKeyAttributes.neverExtractable = (blockLen == 0 ? false : true);
		}
		else if(blockType == 0x120)
		{
			// The modulus and public exponent are kept exactly as read; only types 0x123 to 0x128
			// go through CryptoEngine.enc.
			privateKeyAttributes.modulus = sdbFileIo.read(blockLen);
		}
		else if(blockType == 0x121)
		{
			privateKeyAttributes.bits = blockLen;
		}
		else if(blockType == 0x122)
		{
			privateKeyAttributes.pubexp = sdbFileIo.read(blockLen);
		}
		else if(blockType == 0x123)
		{
			// The bytes are passed through CryptoEngine.enc with false straight after reading.
			// getRawBytes passes the held value through enc with true before writing, so the two
			// calls bracket what these fields hold.
			privateKeyAttributes.secexp = CryptoEngine.enc(sdbFileIo.read(blockLen),false);
		}
		else if(blockType == 0x124)
		{
			privateKeyAttributes.prime1 = CryptoEngine.enc(sdbFileIo.read(blockLen),false);
		}
		else if(blockType == 0x125)
		{
			privateKeyAttributes.prime2 = CryptoEngine.enc(sdbFileIo.read(blockLen),false);
		}
		else if(blockType == 0x126)
		{
			privateKeyAttributes.exponent1 = CryptoEngine.enc(sdbFileIo.read(blockLen),false);
		}
		else if(blockType == 0x127)
		{
			privateKeyAttributes.exponent2 = CryptoEngine.enc(sdbFileIo.read(blockLen),false);
		}
		else if(blockType == 0x128)
		{
			privateKeyAttributes.coefficient = CryptoEngine.enc(sdbFileIo.read(blockLen),false);
		}
	}

	/**
	 * Builds a fresh template list, replacing any earlier one, and hands it to
	 * CryptoEngine.generateBlock with IDSConstants.O_RSA_SK and this block. Going by load's
	 * mapping of the same type codes, most entries are fixed. Token, private, modifiable, decrypt,
	 * sign, signRecover, verify, unwrap and extractable are true. Local, derive and sensitive are
	 * false. The key type is 0 and the class is 3. Only the id, label, modulus and public exponent
	 * come from the current attributes, so those must be filled before the call.
	 */
	@Override
	protected void generate() throws IOException,GeneralSecurityException
	{
		templateObjectList = new LinkedList<TemplateObject>();

		TemplateObject templateObject = new TemplateObject();
		templateObject.setType(0x00);
		templateObject.setLongValue(3L);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x01);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x102);
		// The id is not the stored keyAttributes.id; it is the result of CryptoEngine.getMD5 over
		// the whole modulus.
		templateObject.setByteValue(CryptoEngine.getMD5(privateKeyAttributes.modulus));
		templateObjectList.add(templateObject);
		
		
		templateObject = new TemplateObject();
		templateObject.setType(0x03);
		templateObject.setStringValue(commonAttributes.label);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x170);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x02);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x163);
		templateObject.setBoolValue(false);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x100);
		templateObject.setIntValue(0);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x10C);
		templateObject.setBoolValue(false);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x105);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x108);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x109);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x10A);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x107);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x162);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x103);
		templateObject.setBoolValue(false);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x120);
		templateObject.setByteValue(privateKeyAttributes.modulus);
		templateObjectList.add(templateObject);
		
		templateObject = new TemplateObject();
		templateObject.setType(0x122);
		templateObject.setByteValue(privateKeyAttributes.pubexp);
		templateObjectList.add(templateObject);
				
		CryptoEngine.generateBlock(IDSConstants.O_RSA_SK, this, templateObjectList);
	}

	/**
	 * Serialises the block as consecutive records. Each record opens with its type through
	 * CryptoEngine.unsignedIntToByte, then a single byte 4, then blockHandle. The order is fixed:
	 * common and key-common records from the superclass, the optional subject, eight flag records,
	 * the modulus and public exponent, then the six secret numbers. A null byte field is skipped
	 * entirely rather than written as an empty record.
	 */
	@Override
	protected byte[] getRawBytes() throws IOException,GeneralSecurityException
	{
		byte[] encbuff = null;
		ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream();
        	// The argument 4 passed to both superclass helpers matches the single byte 4 that this
        	// method writes after each type code.
        	resultBuffer.write(super.getCommonRawBytes(4));
        	resultBuffer.write(super.getKeyCommonRawBytes(4));
        	if(secretKeyAttributes.subject != null)
        	{
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x101));
			// ByteArrayOutputStream.write(int) keeps only the low eight bits, so this writes
			// exactly one byte.
			resultBuffer.write(4);
			resultBuffer.write(blockHandle);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(secretKeyAttributes.subject.length));
			resultBuffer.write(secretKeyAttributes.subject);
        	}
        	// Flag records carry no length from unsignedIntToByte. After the handle they end in
        	// two single bytes: 0, then 1 for true or 0 for false. Byte-array records instead
        	// write their length through unsignedIntToByte, followed by the bytes.
        	resultBuffer.write(CryptoEngine.unsignedIntToByte(0x103));
		resultBuffer.write(4);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		// Only these eight flags are written here; encrypt, wrap and verify, which load can fill,
		// get no record from this method.
		resultBuffer.write(secretKeyAttributes.sensitive ? 1 : 0);
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x105));
		resultBuffer.write(4);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.decrypt ? 1 : 0);
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x108));
		resultBuffer.write(4);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.sign ? 1 : 0);
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x109));
		resultBuffer.write(4);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.signRecover ? 1 : 0);
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x107));
		resultBuffer.write(4);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.unwrap ? 1 : 0);
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x162));
		resultBuffer.write(4);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.extractable ? 1 : 0);
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x165));
		resultBuffer.write(4);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.alwaysSensitive ? 1 : 0);
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x164));
		resultBuffer.write(4);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.neverExtractable ? 1 : 0);
		// Unlike the six fields below, the modulus and public exponent are written without going
		// through enc, mirroring load, which stores them unchanged.
		if(privateKeyAttributes.modulus != null)
		{
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x120));
			resultBuffer.write(4);
			resultBuffer.write(blockHandle);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(privateKeyAttributes.modulus.length));
			resultBuffer.write(privateKeyAttributes.modulus);
		}
		if(privateKeyAttributes.pubexp != null)
		{
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x122));
			resultBuffer.write(4);
			resultBuffer.write(blockHandle);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(privateKeyAttributes.pubexp.length));
			resultBuffer.write(privateKeyAttributes.pubexp);
		}
		if(privateKeyAttributes.secexp != null)
		{
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x123));
			resultBuffer.write(4);
			resultBuffer.write(blockHandle);
			// The length written is that of encbuff, the output of enc with true, not of the held
			// field. Any change in size made by enc is therefore reflected in the record.
			encbuff = CryptoEngine.enc(privateKeyAttributes.secexp,true); 
			resultBuffer.write(CryptoEngine.unsignedIntToByte(encbuff.length));
			resultBuffer.write(encbuff);
		}
		if(privateKeyAttributes.prime1 != null)
		{
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x124));
			resultBuffer.write(4);
			resultBuffer.write(blockHandle);
			encbuff = CryptoEngine.enc(privateKeyAttributes.prime1,true);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(encbuff.length));
			resultBuffer.write(encbuff);
		}
		if(privateKeyAttributes.prime2 != null)
		{
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x125));
			resultBuffer.write(4);
			resultBuffer.write(blockHandle);
			encbuff = CryptoEngine.enc(privateKeyAttributes.prime2,true);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(encbuff.length));
			resultBuffer.write(encbuff);
		}
		if(privateKeyAttributes.exponent1 != null)
		{
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x126));
			resultBuffer.write(4);
			resultBuffer.write(blockHandle);
			encbuff = CryptoEngine.enc(privateKeyAttributes.exponent1,true);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(encbuff.length));
			resultBuffer.write(encbuff);
		}
		if(privateKeyAttributes.exponent2 != null)
		{
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x127));
			resultBuffer.write(4);
			resultBuffer.write(blockHandle);
			encbuff = CryptoEngine.enc(privateKeyAttributes.exponent2,true);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(encbuff.length));
			resultBuffer.write(encbuff);
		}
		if(privateKeyAttributes.coefficient != null)
		{
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x128));
			resultBuffer.write(4);
			resultBuffer.write(blockHandle);
			encbuff = CryptoEngine.enc(privateKeyAttributes.coefficient,true);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(encbuff.length));
			resultBuffer.write(encbuff);
		}
		return(resultBuffer.toByteArray());
	}

	/**
	 * Fixed prefix identifying this block kind; it does not depend on any attribute.
	 */
	@Override
	protected String getBlockTypeString()
	{
		return("PRI-");
	}

	/**
	 * Returns a hex string from getBase16 over an MD5 digest of the modulus with its first byte
	 * dropped. For example, a 257-byte modulus is hashed over its last 256 bytes. It returns null
	 * when the modulus is null, or when MD5 is unavailable, since that exception is caught and
	 * ignored. Unlike generate, which passes the whole modulus to CryptoEngine.getMD5, this skips
	 * byte 0. The modulus needs at least one byte, because a length of zero makes the array size
	 * negative.
	 */
	@Override
	protected String getIDLabel()
	{
		String ret = null;
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			if(privateKeyAttributes.modulus != null)
			{
				// The copy starts at source index 1, so keyModBytes holds every modulus byte
				// except the first.
				byte[] keyModBytes = new byte[privateKeyAttributes.modulus.length - 1];
				System.arraycopy(privateKeyAttributes.modulus,1,keyModBytes,0,privateKeyAttributes.modulus.length - 1);
				md5.update(keyModBytes);
				byte[] keyId = md5.digest();
				ret = getBase16(keyId);
			}
		}
		catch(NoSuchAlgorithmException e)
		{
		}
		
		return(ret);
	}

}
