package com.evvador.dstk.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts bytes into the characters of their hex equivalent.
 * 
 *  This works by converting each byte to a two digit lowercase hex value.
 *  Each of these values will be output.
 *  Then the next byte will be processed like the previous byte and so on.
 *
 *  Bytes are separated by a colon character, like the following:
 *  89:50:4e:47
 * 
 */
public class Base16Encoder {

	public Base16Encoder() {
	}

	/**
	 * Writes each byte as two lowercase hex digits, with ':' between bytes, and returns the number
	 * of characters written: 3n-1 for n bytes, 0 when length is 0.
	 */
	public int encode(byte[] data, int off, int length, OutputStream out) throws IOException {

		int currData;
		int high;
		int low;
		boolean first = true;
		int outBytes = 0;
		for ( int i = off; i < off + length; i++ ) {
			currData = data[i]; 
			// Java bytes are signed. Adding 256 maps 0x89 (read as -119) to 137, so high is 8 and
			// low is 9.
			if ( currData < 0 ) 
				currData += 256;
			high = currData >> 4;
			low = currData & 0x0F;

			// Puts a separator before every byte except the first, so there is no trailing colon.
			if ( ! first ) {
				out.write(':');
				outBytes++;
			} else
				first = false;

			out.write( Integer.toHexString(high).toLowerCase().charAt(0) );
			outBytes++;
			out.write( Integer.toHexString(low).toLowerCase().charAt(0) );
			outBytes++;
		}

		return outBytes;

	}

}
