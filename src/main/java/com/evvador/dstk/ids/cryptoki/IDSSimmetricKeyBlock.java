/*
 * Models a secret-key object stored on the token, moving its attributes between three forms: the
 * stored attribute records, a template list, and a flat byte image. load() is called once per
 * attribute record and copies that record into the inherited attribute holders. generate() builds
 * a fixed template from the label and key length and hands it, with this block and keyClass, to
 * CryptoEngine.generateBlock. getRawBytes() writes the holders back as records after the inherited
 * common and key-common parts. The value field is passed through CryptoEngine.enc with false on
 * load and with true on write, so the in-memory value is the form the false call produces.
 */
package com.evvador.dstk.ids.cryptoki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

class IDSSimmetricKeyBlock extends IDSBlock
{				
	/**
	 * Starts at 0. It is passed to the inherited common-bytes helpers and to generateBlock, and it
	 * is written as the class byte of every secret-key record, so it must hold the same class in
	 * all of them.
	 */
	protected int keyClass=0;
	
	//------------------------------------
	public IDSSimmetricKeyBlock(IDSTokenIO sdbFileIo) 
	{
		super(sdbFileIo);
	}
	
	//------------------------------------
	protected void load() throws IOException, GeneralSecurityException
	{
		// Relies on blockType and blockLen holding the current record's header. For flags and
		// numeric attributes the value travels in blockLen itself and no bytes are read: a type-1
		// record with blockLen 5 sets token to true. Only label, id, start, end and value consume
		// blockLen bytes from sdbFileIo, and a type not listed here reads nothing.
		if (blockType==0) 
		commonAttributes.attributeClass=blockLen;
		else if (blockType==1) 
		commonAttributes.token=blockLen!=0;
		else if (blockType==2) 
		commonAttributes.privato=blockLen!=0;
		else if (blockType==3) 
		commonAttributes.label=new String(sdbFileIo.read(blockLen));
		else if (blockType==0x170) 
		commonAttributes.modifiable=blockLen!=0;
		else if (blockType==0x100) 
		keyAttributes.keyType=blockLen;
		else if (blockType==0x102) 
		keyAttributes.id=sdbFileIo.read(blockLen);
		else if (blockType==0x110) 
		keyAttributes.start=sdbFileIo.read(blockLen);
		else if (blockType==0x111) 
		keyAttributes.end=sdbFileIo.read(blockLen);
		else if (blockType==0x10c) 
		keyAttributes.derive=blockLen!=0;
		else if (blockType==0x163) 
		keyAttributes.local=blockLen!=0;
		else if (blockType==0x103) 
		secretKeyAttributes.sensitive=blockLen!=0;
		else if (blockType==0x104) 
		secretKeyAttributes.encrypt=blockLen!=0;
		else if (blockType==0x105) 
		secretKeyAttributes.decrypt=blockLen!=0;
		else if (blockType==0x108) 
		secretKeyAttributes.sign=blockLen!=0;
		else if (blockType==0x109) 
		secretKeyAttributes.signRecover=blockLen!=0;
		else if (blockType==0x10a) 
		secretKeyAttributes.verify=blockLen!=0;
		else if (blockType==0x106) 
		secretKeyAttributes.wrap=blockLen!=0;
		else if (blockType==0x107) 
		secretKeyAttributes.unwrap=blockLen!=0;
		else if (blockType==0x162) 
		secretKeyAttributes.extractable=blockLen!=0;
		else if (blockType==0x165) 
		secretKeyAttributes.alwaysSensitive=blockLen!=0;
		else if (blockType==0x164) 
		secretKeyAttributes.neverExtractable=blockLen!=0;
		else if (blockType==0x11) 
		{
			value=sdbFileIo.read(blockLen);
			// The stored key bytes are run through enc with false before being kept. getRawBytes
			// applies enc with true on the way out, so the two calls must stay paired for a
			// load/write round trip to reproduce the stored bytes.
			value = CryptoEngine.enc(value, false);
		}
	}
	
	//------------------------------------
	protected void generate() throws IOException, GeneralSecurityException
	{
		//add common attributes
		templateObjectList=new LinkedList<TemplateObject>();
		// The template carries fixed usage flags: every flag is true except sensitive, which is
		// false. The secretKeyAttributes flags read by load are not consulted, and only the label
		// and keyLen come from this block's state.
		TemplateObject templateObject= new TemplateObject();
		templateObject.setType(0x1);//CKA_TOKEN
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x0);//CKA_CLASS
		templateObject.setLongValue(4L);//CKO_SECRET_KEY
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x3);//CKA_LABEL
		templateObject.setStringValue(commonAttributes.label);
		templateObjectList.add(templateObject);
		
		//add key attributes
		templateObject= new TemplateObject();
		templateObject.setType(0x104);//CKA_ENCRYPT
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x105);//CKA_DECRYPT
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x108);//CKA_SIGN
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x10a);//CKA_VERIFY
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x106);//CKA_WRAP
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x107);//CKA_UNWRAP
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x162);//CKA_EXTRACTABLE
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		//add secret key Attrbutes
		templateObject= new TemplateObject();
		templateObject.setType(0x103);//CKA_SENSITIVE
		templateObject.setBoolValue(false);
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x161);//CKA_VALUE_LEN
		// load above has no branch that fills keyLen, so this is whatever keyLen holds when
		// generate runs.
		templateObject.setLongValue(secretKeyAttributes.keyLen);
		templateObjectList.add(templateObject);
		
		// generateBlock receives this block as well as the template, so it can act on the block's
		// fields, and it uses keyClass as the object class.
		CryptoEngine.generateBlock(keyClass, this, templateObjectList);
	}
	
	//------------------------------------
	protected byte[] getRawBytes() throws IOException, GeneralSecurityException
	{
		// Records follow the common and key-common parts in a fixed order. Sensitive, encrypt,
		// decrypt, sign, verify, wrap, unwrap, extractable, alwaysSensitive and neverExtractable
		// come next, then value if present. signRecover and derive are loaded but not written
		// here.
		ByteArrayOutputStream resultBuffer =new ByteArrayOutputStream();
		resultBuffer.write(super.getCommonRawBytes(keyClass));
		//key common attributes
		resultBuffer.write(super.getKeyCommonRawBytes(keyClass));
		//secret Key Attibutes
		//CKA_SENSITIVE
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x103));
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so keyClass and blockHandle
		// each take one byte; a handle of 300 is written as 44.
		resultBuffer.write(keyClass);
		resultBuffer.write(blockHandle);
		// Each flag record ends with a zero byte and then the flag as 1 or 0, rather than with a
		// length field.
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.sensitive ? 1 : 0);
		//CKA_ENCRYPT
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x104));
		resultBuffer.write(keyClass);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.encrypt ? 1 : 0);
		//CKA_DECRYPT
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x105));
		resultBuffer.write(keyClass);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.decrypt ? 1 : 0);
		//CKA_SIGN
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x108));
		resultBuffer.write(keyClass);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.sign ? 1 : 0);
		//CKA_VERIFY
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x10a));
		resultBuffer.write(keyClass);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.verify ? 1  : 0);
		//CKA_WRAP
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x106));
		resultBuffer.write(keyClass);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.wrap ? 1 : 0);
		//CKA_UNWRAP
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x107));
		resultBuffer.write(keyClass);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.unwrap ? 1 : 0);
		//CKA_EXTRACTABLE
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x162));
		resultBuffer.write(keyClass);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.extractable ? 1 : 0);
		//CKA_ALWAYS_SENSITIVE
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x165));
		resultBuffer.write(keyClass);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.alwaysSensitive ? 1 : 0);
		//CKA_NEVER_EXTRACTABLE
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x164));
		resultBuffer.write(keyClass);
		resultBuffer.write(blockHandle);
		resultBuffer.write(0);
		resultBuffer.write(secretKeyAttributes.neverExtractable ? 1 : 0);
		//CKA_VALUE
		if(value!=null){
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x11));
			resultBuffer.write(keyClass);
			resultBuffer.write(blockHandle);
			byte encipheredKey[]=CryptoEngine.enc(value, true);
			// The length written is that of the enciphered bytes, which may differ from
			// value.length. It is encoded with unsignedLongToByte, unlike the int-encoded lengths
			// used for certificate records.
			resultBuffer.write(CryptoEngine.unsignedLongToByte(encipheredKey.length));
			resultBuffer.write(encipheredKey);
		}
		return resultBuffer.toByteArray();
	}
	
	//------------------------------------
	protected String getBlockTypeString()
	{
		return "SEC-";
	}
	
	//------------------------------------
	protected String getIDLabel()
	{
		String ret=null;
		try
		{
			// MD5 is one of the digests every Java platform must provide, so the empty catch is
			// not expected to run. If it did, the method would return null.
			MessageDigest md5=MessageDigest.getInstance("MD5");
			if(value!=null)
			{
				byte keyModBytes[]=new byte[value.length];
				// The whole key value is hashed, and the 16-byte digest becomes the label through
				// getBase16. The result is null when no value is loaded.
				System.arraycopy(value, 0, keyModBytes, 0, value.length);
				md5.update(keyModBytes);
				byte keyId[]=md5.digest();
				ret=getBase16(keyId);
			}
		}catch(NoSuchAlgorithmException e)
		{}
		return ret;
	}
}
