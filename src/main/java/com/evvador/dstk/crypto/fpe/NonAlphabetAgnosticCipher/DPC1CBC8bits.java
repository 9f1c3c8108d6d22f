/*
 * Encrypts and decrypts text one character at a time so that the ciphertext stays in the same
 * alphabet, chaining each character on the previous ciphertext character. init ranks the
 * alphabet's characters by the DES encryption of their indices to form a keyed permutation and, in
 * DECRYPT_MODE, its inverse. encrypt adds the chaining byte to each plaintext index modulo the
 * alphabet size and maps the sum through the permutation; decrypt inverts the lookup and
 * subtracts. init must run before either call.
 */
package com.evvador.dstk.crypto.fpe.NonAlphabetAgnosticCipher;

import com.evvador.dstk.crypto.fpe.Alphabet;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DPC1CBC8bits
{

	private final char ranges[];
	private final Alphabet alphabet;
	private final long encTable[];
	/**
	 * After init, entry k is the character ranked k-th by DES value; decbyteTable, filled only in
	 * DECRYPT_MODE, maps a character's index to the character whose index is that character's
	 * rank.
	 */
	private final byte byteTable[];
	private final byte decbyteTable[];
	private final int blockSize = 64;

	public DPC1CBC8bits(char r[]) throws Exception
	{
		ranges = r;
		alphabet = new Alphabet(r);
		encTable = new long[alphabet.getSize()];
		byteTable = new byte[alphabet.getSize()];
		decbyteTable = new byte[alphabet.getSize()];
	}
	/**
	 * Both instances must be initialised with this same key to get matching tables.
	 */
	public SecretKeySpec generateKey() throws NoSuchAlgorithmException
	{
		// generate the secretKey
		KeyGenerator kgen = KeyGenerator.getInstance("DES");
		kgen.init(56);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "DES");
		return skeySpec;
	}

	public final void init(int opmode,SecretKeySpec key) throws Exception 
	{
		// The loop below reads eight output bytes from a one-byte input, so it relies on the
		// default transformation padding that input to a full DES block.
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// sorting the alphabet by the DES encryption of each index yields a keyed permutation
		for(int i=0;i<alphabet.getSize();i++)
		{
			byte[] plainbyte = new byte[1];
			plainbyte[0] = (byte)i;
			// Reset to the identity each time, so a repeated init, as in main, starts from the
			// unsorted alphabet; the eight 8-bit shifts likewise clear the earlier value.
			byteTable[i]= (byte)alphabet.intToChar(i);
			byte[] encrypted = cipher.doFinal(plainbyte);
			for(int j=0;j<8;j++)
			{
				encTable[i] = encTable[i] << 8;
				encTable[i] ^= (encrypted[j] & 0xff);
			}
		}
		quickSort(encTable,byteTable,0,alphabet.getSize()-1);
		if(opmode == Cipher.DECRYPT_MODE)
		{
			for(int i=0;i<alphabet.getSize();i++)
			{
				byte c = byteTable[i];
				int cint = alphabet.charToInt((char)c);
				
				decbyteTable[cint] = (byte)alphabet.intToChar(i);
			}
		}
	}
	public byte[] encrypt(byte[] buffer, byte iv) throws Exception
	{	
		byte enc[] = new byte[buffer.length];
		// The chaining byte starts as iv and becomes each output character's raw code. Example
		// with an alphabet size of 53: iv = 17 and plaintext index 40 give (40 + 17) % 53 = 4, so
		// the output is byteTable[4].
		byte iv2 = iv;
		for(int i=0;i<buffer.length;i++)
		{	
				short n = (short)alphabet.getSize();
				short a = (short)((short)alphabet.charToInt((char)buffer[i]) & 0x00FF);
				short b = (short)(iv2 & 0x000000FF);
				byte c = (byte)((a + b ) % n);
				int index = c;
				enc[i] = byteTable[index];
				iv2 = enc[i];
		}

		return enc;
	}

	public byte[] decrypt(byte[] buffer, byte iv) throws Exception
	{
		byte dec[] = new byte[buffer.length];
		// Mirrors encrypt: the inverse table yields the sum, and the chaining byte (iv, then each
		// previous ciphertext character) is subtracted; adding n before the final % keeps the
		// result in [0, n), since Java's remainder can be negative.
		byte iv2 = iv;
		for(int i=0;i<buffer.length;i++)
		{
				int index = alphabet.charToInt((char)buffer[i]);
				byte tmp = decbyteTable[index];
				int index2 = alphabet.charToInt((char)tmp);
				short n = (short)alphabet.getSize();
				short b = (short)(iv2 & 0x000000FF);
				short c = (short)index2;
				int bsubc = (c - b) % n;
				byte m1iv = (byte)((bsubc + n ) % n);
				dec[i] = (byte)alphabet.intToChar(m1iv);
				// Chains on the ciphertext byte, the same value encrypt chained on.
				iv2 = buffer[i];
		}

		return dec;
	}
	
	/**
	 * Sorts arr ascending between left and right inclusive, swapping cTable in step so each
	 * character keeps its DES value.
	 */
	private void quickSort(long arr[],byte cTable[], int left, int right) 
    {
          int i = left, j = right;
          long tmp;
          long pivot = arr[(left + right) / 2];
          byte ctmp;
        
          /* partition */ 
          while (i <= j) 
          {
                while (arr[i] < pivot)
                      i++;
                while (arr[j] > pivot)
                      j--;
                if (i <= j) 
                {
                      tmp = arr[i];
                      arr[i] = arr[j];
                      arr[j] = tmp;
                      ctmp = cTable[i];
                      cTable[i] = cTable[j];
                      cTable[j] = ctmp;
                      i++;
                      j--;
                }
          };
          /* recursion */ 
          if (left < j)
                quickSort(arr,cTable, left, j);
          if (i < right)
                quickSort(arr,cTable, i, right);
    }

	/**
	 * Prints a few alphabet mappings, then round-trips a fixed message under three IVs with
	 * separate encrypting and decrypting instances built from the same key.
	 */
	public static void main(String args[]) throws Exception
	{
		char myRanges[] = new char[]{'A','Z','a','z',' ',' '};
		Alphabet myAlpha = new Alphabet(myRanges);
		System.out.println("size of AZaz = " + myAlpha.getSize());
		System.out.println("charToInt('a') = " + myAlpha.charToInt('a'));
		System.out.println("charToInt('A') = " + myAlpha.charToInt('A'));
		System.out.println("charToInt('z') = " + myAlpha.charToInt('z'));
		System.out.println("charToInt('Z') = " + myAlpha.charToInt('Z'));
		System.out.println("charToInt(' ') = " + myAlpha.charToInt(' '));
		System.out.println("intTochar(23) = " + myAlpha.intToChar(23));
		System.out.println("intTochar(51) = " + myAlpha.intToChar(51) + "\n");
		
		DPC1CBC8bits algEnc = new DPC1CBC8bits(myRanges);
		DPC1CBC8bits algDec = new DPC1CBC8bits(myRanges);
		SecretKeySpec key = algEnc.generateKey();
		algEnc.init(Cipher.ENCRYPT_MODE,key);
		byte[] buffer = new String("This is a test message to encrypt CONTAINING UPPERCASE byteacters and Lowercase byteacters").getBytes("US-ASCII");
		System.out.println("PlainText      = " + new String(buffer));
		byte iv = 17;
		byte[] enc = algEnc.encrypt(buffer,iv);
		System.out.println("CipheredText   = " + new String(enc));
		algDec.init(Cipher.DECRYPT_MODE,key);
		byte[] dec = algDec.decrypt(enc,iv);
		System.out.println("DecipheredText = " + new String(dec));
		if(Arrays.equals(buffer,dec))
		{
			System.out.println("test 1 OK");
		}
		else
		{
			System.out.println("test 1 NOT ok");
		}

		iv = 85;
		enc = algEnc.encrypt(buffer,iv);
		System.out.println("CipheredText   = " + new String(enc));
		algDec.init(Cipher.DECRYPT_MODE,key);
		dec = algDec.decrypt(enc,iv);
		System.out.println("DecipheredText = " + new String(dec));
		if(Arrays.equals(buffer,dec))
		{
			System.out.println("test 2 OK");
		}
		else
		{
			System.out.println("test 2 NOT ok");
		}

		iv = 52;
		enc = algEnc.encrypt(buffer,iv);
		System.out.println("CipheredText   = " + new String(enc));
		algDec.init(Cipher.DECRYPT_MODE,key);
		dec = algDec.decrypt(enc,iv);
		System.out.println("DecipheredText = " + new String(dec));
		if(Arrays.equals(buffer,dec))
		{
			System.out.println("test 3 OK");
		}
		else
		{
			System.out.println("test 3 NOT ok");
		}
	}
}
