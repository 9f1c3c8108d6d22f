/*
 * Models an X.509 certificate object stored on the token, moving its attributes between stored
 * records, a template list and a flat byte image. load() is called once per attribute record and
 * fills the common and certificate attribute holders. generate() builds a template from the label
 * and certificate fields and hands it to CryptoEngine.generateBlock as an X.509 certificate
 * object. getRawBytes() writes the attributes back, with class byte 2 in every record. The ID
 * label is an MD5 hex digest of a modulus taken from the inherited private- or public-key
 * attributes.
 */
package com.evvador.dstk.ids.cryptoki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

//************************************
class IDSX509CertBlock extends IDSBlock
{
	public IDSX509CertBlock(IDSTokenIO sdbFileIo) 
	{
		super(sdbFileIo);
	}
	
	//------------------------------------
	protected void load() throws IOException
	{
		// As with the key block, flags and the certificate type are carried in blockLen itself,
		// and only the data attributes read blockLen bytes. The start and end records fill
		// keyAttributes, not certificateAttributes.
		if (blockType==0) 
			commonAttributes.attributeClass = blockLen;
		else if (blockType==1)
			commonAttributes.token = (blockLen!=0);
		else if (blockType==2) 
			commonAttributes.privato = (blockLen!=0);
		else if (blockType==3) 
			commonAttributes.label = new String(sdbFileIo.read(blockLen));
		else if (blockType==0x170) 
			commonAttributes.modifiable = (blockLen!=0);	
		else if (blockType==0x80) 
			certificateAttributes.certificateType = blockLen;
		else if (blockType==0x101) 
			certificateAttributes.subject = sdbFileIo.read(blockLen);
		else if (blockType==0x102) 
			certificateAttributes.id = sdbFileIo.read(blockLen);
		else if (blockType==0x81) 
			certificateAttributes.issuer = sdbFileIo.read(blockLen);
		else if (blockType==0x82) 
			certificateAttributes.serial = sdbFileIo.read(blockLen);
		else if (blockType==0x11) 
			value = sdbFileIo.read(blockLen);
		else if (blockType==0x110) 
			keyAttributes.start =sdbFileIo.read(blockLen);
		else if (blockType==0x111) 
			keyAttributes.end = sdbFileIo.read(blockLen);
	}					
	
	//------------------------------------
	protected void generate() throws IOException, GeneralSecurityException
	{
		//add common attributes
		templateObjectList=new LinkedList<TemplateObject>();
		// token, private and modifiable are always set to true here, regardless of the values load
		// read. label and the certificate fields come from the loaded state.
		TemplateObject templateObject= new TemplateObject();
		templateObject.setType(0x0);//CKA_CLASS
		templateObject.setLongValue(1L);//CKO_CERTIFICATE
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x1);//CKA_TOKEN
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x2);//CKA_PRIVATE
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x3);//CKA_LABEL
		templateObject.setStringValue(commonAttributes.label);
		templateObjectList.add(templateObject);
		
		templateObject= new TemplateObject();
		templateObject.setType(0x170);//CKA_MODIFIABLE
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		
		//add attributes of this class type
		//CKA_CERTIFICATE_TYPE
		templateObject= new TemplateObject();
		templateObject.setType(0x80);
		templateObject.setLongValue(certificateAttributes.certificateType);
		templateObjectList.add(templateObject);
		//CKA_SUBJECT
		templateObject= new TemplateObject();
		templateObject.setType(0x101);
		templateObject.setByteValue(certificateAttributes.subject);
		templateObjectList.add(templateObject);
		//CKA_ID
		templateObject= new TemplateObject();
		templateObject.setType(0x102);
		templateObject.setByteValue(certificateAttributes.id);
		templateObjectList.add(templateObject);
		//CKA_ISSUER
		templateObject= new TemplateObject();
		templateObject.setType(0x81);
		templateObject.setByteValue(certificateAttributes.issuer);
		templateObjectList.add(templateObject);
		//CKA_SERIAL_NUMBER
		templateObject= new TemplateObject();
		templateObject.setType(0x82);
		templateObject.setByteValue(certificateAttributes.serial);
		templateObjectList.add(templateObject);
		
		CryptoEngine.generateBlock(IDSConstants.O_X509_CERT, this, templateObjectList);
	}

	//------------------------------------
	protected byte[] getRawBytes() throws IOException
	{
		ByteArrayOutputStream resultBuffer =new ByteArrayOutputStream();
		// The class byte here is the constant 2, not a field, and it is repeated in each
		// certificate record.
		resultBuffer.write(super.getCommonRawBytes(2));
		//CKA_CERTIFICATE_TYPE
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x80));
		resultBuffer.write(2);
		resultBuffer.write(blockHandle);
		// The certificate type record is always written, with its value encoded by
		// unsignedLongToByte. It has no separate length field.
		resultBuffer.write(CryptoEngine.unsignedLongToByte(certificateAttributes.certificateType));
		//CKA_SUBJECT
		if(certificateAttributes.subject!=null){
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x101));
			resultBuffer.write(2);
			resultBuffer.write(blockHandle);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(certificateAttributes.subject.length));
			resultBuffer.write(certificateAttributes.subject);
		}
		//CKA_ID
		if(certificateAttributes.id!=null){
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x102));
			resultBuffer.write(2);
			resultBuffer.write(blockHandle);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(certificateAttributes.id.length));
			resultBuffer.write(certificateAttributes.id);
		}
		//CKA_ISSUER
		if(certificateAttributes.issuer!=null){
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x81));
			resultBuffer.write(2);
			resultBuffer.write(blockHandle);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(certificateAttributes.issuer.length));
			resultBuffer.write(certificateAttributes.issuer);
		}
		//CKA_SERIAL_NUMBER
		if(certificateAttributes.serial!=null){
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x82));
			resultBuffer.write(2);
			resultBuffer.write(blockHandle);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(certificateAttributes.serial.length));
			resultBuffer.write(certificateAttributes.serial);
		}
		//CKA_VALUE
		if(value!=null){
			resultBuffer.write(CryptoEngine.unsignedIntToByte(0x11));
			resultBuffer.write(2);
			resultBuffer.write(blockHandle);
			resultBuffer.write(CryptoEngine.unsignedIntToByte(value.length));	
			resultBuffer.write(value);
		}
		return resultBuffer.toByteArray();
	}
	
	//------------------------------------
	protected String getBlockTypeString()
	{
		return "CERT-";
	}
    
	//------------------------------------
	protected String getIDLabel()
	{
		String ret=null;
		try
		{
			// The label is the hex MD5 digest of the modulus without its first byte, so a 257-byte
			// modulus hashes 256 bytes. The result is null when neither key part has a modulus,
			// and the modulus must hold at least one byte.
			MessageDigest md5=MessageDigest.getInstance("MD5");
			byte modulus[]=getModulus();
			if(modulus!=null)
			{
				byte keyModBytes[]=new byte[modulus.length-1];
				System.arraycopy(modulus, 1, keyModBytes, 0, modulus.length-1);
				md5.update(keyModBytes);
				byte keyId[]=md5.digest();
				ret=getBase16(keyId);
			}
		}catch(NoSuchAlgorithmException e)
		{}
		return ret;
	}
	
	//------------------------------------
	private byte[] getModulus()
	{
		// The private-key modulus is preferred, and the public-key modulus is used only when the
		// private one is null. Neither field is filled by this class's load.
		byte ret[]=null;
		//try get it from private key part
		ret = privateKeyAttributes.modulus;
		//otherwise get it from public key part
		if(ret==null)
			ret = publicKeyAttributes.modulus;
		return ret;
	}
}//end class
