/*
 * Holds the token's fixed 122-byte header and converts between that byte layout and typed fields.
 * The header contains a label, hardware and firmware versions, a creation date, two encrypted PINs
 * and a MAC. load() reads the header once from sdbFileIo and slices it at fixed offsets, and
 * getRawBytes() writes the same fields back at the same offsets. The getters and setters expose
 * the fields directly without copying arrays. Equality and hashing cover every field except the
 * MAC. The block has no attribute template and no ID label, so generate does nothing and
 * getIDLabel returns null.
 */
package com.evvador.dstk.ids.cryptoki;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

class IDSTokenHeaderBlock extends IDSBlock 
{
	private String label;
	private byte[] hardwareVersion;
	private byte[] firmwareVersion;
	private String creationDate;
	private byte[] soEncPin;
	private byte[] userEncPin;
	/**
	 * This empty array is only a placeholder: load replaces it with the MAC read from the header.
	 */
	private byte[] mac = new byte[16];
	
	//------------------------------------
	public IDSTokenHeaderBlock(IDSTokenIO sdbFileIo) 
	{
		super(sdbFileIo);
	}	
	
	//------------------------------------
	protected void load() throws IOException
	{
		int currentBufferPosition = 0;
		// The header layout is label 0..31, hardware version 32..33, firmware version 34..35,
		// creation date 36..41, SO PIN 42..73, user PIN 74..105 and MAC 106..121, for 122 bytes in
		// total.
		byte[] buffer = sdbFileIo.read(122);
		
		//bytes[0..31] Label
		label = new String(buffer, 0, 32).trim();
		
		currentBufferPosition = currentBufferPosition + 32;
		
		//assume 2 bytes for hardware version
		hardwareVersion = new byte[2];
        hardwareVersion[0] = buffer[currentBufferPosition];
        currentBufferPosition++;
        hardwareVersion[1] = buffer[currentBufferPosition];
        
        
        //assume 2 bytes for firmware version
		firmwareVersion = new byte[2];
        // This increment finishes the hardware field, moving from 33 to 34. The firmware bytes are
        // then read at 34 and 35, and the position ends at 36.
        currentBufferPosition++;
        firmwareVersion[0] = buffer[currentBufferPosition];
        currentBufferPosition++;
        firmwareVersion[1] = buffer[currentBufferPosition];
        currentBufferPosition++;
        
        
        //assume 6 bytes for token creation date
		//bytes[36..41] CreationDate
		creationDate = new String(buffer, currentBufferPosition, 6);
		
		currentBufferPosition = currentBufferPosition + 6;
		
		//assume 32 bytes for so encrypted pin
		soEncPin = new byte[32];
		// The PINs are kept as raw bytes exactly as stored; nothing here decrypts them.
		System.arraycopy(buffer, currentBufferPosition, soEncPin, 0, 32);
		currentBufferPosition = currentBufferPosition + 32;
		
		//assume 32 bytes for user encrypted pin
		userEncPin = new byte[32];
		System.arraycopy(buffer, currentBufferPosition, userEncPin, 0, 32);
		currentBufferPosition = currentBufferPosition + 32;				
		
		//assume 16 bytes for MAC
		mac = new byte[16];
		System.arraycopy(buffer, currentBufferPosition, mac, 0, 16);
		currentBufferPosition = currentBufferPosition + 16;		
	}			

	//------------------------------------
	public String getLabel() {
		return label;
	}

	//------------------------------------
	public byte[] getHardwareVersion() {
		return hardwareVersion;
	}

	//------------------------------------
	public byte[] getFirmwareVersion() {
		return firmwareVersion;
	}

	//------------------------------------
	public String getTokenCreationDate() {
		return creationDate;
	}

	//------------------------------------
	public byte[] getSoEncPin() {
		return soEncPin;
	}

	//------------------------------------
	public byte[] getUserEncPin() {
		return userEncPin;
	}	
	
	//------------------------------------
	public byte[] getMac() 
	{
		return mac;
	}	
	
	//------------------------------------
	public void setLabel(String label) 
	{
		this.label = label;
	}

	//------------------------------------
	public void setHardwareVersion(byte[] hardwareVersion) 
	{
		this.hardwareVersion = hardwareVersion;
	}

	//------------------------------------
	public void setFirmwareVersion(byte[] firmwareVersion) 
	{
		this.firmwareVersion = firmwareVersion;
	}

	//------------------------------------
	public void setCreationDate(String creationDate) 
	{
		this.creationDate = creationDate;
	}

	//------------------------------------
	public void setSoEncPin(byte[] soEncPin) 
	{
		this.soEncPin = soEncPin;
	}

	//------------------------------------
	public void setUserEncPin(byte[] userEncPin) 
	{
		this.userEncPin = userEncPin;
	}

	//------------------------------------
	public void setMac(byte[] mac) 
	{
		this.mac = mac;
	}
	
	//------------------------------------	
	public byte[] getRawBytes()
	{
		// Writes the same offsets load reads. label, hardwareVersion, firmwareVersion,
		// creationDate, both PINs and mac must all be non-null, and each field is copied into a
		// slot of fixed width.
		byte result[] = new byte[122];
		int offset=0;
		
		// getBytes uses the platform default charset, matching the decoding in load. The byte
		// length, not the character count, decides how much padding is added.
		byte[] labelBytes = label.getBytes();
		CryptoEngine.copyBytes(result, labelBytes, offset, 32);
		// The label must fit in 32 bytes, and the rest of the field is filled with spaces; a
		// 5-byte label gets 27 spaces. Padding starts after the label's encoded bytes.
		CryptoEngine.insertPadding(result, labelBytes.length, (byte)' ', 32 - labelBytes.length);
		offset = offset + 32;
		
		CryptoEngine.copyBytes(result, hardwareVersion, offset, 2);
		offset = offset + 2;
		
		CryptoEngine.copyBytes(result, firmwareVersion, offset, 2);
		offset = offset + 2;
		
		// Only the 6-byte date slot is reserved, matching the six bytes load reads back.
		CryptoEngine.copyBytes(result, creationDate.getBytes(), offset, 6);
		offset = offset + 6;
		
		CryptoEngine.copyBytes(result, soEncPin, offset, 32);
		offset = offset + 32;
		
		CryptoEngine.copyBytes(result, userEncPin, offset, 32);
		offset = offset + 32;
		
		CryptoEngine.copyBytes(result, mac, offset, 16);
				
		return result;
	}

	//------------------------------------
	protected void generate() throws IOException, GeneralSecurityException 
	{
		//Not Used
	}

	//------------------------------------
	public int hashCode() 
	{
		// mac is left out here and in equals, so two headers that differ only in MAC are equal and
		// hash alike. The fields used are the same in both methods, which keeps the two
		// consistent.
		int prime = 31;
		int result = 1;
		result = prime * result + ((creationDate == null) ? 0 : creationDate.hashCode());
		result = prime * result + hashCode(firmwareVersion);
		result = prime * result + hashCode(hardwareVersion);
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result + hashCode(soEncPin);
		result = prime * result + hashCode(userEncPin);
		return result;
	}
	
	//------------------------------------
	public boolean equals(Object obj) 
		{
		if (this == obj)
			return true;
		
		if (obj == null)
			return false;
		
		// The instanceof test also accepts subclasses of this header block.
		if ((obj instanceof IDSTokenHeaderBlock) == false)
			return false;

		IDSTokenHeaderBlock other = (IDSTokenHeaderBlock) obj;
		
		if (creationDate == null)
		{
			if (other.creationDate != null)
				return false;
		}
		else if (!creationDate.equals(other.creationDate))
			return false;
		
		if (firmwareVersion == null)
		{
			if (other.firmwareVersion != null)
				return false;
		}
		else if (!Arrays.equals(firmwareVersion, other.firmwareVersion))
			return false;
		
		if (hardwareVersion == null)
		{
			if (other.hardwareVersion != null)
				return false;
		}
		else if (!Arrays.equals(hardwareVersion, other.hardwareVersion))
			return false;
		
		if (label == null)
		{
			if (other.label != null)
				return false;
		}
		else if (!label.equals(other.label))
			return false;
		
		if (soEncPin == null)
		{
			if (other.soEncPin != null)
				return false;
		}
		else if (!Arrays.equals(soEncPin, other.soEncPin))
			return false;
		
		if (userEncPin == null)
		{
			if (other.userEncPin != null)
				return false;
		}
		else if (!Arrays.equals(userEncPin, other.userEncPin))
			return false;
		
		return true;
	}

	//------------------------------------
	private static int hashCode(byte[] array) 
	{
		// Computes the same value as Arrays.hashCode: for {1, 2}, result becomes 31*1+1 = 32 and
		// then 31*32+2 = 994. A null array hashes to 0 and an empty one to 1.
		int prime = 31;
		
		if(array == null) return 0;
		
		int result = 1;
		
		for (int index = 0; index < array.length; index++)
			result = prime * result + array[index];
		
		return result;
	}

	//------------------------------------
	protected String getBlockTypeString() 
	{
		return "HEADER-";
	}
	
	//------------------------------------
	protected String getIDLabel()
	{
		return null;
	}
}//end class
