package com.evvador.dstk.license;

import com.evvador.dstk.codec.Base32;

import java.math.BigInteger;

import org.bouncycastle.bcpg.CRC24;

/**
 * Class implementing DSTK license id creation and encoding (Modified BASE32 with CRC checking)
 *
 */
public class DSLicenseId {
	
	private BigInteger serial ;
	private char crc ;
	
	/**
	 * Creates a new license id from the given component (serial number).
	 * @param licenseSerial The license serial number id component.
	 */
	public DSLicenseId(BigInteger licenseSerial) {
		super() ;
		serial = licenseSerial ;
		crc = getCRC(licenseSerial.toByteArray()) ;
	}

	/**
	 * Creates a new license id fro a string-composed license id.
	 * @param licenseId The license id string.
	 */
	public DSLicenseId(String licenseId) {
		super() ;
		serial = decode(licenseId) ;
	}
	
	/**
	 * Get this id serial number component.
	 * @return The serial number.
	 */
	public BigInteger getSerial() {
		return serial ;
	}
	
	/**
	 * Returns this license id as string.
	 * @return Thins license id as string.
	 */
	public String getString() {
		return encode(serial) ;
	}
	
	private String encode(BigInteger serial) {
		byte[] serialByteA = serial.toByteArray() ;
		char crcChar = getCRC(serialByteA) ;
		String serialStr = new String(Base32.encode(serialByteA)) ;
		
		// Eliminate padding
		int padPos = serialStr.indexOf('=') ;
		if(padPos >= 0) {
			serialStr = serialStr.substring(0, padPos) ;
		}
		
		// Format as 3-character quanta
		StringBuffer outId = new StringBuffer() ;
		for(int i=0; i<serialStr.length(); i++) {
			outId.append(serialStr.charAt(i)) ;
			// A dash after every third character except the last; 8 characters give "ABC-DEF-GH",
			// and the CRC then follows with no dash.
			if((i%3) == 2 && i<serialStr.length()-1) {
				outId.append('-') ;
			}
		}
		
		// Append CRC
		outId.append(crcChar) ;
		crc = crcChar ;

		return outId.toString() ;
	}
	
	private BigInteger decode(String serialStr) {
		// The last character is the CRC; an empty string throws here.
		crc = serialStr.charAt(serialStr.length()-1) ;
		StringBuffer outId = new StringBuffer() ;
		for(int i=0; i<serialStr.length()-1; i++) {
			char c = serialStr.charAt(i) ;
			if(c != '-') {
				outId.append(c) ;
			}
		}
		
		int mod8 = outId.length() % 8 ;
		if(mod8 > 0) {
			// Pad again
			for(int i=8; i>mod8; i--) {
				outId.append('=') ;
			}
		}

		byte[] serialBytes = Base32.decode(outId.toString().getBytes()) ;
		return new BigInteger(serialBytes) ;
	}
	
	private char getCRC(byte[] serialByteA) {
		CRC24 crc = new CRC24() ;
		for(int i=0; i<serialByteA.length; i++) {
			crc.update(serialByteA[i]) ;
		}
		byte[] crcVal = new byte[1] ;
		// Keeps the top five bits of the CRC's low byte, which alone decide the first Base32
		// character; e.g. 0xB7 becomes 0xB0, bits 10110, symbol index 22.
		crcVal[0] = (byte)(crc.getValue() & 0xf8) ;
		byte[] crcValBase32 = Base32.encode(crcVal) ;
		char crcChar = (char) crcValBase32[0] ;
		return crcChar ;
	}

	/**
	 * Checks if this is a valid license id (has correct the CRC checksum).
	 * @return <b>true</b> if the is a valid license id; <b>false</b> otherwise
	 */
	public boolean isValid() {
    	char computedCrc = getCRC(serial.toByteArray()) ;
    	return (crc == computedCrc) ;
    }

}
