/*
 * Reads, serialises and generates a data-class token object backed by an IDSTokenIO stream. load()
 * acts on the current blockType and blockLen and stores each value into the common or data
 * attribute group. For class and the flags, blockLen is the value itself; for label, application
 * and value it is the number of bytes to read. getRawBytes() turns those fields back into records,
 * and generate() lists them as TemplateObjects and passes them to CryptoEngine. getIDLabel() names
 * the object by a hex MD5 of its application bytes.
 */
package com.evvador.dstk.ids.cryptoki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

/**
* <p><b>Title:</b> IDSDataBlock</p>
* <p><b>Description:</b> Implementazione della logica di lettura e generazione
* di un oggetto (nel mondo SafesignS/pkcs11) di classe dati.</p>
*/
class IDSDataBlock extends IDSBlock{

	public IDSDataBlock(IDSTokenIO sdbFileIo){
		super(sdbFileIo);
		// IDSBlock leaves this group to the blocks that use it.
		dataAttributes = new IDSDataAttributes();
	}

	/**
	 * Handles one record per call, so its caller must set blockType and blockLen first. Any
	 * nonzero blockLen makes a flag true. For example, a 0x03 record with blockLen 5 reads five
	 * bytes as the label. Types not listed are ignored, and their payload is not read here.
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
			// new String(byte[]) decodes with the platform default charset, so the label text
			// depends on that setting.
			commonAttributes.label=new String(sdbFileIo.read(blockLen));
		}
		else if(blockType==0x170){
			commonAttributes.modifiable=(blockLen!=0);
		}
		else if(blockType==0x10){
			dataAttributes.application=sdbFileIo.read(blockLen);
		}
		else if(blockType==0x11){
			value=sdbFileIo.read(blockLen);
		}
	}
	
	/**
	 * Each record is the type code, a 0x01 byte matching the argument given to getCommonRawBytes,
	 * the block handle, the length and the data. Both application and value have their lengths
	 * read with no null check, so both must be set before this runs.
	 */
	@Override
	protected byte[] getRawBytes() throws IOException{
		ByteArrayOutputStream resultBuffer=new ByteArrayOutputStream();
		// The common records come first, and the application and value records are appended after
		// them in that order.
		byte[] commonBytes=super.getCommonRawBytes(1);
		resultBuffer.write(commonBytes);
		//application
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x10));
		resultBuffer.write(0x01);
		resultBuffer.write(blockHandle);
		resultBuffer.write(CryptoEngine.unsignedIntToByte(dataAttributes.application.length));
		resultBuffer.write(dataAttributes.application);
		//value
		resultBuffer.write(CryptoEngine.unsignedIntToByte(0x11));
		resultBuffer.write(0x01);
		resultBuffer.write(blockHandle);
		resultBuffer.write(CryptoEngine.unsignedIntToByte(value.length));
		resultBuffer.write(value);
		return resultBuffer.toByteArray();
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.ids.cryptoki.IDSBlock#getBlockTypeString()
	 */
	@Override
	protected String getBlockTypeString() {
		return "DATA-";
	}
	
	/**
	 * The template fixes class 1 and sets token, private and modifiable to true. Only the label
	 * and application come from the current fields. The value attribute is not part of this
	 * template.
	 */
	@Override
	protected void generate() throws IOException,	GeneralSecurityException {
		templateObjectList=new LinkedList<TemplateObject>();
		TemplateObject templateObject=new TemplateObject();
		//ClassAttribute		
		templateObject.setType(0x00);
		templateObject.setLongValue(1L);
		templateObjectList.add(templateObject);
		templateObject=new TemplateObject();
		//Token
		templateObject.setType(0x01);
		templateObject.setBoolValue(true);
		templateObjectList.add(templateObject);
		templateObject=new TemplateObject();
		//Private
		templateObject.setType(0x02);
		templateObject.setBoolValue(true);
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
		templateObject=new TemplateObject();
		//application
		templateObject.setType(0x10);
		// Application must already be set here, because it is the only data-specific attribute
		// this template carries.
		templateObject.setByteValue(dataAttributes.application);
		templateObjectList.add(templateObject);
		CryptoEngine.generateBlock(IDSConstants.O_DATA, this, templateObjectList);
	}

	/* (non-Javadoc)
	 * @see com.evvador.dstk.ids.cryptoki.IDSBlock#getIDLabel()
	 */
	@Override
	protected String getIDLabel() {
		String ret = null;
		try {
			MessageDigest md5=MessageDigest.getInstance("MD5");
			// The copy spans the whole application array, so the digest equals the MD5 of
			// application itself. Application must not be null.
			byte[] keyModBytes=new byte[dataAttributes.application.length];
			System.arraycopy(dataAttributes.application,0,keyModBytes,0,dataAttributes.application.length);
			md5.update(keyModBytes);
			byte[] keyId=md5.digest();
			ret=this.getBase16(keyId);
		} catch (NoSuchAlgorithmException e) {
		}
		// Returns null when MD5 is unavailable, because the catch above leaves ret unchanged.
		return ret;
	}
}
