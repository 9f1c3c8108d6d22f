package com.evvador.dstk.security.md;

import iaik.security.provider.IAIK;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;

/**
 * MessageDigestSpi over the IAIK SHA256 digest that skips every CR, LF and 0x1A byte, so "a\r\nb"
 * and "ab" give the same digest.
 */
public class SHA256_BCS extends MessageDigestSpi {

	private MessageDigest md = null;
	
	public SHA256_BCS () {
		try {
			// A missing algorithm or provider surfaces as a RuntimeException from the constructor.
			md = MessageDigest.getInstance("SHA256", IAIK.getInstance());
		} catch (GeneralSecurityException gs) {
			throw new RuntimeException (gs);
		}
	}
	
	protected byte[] engineDigest() {
		byte toReturn[] = md.digest();
		// Leaves the engine ready for a new message after each digest.
		engineReset();
		return toReturn;
	}
	
	protected void engineReset() {
		md.reset();
	}
	
	protected void engineUpdate(byte input) {
		if (input != '\n' && input != '\r' && input != (byte)0x1A )
			md.update(input);
	}
	
	protected void engineUpdate(byte[] input, int offset, int len) {
		int pos = offset;
		// len becomes the end index: offset 2 and len 5 give end 7.
		len += offset;
		
		while(pos < len) {
			int i = pos;
			// Go to first encounter of CR, LF or 0x1A in input starting from pos
			while(i < len && input[i] != '\n' && input[i] != '\r' && input[i] != (byte)0x1A)
				i++;
			// Update md until i with offset pos if there are length > 0
			if (i > pos)
				md.update(input, pos, i - pos);
			// Steps past the delimiter at i; when i reached the end, pos goes past it and the loop
			// ends.
			pos = i + 1;
			// Skip all CR, LF and 0x1A
			while(pos < len && (input[pos] == '\n' || input[pos] == '\r' || input[pos] == (byte)0x1A))
				pos++;
		}
	}
}
