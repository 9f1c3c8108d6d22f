/*
 * Implements a format-preserving cipher over the characters of an Alphabet. init uses DES in ECB
 * mode to derive a keyed permutation of single characters and of character pairs. encrypt and
 * decrypt then chain pairs through those permutations, CBC-like, so the output stays within the
 * alphabet. init must run before encrypt, and init with DECRYPT_MODE must run before decrypt,
 * because only that mode fills the inverse tables. Each pair is offset by the previous ciphertext
 * pair (or the 16-bit iv), looked up in the pair permutation, and becomes the next chaining value;
 * an odd trailing byte uses the single-character permutation and the low byte of the chaining
 * value.
 */
package com.evvador.dstk.crypto.fpe.NonAlphabetAgnosticCipher;

import com.evvador.dstk.crypto.fpe.Alphabet;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DPC1CBC16bits
{

	private final boolean DEBUG = false;
	private final char ranges[];
	/**
	 * Translates between characters and their indexes; getSize() fixes every table length below.
	 */
	private final Alphabet alphabet;
	/**
	 * DES output per character index, used only as a sort key; after init it is in ascending
	 * signed order.
	 */
	private final long encTable8bits[];
	private final long encTable16bits[];
	/**
	 * After init, position k holds the character whose DES value ranks k-th, so this array is the
	 * encryption permutation for single characters.
	 */
	private final byte byteTable8[];
	/**
	 * Same for pairs: each short packs the first character in the high byte and the second in the
	 * low byte.
	 */
	private final short byteTable16[];
	/**
	 * Inverse of byteTable8, filled only in DECRYPT_MODE: indexed by a ciphertext character's
	 * index, it holds the character whose index is that character's position in byteTable8.
	 */
	private final byte decbyteTable8[];
	/**
	 * Inverse of byteTable16, with the same high/low byte packing, also filled only in
	 * DECRYPT_MODE.
	 */
	private final short decbyteTable16[];
	private final int blockSize = 64;

	/**
	 * Only sizes the tables from the alphabet; they hold zeros until init fills them. The pair
	 * tables need n*n entries, e.g. 2809 for n = 53.
	 */
	public DPC1CBC16bits(char r[]) throws Exception
	{
		ranges = r;
		alphabet = new Alphabet(r);
		encTable8bits = new long[alphabet.getSize()];
		byteTable8 = new byte[alphabet.getSize()];
		decbyteTable8 = new byte[alphabet.getSize()];
		encTable16bits = new long[alphabet.getSize()*alphabet.getSize()];
		byteTable16 = new short[alphabet.getSize()*alphabet.getSize()];
		decbyteTable16 = new short[alphabet.getSize()*alphabet.getSize()];
	}
	/**
	 * Produces a fresh random DES key; the same key must be passed to init on both the encrypting
	 * and the decrypting instance.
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
		
		// DES is always run in encrypt mode, even for DECRYPT_MODE, because both directions need
		// the same forward permutation and decryption inverts the tables instead. NoPadding works
		// because every block is exactly 8 bytes.
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// sorting the alphabet by the DES encryption of each index yields a keyed permutation
		for(int i=0;i<alphabet.getSize();i++)
		{
			// The block holds the index in byte 0 plus fixed filler; distinct blocks give distinct
			// DES outputs, which keeps sort keys apart.
			byte[] plainbyte = new byte[8];
			plainbyte[0] = (byte)i;
			plainbyte[1] = 1;
			plainbyte[2] = 2;
			plainbyte[3] = 3;
			plainbyte[4] = 4;
			plainbyte[5] = 5;
			plainbyte[6] = 6;
			plainbyte[7] = 7;
			byteTable8[i]= (byte)alphabet.intToChar(i);
			byte[] encrypted = cipher.doFinal(plainbyte);
			// Packs the 8 output bytes big-endian into the long; eight shifts of 8 push any
			// earlier value fully out, so a repeated init overwrites rather than mixes.
			for(int j=0;j<8;j++)
			{
				encTable8bits[i] = encTable8bits[i] << 8;
				encTable8bits[i] ^= (encrypted[j] & 0xff);
			}
		}
		// Sorting by DES value while swapping byteTable8 alongside leaves byteTable8[k] holding
		// the character of the k-th smallest value.
		quickSort(encTable8bits,byteTable8,0,alphabet.getSize()-1);
		int n = alphabet.getSize();
		if(opmode == Cipher.DECRYPT_MODE)
		{
			for(int i=0;i<alphabet.getSize();i++)
			{
				byte c = byteTable8[i];
				int cint = alphabet.charToInt((char)c);
				decbyteTable8[cint] = (byte)alphabet.intToChar(i);
			}
		}
		for(int i=0;i<n;i++)
		{
			for(int j=0;j<n;j++)
			{
				// Pair blocks put both indexes first and use different filler from the
				// single-character blocks.
				byte[] plainbyte = new byte[8];
				plainbyte[0] = (byte)i;
				plainbyte[1] = (byte)j;
				plainbyte[2] = 1;
				plainbyte[3] = 2;
				plainbyte[4] = 3;
				plainbyte[5] = 4;
				plainbyte[6] = 5;
				plainbyte[7] = 6;
				// Packs character i in the high byte and character j in the low byte; only 8 bits
				// of each are kept.
				byteTable16[i*n+j] = (short)(((alphabet.intToChar(i) << 8) & 0xff00) | ((short)alphabet.intToChar(j) & 0xff));
				byte[] encrypted = cipher.doFinal(plainbyte);
				for(int k=0;k<8;k++)
				{
					encTable16bits[i*n+j] = encTable16bits[i*n+j] << 8;
					encTable16bits[i*n+j] ^= (encrypted[k] & 0xff);
				}
			}
		}
		quickSort(encTable16bits,byteTable16,0,alphabet.getSize()*alphabet.getSize()-1);
		// For entry i*n+j holding ciphertext pair (x,y), the slot at index(x)*n+index(y) receives
		// the packed characters of i and j, which decrypt turns back into c1 and c2.
		if(opmode == Cipher.DECRYPT_MODE)
		{
				for(int i=0;i<n;i++)
				{
					for(int j=0;j<n;j++)
					{
						short c = byteTable16[i*n+j];
						int cint = alphabet.charToInt((char)((c & 0xff00) >> 8 & 0xff));
						int cint2 = alphabet.charToInt((char)(c & 0xff));
						decbyteTable16[cint*n+cint2] = (short)((((alphabet.intToChar(i) & 0x000000FF ) << 8 ) & 0xff00) | alphabet.intToChar(j));
					}
				}
		}	
	}
	
	/**
	 * Prints the round trip through byteTable16 and then decbyteTable16 for entries 0, 26 and 55;
	 * the output is meaningful only after init in DECRYPT_MODE, since otherwise the inverse table
	 * is all zeros.
	 */
	public final void testTables() throws Exception
	{
		System.out.println("---------------------------- testTables begins -------------------------------");
		System.out.println("byteTable16[0]="+byteTable16[0]);
		short c = byteTable16[0];
		System.out.println("char 0 of byteTable16[0]="+alphabet.charToInt((char)((c & 0xff00) >> 8 & 0xff)));
		System.out.println("char 1 of byteTable16[0]="+alphabet.charToInt((char)(c & 0xff)));
		int n = alphabet.getSize();
		int cint = alphabet.charToInt((char)((c & 0xff00) >> 8 & 0xff));
		int cint2 = alphabet.charToInt((char)(c & 0xff));
		System.out.println("cint * n + cint2 = "+(cint*n+cint2));
		System.out.println("decbyteTable16[cint * n + cint2]="+decbyteTable16[cint*n+cint2]);
		short d = decbyteTable16[cint*n+cint2];
		System.out.println("d of 1 ="+((d & 0xff00) >> 8 & 0xff));
		System.out.println("d of 2 ="+(d & 0xff));
		System.out.println("d of 1 ="+(char)((d & 0xff00) >> 8 & 0xff));
		System.out.println("d of 2 ="+(char)(d & 0xff));

		System.out.println("byteTable16[26]="+byteTable16[26]);
		c = byteTable16[26];
		System.out.println("char 0 of byteTable16[26]="+alphabet.charToInt((char)((c & 0xff00) >> 8 & 0xff)));
		System.out.println("char 1 of byteTable16[26]="+alphabet.charToInt((char)(c & 0xff)));
		n = alphabet.getSize();
		cint = alphabet.charToInt((char)((c & 0xff00) >> 8 & 0xff));
		cint2 = alphabet.charToInt((char)(c & 0xff));
		System.out.println("cint * n + cint2 = "+(cint*n+cint2));
		System.out.println("decbyteTable16[cint * n + cint2]="+decbyteTable16[cint*n+cint2]);
		d = decbyteTable16[cint*n+cint2];
		System.out.println("d of 1 ="+((d & 0xff00) >> 8 & 0xff));
		System.out.println("d of 2 ="+(d & 0xff));
		System.out.println("d of 1 ="+(char)((d & 0xff00) >> 8 & 0xff));
		System.out.println("d of 2 ="+(char)(d & 0xff));

		System.out.println("byteTable16[55]="+byteTable16[55]);
		c = byteTable16[55];
		System.out.println("char 0 of byteTable16[54]="+alphabet.charToInt((char)((c & 0xff00) >> 8 & 0xff)));
		System.out.println("char 1 of byteTable16[54]="+alphabet.charToInt((char)(c & 0xff)));
		n = alphabet.getSize();
		cint = alphabet.charToInt((char)((c & 0xff00) >> 8 & 0xff));
		cint2 = alphabet.charToInt((char)(c & 0xff));
		System.out.println("cint * n + cint2 = "+(cint*n+cint2));
		System.out.println("decbyteTable16[cint * n + cint2]="+decbyteTable16[cint*n+cint2]);
		d = decbyteTable16[cint*n+cint2];
		System.out.println("d of 1 ="+((d & 0xff00) >> 8 & 0xff));
		System.out.println("d of 2 ="+(d & 0xff));
		System.out.println("d of 1 ="+(char)((d & 0xff00) >> 8 & 0xff));
		System.out.println("d of 2 ="+(char)(d & 0xff));
		System.out.println("---------------------------- testTables ends -------------------------------");
	}
	
	/**
	 * Returns a buffer of the same length; every input byte must be a character of the alphabet.
	 * Work happens only at even i, where a pair or the final lone byte is consumed, so odd
	 * iterations do nothing.
	 */
	public byte[] encrypt(byte[] buffer, short iv) throws Exception
	{	
		byte enc[] = new byte[buffer.length];
		short iv2 = iv;
		for(int i=0;i<buffer.length;i++)
		{	
				
				if( i % 2 == 0 && buffer.length-i >= 2)
				{
					short n = (short)alphabet.getSize();
					int a1 = (short)((short)alphabet.charToInt((char)buffer[i]) & 0x00FF);
					int a2 = (short)((short)alphabet.charToInt((char)buffer[i+1]) & 0x00FF);
					// Offsets are the raw high and low bytes of iv2, not alphabet indexes, and
					// decrypt takes them the same way. Example: if n were 53 and iv is 0x1234,
					// then b1 = 18 and b2 = 52, and a1 = 50 gives c1 = 68 % 53 = 15.
					int b1 = ((iv2 & 0x0000FF00) >> 8 & 0x000000FF);
					int b2 = (iv2 & 0x000000FF);
					byte c1 = (byte)((a1 + b1 ) % n);
					byte c2 = (byte)((a2 + b2 ) % n);
					if(DEBUG) System.out.println("c1="+c1+" c2="+c2);
					// c1 and c2 are both below n, so index lies in 0..n*n-1.
					int index = c1*n+c2;
					if(DEBUG) System.out.println("enc index="+index);
					short tmp = byteTable16[index];
					enc[i] = (byte)((tmp & 0x0000FF00) >> 8 & 0x000000FF);
					enc[i+1] = (byte)(tmp & 0x000000FF);
					if(DEBUG) System.out.println("enc tmp="+tmp+" enc[i]="+enc[i]+" enc[i+1]="+enc[i+1]);
					// The ciphertext pair becomes the next chaining value, as in CBC, so a change
					// in one pair alters every pair after it.
					iv2 = tmp;
				}
				// trailing single byte of an odd-length buffer (an even-length buffer's last
				// pair was handled at its even index)
				else if(i % 2 == 0 && buffer.length-i == 1)
				{
					short n = (short)alphabet.getSize();
					short a = (short)((short)alphabet.charToInt((char)buffer[i]) & 0x00FF);
					// Only the low byte of the chaining value offsets a lone trailing byte.
					short b = (short)(iv2 & 0x000000FF);
					byte c = (byte)((a + b ) % n);
					int index = c;
					enc[i] = byteTable8[index];
					iv2 = enc[i];
				}
			
		}

		return enc;
	}

	/**
	 * Requires init with DECRYPT_MODE and the same key and iv used by encrypt. Each pair undoes
	 * encrypt in reverse order: an inverse table lookup first, then subtraction of the offset.
	 */
	public byte[] decrypt(byte[] buffer, short iv) throws Exception
	{
		byte dec[] = new byte[buffer.length];
		short iv2 = iv;
		for(int i=0;i<buffer.length;i++)
		{
				int size = alphabet.getSize();
				if( i % 2 == 0 && buffer.length-i >= 2)
				{
					// The ciphertext pair (x,y) locates its slot in the inverse table.
					int index = alphabet.charToInt((char)buffer[i]) * size + alphabet.charToInt((char)buffer[i+1]);
					if(DEBUG) System.out.println("dec index="+index);
					short tmp = decbyteTable16[index];
					if(DEBUG) System.out.println("dec tmp="+tmp);
					// The indexes of the stored characters are exactly c1 and c2 from encrypt.
					int index2a = alphabet.charToInt((char)((tmp & 0x0000FF00) >> 8 ));
					int index2b = alphabet.charToInt((char)((tmp & 0x000000FF) ));
					short n = (short)alphabet.getSize();
					short b1 = (short)((iv2 & 0x0000FF00) >> 8 & 0x000000FF);
					short b2 = (short)(iv2 & 0x000000FF);
					short c1 = (short)index2a;
					short c2 = (short)index2b;
					// Java's % keeps the sign of the dividend, so the difference can be negative;
					// adding n and reducing again maps it into 0..n-1. With c1 = 15, b1 = 18 and n
					// = 53 this gives -3, then 50.
					int bsubc1 = (c1 - b1) % n;
					int bsubc2 = (c2 - b2) % n;
					byte m1iv1 = (byte)((bsubc1 + n ) % n);
					byte m1iv2 = (byte)((bsubc2 + n ) % n);
					dec[i] = (byte)alphabet.intToChar(m1iv1);
					dec[i+1] = (byte)alphabet.intToChar(m1iv2);
					// Chains on the received ciphertext bytes, which equal the short that encrypt
					// stored as iv2, so both sides apply the same offsets.
					iv2 = (short)((buffer[i] << 8 & 0x0000FF00) | (buffer[i+1] & 0x000000FF));
				}
				// trailing single byte of an odd-length buffer (an even-length buffer's last
				// pair was handled at its even index)
				else if(i % 2 == 0 && buffer.length-i == 1)
				{
					int index = alphabet.charToInt((char)buffer[i]);
					// Single-character inverse lookup, undone like the pair case using the low
					// byte of the last chaining value.
					byte tmp = decbyteTable8[index];
					int index2 = alphabet.charToInt((char)tmp);
					short n = (short)alphabet.getSize();
					short b = (short)(iv2 & 0x000000FF);
					short c = (short)index2;
					int bsubc = (c - b) % n;
					byte m1iv = (byte)((bsubc + n ) % n);
					dec[i] = (byte)alphabet.intToChar(m1iv);
				}
			
		}

		return dec;
	}
	
    /**
     * Sorts arr ascending by signed value from left to right inclusive, applying every swap to
     * cTable too so each character stays paired with its DES value. The partition uses the middle
     * element as pivot and walks i up and j down until they cross.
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
     * Same algorithm as the byte version, but it carries the packed pair table.
     */
    private void quickSort(long arr[],short cTable[], int left, int right) 
    {
          int i = left, j = right;
          long tmp;
          long pivot = arr[(left + right) / 2];
          short ctmp;
        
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
	 * Round-trip check: one instance encrypts and a second, built from the same ranges and key,
	 * decrypts; a test passes when the decrypted bytes equal the plaintext.
	 */
	public static void main(String args[]) throws Exception
	{
		char myRanges[] = new char[]{'A','Z','a','z',' ',' '};
		DPC1CBC16bits algEnc = new DPC1CBC16bits(myRanges);
		DPC1CBC16bits algDec = new DPC1CBC16bits(myRanges);
		SecretKeySpec key = algEnc.generateKey();
		algEnc.init(Cipher.ENCRYPT_MODE,key);
		// 54 bytes, an even length, so only the pair path runs.
		byte[] buffer = new String("abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ ").getBytes("US-ASCII");
		System.out.println("PlainText      = " + new String(buffer));
		short iv = 0x1234;
		byte[] enc = algEnc.encrypt(buffer,iv);
		System.out.println("CipheredText   = " + new String(enc));
		// init rebuilds the tables from scratch before each decryption and gives the same ones for
		// the same key.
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

		iv = 0x5555;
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

		iv = 0x3434;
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
		iv = 0;
		enc = algEnc.encrypt(buffer,iv);
		System.out.println("CipheredText   = " + new String(enc));
		algDec.init(Cipher.DECRYPT_MODE,key);
		dec = algDec.decrypt(enc,iv);
		System.out.println("DecipheredText = " + new String(dec));
		if(Arrays.equals(buffer,dec))
		{
			System.out.println("test 4 OK");
		}
		else
		{
			System.out.println("test 4 NOT ok");
		}
		iv = 0;
		enc = algEnc.encrypt(buffer,iv);
		System.out.println("CipheredText   = " + new String(enc));
		algDec.init(Cipher.DECRYPT_MODE,key);
		dec = algDec.decrypt(enc,iv);
		System.out.println("DecipheredText = " + new String(dec));
		if(Arrays.equals(buffer,dec))
		{
			System.out.println("test 5 OK");
		}
		else
		{
			System.out.println("test 5 NOT ok");
		}
	}
}
