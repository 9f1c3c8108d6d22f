/*
 * Enciphers text over a fixed alphabet so that each character maps to a character of the same
 * alphabet, using substitution tables derived from a DES key. init encrypts a fixed 8-byte block
 * for each symbol index and for each ordered pair of indices. It then sorts the resulting 64-bit
 * values and carries the alphabet characters along, so the sorted order gives a key-dependent
 * permutation of single characters and of character pairs. encrypt and decrypt walk the buffer two
 * bytes at a time, looking each pair up in the 16-bit tables and a final odd byte in the 8-bit
 * tables. init must run before either call, and decrypt needs an instance initialised in decrypt
 * mode, because only that mode fills the inverse tables.
 */
package com.evvador.dstk.crypto.fpe.NonAlphabetAgnosticCipher;

import com.evvador.dstk.crypto.fpe.Alphabet;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * DPC ECB Brute Force Format Preserving Cipher
 * KISS feature:
 * <p>
 * assuming valid alphabet plain-text as input. alphabet is specified as range in the constructor.
 * <Pre>
 *     algEnc= new DPC1ECB16bits(ranges);
 *     algDec= new DPC1ECB16bits(ranges);
 * </Pre>
 * <p>
 * Two tables for encryption purpose are used:
 * -an 8bit encryption table to encrypt the last character of text messages with odd number of characters
 * -a 16bit encryption table to encrypt pairs of characters
 * The ciphertext is determined by a lookup with the input characters in the appropriate table.
 * Look up decryption tables are also initialized.
 *
 *
 * Generate and use the same key to encrypt and decrypt:
 * <Pre>
 *      SecretKeySpec key = algEnc.generateKey();
 *  	algEnc.init(Cipher.ENCRYPT_MODE,key);
 *	algDec.init(Cipher.DECRYPT_MODE, key);
 *	byte[] enc= algEnc.encrypt(plainText, iv);
 *	byte[] dec= algDec.decrypt(enc, iv);
 * </Pre>
 *
 */
public class DPC1ECB16bits {


    private final char[] ranges;
    private final Alphabet alphabet;
    /**
     * DES outputs for the single-symbol blocks, packed big-endian into longs; after init they are
     * in ascending order.
     */
    private final long[] encTable8bits;
    /**
     * DES outputs for the pair blocks, n*n entries where n is the alphabet size, first indexed
     * i*n+j and then sorted ascending.
     */
    private final long[] encTable16bits;

    /**
     * Starts as the identity (character k at index k) and is permuted alongside encTable8bits
     * while sorting, so after init entry p is the ciphertext character for the plaintext symbol
     * with index p.
     */
    private final byte[] byteTable8;
    /**
     * Two characters packed as high and low byte; after init entry i*n+j is the ciphertext pair
     * for plaintext symbol indices i and j.
     */
    private final short[] byteTable16;
    /**
     * Inverse of byteTable8, indexed by the index of a ciphertext character; filled only when init
     * runs in decrypt mode.
     */
    private final byte[] decbyteTable8;
    /**
     * Inverse of byteTable16, indexed by the pair index of a ciphertext pair; filled only in
     * decrypt mode.
     */
    private final short[] decbyteTable16;

    private final int blockSize=64;		// 128 for AES, 64 for DES


    /**
     * Only sizes the tables, which stay zero until init fills them; the pair tables need size
     * squared entries, e.g. 100 for a 10-symbol alphabet.
     */
    public DPC1ECB16bits(char[] ranges) throws Exception {
        this.ranges=ranges;
        alphabet=new Alphabet(ranges);
        encTable8bits= new long[alphabet.getSize()];
        byteTable8= new byte[alphabet.getSize()];
        decbyteTable8= new byte[alphabet.getSize()];
        encTable16bits= new long[alphabet.getSize()*alphabet.getSize()];
        byteTable16= new short[alphabet.getSize()*alphabet.getSize()];
        decbyteTable16= new short[alphabet.getSize()*alphabet.getSize()];
    }


    /**
     * Returns a fresh random DES key; the encrypting and the decrypting instance must both be
     * initialised with it, since the tables are rebuilt from the key and another key gives another
     * permutation.
     */
    public SecretKeySpec generateKey() throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance("DES");
        kgen.init(56);
        SecretKey skey = kgen.generateKey();
        byte[] raw  = skey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "DES");
        return skeySpec;
    }


	/*	creates
	 * 	- encTable8bits, byteTable8 and decbyteTable8
	 *	- encTable16bits, byteTable16 and decbyteTable16
	 */

    public final void init(int opmode,SecretKeySpec key) throws Exception {	// DES key

        // The cipher encrypts in both modes, because both must compute identical forward tables
        // and decrypt mode only inverts them afterwards. NoPadding works since every block built
        // below is exactly eight bytes, one DES block.
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,key);
        // create and sort the 8 bit tables
        for(int i=0;i<alphabet.getSize();i++){
            // Blocks differ only in the index byte, so as long as indices fit in one byte DES,
            // being a permutation, gives each a distinct output and the sort has no ties.
            byte[] plainbyte={(byte) i,1,2,3,4,5,6,7};

            byteTable8[i]=(byte) alphabet.intToChar(i);
            byte[] encrypted=cipher.doFinal(plainbyte);
            for(int j=0;j<8;j++){
                // Eight shift-and-xor rounds push the output bytes in from the right, the first
                // byte ending most significant; masking with 0xFF stops sign extension. Shifting
                // 64 bits in total discards any earlier value, so running init again overwrites
                // old entries.
                encTable8bits[i] <<=8;
                encTable8bits[i] ^= ((long)encrypted[j] & 0xFF);
            }
        }
        // Sorting the outputs while swapping byteTable8 in step turns the identity list into a
        // key-chosen permutation: position p ends up holding the character whose block had the
        // p-th smallest output.
        quickSort(encTable8bits,byteTable8,0,alphabet.getSize()-1);
        int n=alphabet.getSize();

        // byteTable8[i] is the ciphertext character for plaintext index i, so the inverse maps
        // that character's index back to character i; e.g. if byteTable8[0] holds the character
        // with index 7, decbyteTable8[7] receives the character with index 0.
        if(opmode==Cipher.DECRYPT_MODE){
            for(int i=0;i<alphabet.getSize();i++){
                byte c=byteTable8[i];
                int cint=alphabet.charToInt((char)c);
                decbyteTable8[cint]=(byte) alphabet.intToChar(i);
            }
        }

        // create and sort the 16 bit tables
        for(int i=0;i<n;i++){
            for(int j=0;j<n;j++){
                // Both indices go in the first two bytes with a fixed filler after them, so every
                // ordered pair gets its own block.
                byte[] plainbyte={(byte) i,(byte) j,1,2,3,4,5,6};
                // First character in the high byte, second in the low byte; only the low eight
                // bits of each are kept.
                byteTable16[i*n+j]=(short) ((alphabet.intToChar(i)<<8)& 0xff00 | (short)(alphabet.intToChar(j))&0xff);
                byte[] encrypted=cipher.doFinal(plainbyte);
                for(int k=0;k<8;k++){
                    encTable16bits[i*n+j] <<=8;
                    encTable16bits[i*n+j] ^= ((long)encrypted[k] & 0xFF);
                }
            }
        }
        // Same sort over all n*n entries, so byteTable16 becomes a key-dependent permutation of
        // all ordered pairs.
        quickSort(encTable16bits,byteTable16,0,(alphabet.getSize()*alphabet.getSize())-1);
        if(opmode==Cipher.DECRYPT_MODE){
            for (int i=0;i<n;i++){
                for (int j=0;j<n;j++){
                    short c=byteTable16[i*n+j];
                    // Splits the ciphertext pair stored for plaintext pair (i, j) into two symbol
                    // indices and files the plaintext pair under that ciphertext pair index; e.g.
                    // with n = 53, if byteTable16[2] holds indices 4 and 10, decbyteTable16[222]
                    // gets the characters for indices 0 and 2.
                    int cint=alphabet.charToInt((char)(((c)&0xff00)>>8 &0x00ff));
                    int cint2=alphabet.charToInt((char)((c )&0x00ff));
                    decbyteTable16[cint*n+cint2]=(short) ((alphabet.intToChar(i)&0x00ff)<<8&0xff00 | (alphabet.intToChar(j)));
                }
            }
        }
    }

    /**
     * Prints diagnostics for byteTable16 entries 0, 26 and 55: the packed ciphertext pair, its two
     * character indices, and the decryption entry found through them, as numbers and characters.
     * It needs init in decrypt mode and at least 8 symbols so that entry 55 exists. For entry k
     * the decryption entry should hold the characters for indices k / n and k % n, e.g. n = 53 and
     * k = 55 give 1 and 2.
     */
    public final void testTables() throws Exception{
        System.out.println("---------------------------- testTables begins -------------------------------");
        System.out.println("byteTable16[0]="+byteTable16[0]);
        short c=byteTable16[0];
        System.out.println("char 0 of byteTable16[0]="+alphabet.charToInt((char)(((c)&0xff00)>>8 &0x00ff)));
        System.out.println("char 1 of byteTable16[0]="+alphabet.charToInt((char)((c )&0x00ff)));
        int n=alphabet.getSize();
        int cint=alphabet.charToInt((char)(((c)&0xff00)>>8 &0x00ff));
        int cint2=alphabet.charToInt((char)((c )&0x00ff));
        System.out.println("cint * n + cint2 = " +(cint*n+cint2));
        System.out.println("decbyteTable16[cint * n + cint2]="+decbyteTable16[cint*n+cint2]);
        short d=decbyteTable16[cint*n+cint2];
        System.out.println("d of 1 ="+((d&0xff00)>>8&0x00ff));
        System.out.println("d of 2 ="+((d)&0x00ff));
        System.out.println("d of 1 ="+ (char)(((d)&0xff00)>>8 &0x00ff));
        System.out.println("d of 2 ="+ (char)((d )&0x00ff));

        System.out.println("byteTable16[26]="+byteTable16[26]);
        c=byteTable16[26];
        System.out.println("char 0 of byteTable16[26]="+alphabet.charToInt((char)(((c)&0xff00)>>8 &0x00ff)));
        System.out.println("char 1 of byteTable16[26]="+alphabet.charToInt((char)((c )&0x00ff)));
        n=alphabet.getSize();
        cint=alphabet.charToInt((char)(((c)&0xff00)>>8 &0x00ff));
        cint2=alphabet.charToInt((char)((c )&0x00ff));
        System.out.println("cint * n + cint2 = " +(cint*n+cint2));
        System.out.println("decbyteTable16[cint * n + cint2]="+decbyteTable16[cint*n+cint2]);
        d=decbyteTable16[cint*n+cint2];
        System.out.println("d of 1 ="+((d&0xff00)    >>8&0x00ff));
        System.out.println("d of 2 ="+((d)&0x00ff));
        System.out.println("d of 1 ="+ (char)(((d)&0xff00)>>8 &0x00ff));
        System.out.println("d of 2 ="+ (char)((d )&0x00ff));

        System.out.println("byteTable16[55]="+byteTable16[55]);
        c=byteTable16[55];
        System.out.println("char 0 of byteTable16[54]="+alphabet.charToInt((char)(((c)&0xff00)>>8 &0x00ff)));
        System.out.println("char 1 of byteTable16[54]="+alphabet.charToInt((char)((c )&0x00ff)));
        n=alphabet.getSize();
        cint=alphabet.charToInt((char)(((c)&0xff00)>>8 &0x00ff));
        cint2=alphabet.charToInt((char)((c )&0x00ff));
        System.out.println("cint * n + cint2 = " +(cint*n+cint2));
        System.out.println("decbyteTable16[cint * n + cint2]="+decbyteTable16[cint*n+cint2]);
        d=decbyteTable16[cint*n+cint2];
        System.out.println("d of 1 ="+((d&0xff00)>>8&0x00ff));
        System.out.println("d of 2 ="+((d)&0x00ff));
        System.out.println("d of 1 ="+ (char)(((d)&0xff00)>>8 &0x00ff));
        System.out.println("d of 2 ="+ (char)((d )&0x00ff));
        System.out.println("---------------------------- testTables ends -------------------------------");
    }

	/* pairs of characters are enciphered with the 16 bit table,
	 * a trailing odd character with the 8 bit table.
	 */

    public byte[] encrypt(byte[] buffer, short iv)
            throws Exception{
        // Same length as the input, which keeps the format; each byte is written either as part of
        // a pair or as the trailing odd byte.
        byte[] enc = new byte[buffer.length];


        for(int i=0;i<buffer.length;i++){
            if((i%2==0) && (buffer.length-i >=2)){
                int modulo=alphabet.getSize();
                // A zero byte before the low byte of the size makes a non-negative BigInteger, so
                // intn equals the size for sizes below 256; for 53 the bytes 0x00, 0x35 give 53.
                byte[] mod={(byte)0x00,(byte) modulo};
                BigInteger n= new BigInteger(mod);
                int intn=n.intValue();

                // Each byte must be an alphabet character; the index follows the i*n+j layout init
                // used before sorting, e.g. indices 3 and 5 with n = 53 give 164.
                int intc1=alphabet.charToInt((char)buffer[i]);
                int intc2=alphabet.charToInt((char)buffer[i+1]);
                int index=intc1*intn+intc2;
                short tmp=byteTable16[index];
                // High byte is the first ciphertext character, low byte the second.
                enc[i]=(byte) (((tmp)&0xff00)>>8 &0x00ff);
                enc[i+1]=(byte) ((tmp )&0x00ff);
            }
            // only the trailing character of an odd-length buffer; at the odd index of an
            // even-length buffer's last pair that pair is already enciphered
            else if((i%2==0) && (buffer.length-i ==1)){
                // The trailing character is looked up only by its own index, independent of the
                // pair table.
                int index=alphabet.charToInt((char)buffer[i]);
                enc[i]=byteTable8[index];
            }
        }
        return enc;
    }

    /**
     * Pairs start at the same even positions as in encrypt because lengths are preserved, so each
     * ciphertext pair is inverted as a unit.
     */
    public byte[] decrypt(byte[] buffer, short iv)
            throws Exception{
        byte[] dec = new byte[buffer.length];

        for(int i=0;i<buffer.length;i++){
            int n=alphabet.getSize();
            if((i%2==0) && (buffer.length-i >= 2)){
                int modulo=alphabet.getSize();
                byte[] mod={(byte)0x00,(byte) modulo};
                BigInteger bn= new BigInteger(mod);
                bn.intValue();
                // Ciphertext pair index in the same i*n+j layout the inverse table was filled
                // with.
                int index=alphabet.charToInt((char)buffer[i])*modulo+alphabet.charToInt((char)buffer[i+1]);
                short tmp=decbyteTable16[index];
                // High byte back to the first plaintext character, low byte to the second.
                dec[i]=(byte) (((tmp)&0xff00)>>8);
                dec[i+1]=(byte)(tmp & 0x00ff);

            }else if((i%2==0) && (buffer.length-i ==1)){
                // only the trailing character of an odd-length buffer
                int index=alphabet.charToInt((char)buffer[i]);
                // decbyteTable8 undoes byteTable8 for the single trailing character.
                dec[i]=decbyteTable8[index];
            }
        }
        return dec;
    }

    /**
     * Quicksort over the inclusive range left..right with a middle pivot, ascending by signed long
     * order; every swap in arr is mirrored in cTable so each output stays paired with its
     * character. Encrypting and decrypting instances sort the same values with this same code, so
     * they reach the same order.
     */
    private void quickSort(long arr[], byte[] cTable,int left, int right) {
        int i = left, j = right;
        long tmp,pivot = arr[(left + right) / 2];
        byte ctmp;

        while (i <= j) {
            // Scans stop at the pivot value, so they cannot run past the range.
            while (arr[i] < pivot)
                i++;
            while (arr[j] > pivot)
                j--;
            if (i <= j) {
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

        // After partitioning j < i, so the two recursive ranges do not overlap.
        if (left < j)
            quickSort(arr,cTable, left, j);
        if (i < right)
            quickSort(arr,cTable, i, right);
    }



    /**
     * Same algorithm for the pair tables, carrying short companion entries.
     */
    private void quickSort(long arr[], short[] cTable,int left, int right) {
        int i = left, j = right;
        long tmp,pivot = arr[(left + right) / 2];
        short ctmp;

        while (i <= j) {
            while (arr[i] < pivot)
                i++;
            while (arr[j] > pivot)
                j--;
            if (i <= j) {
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

        if (left < j)
            quickSort(arr,cTable, left, j);
        if (i < right)
            quickSort(arr,cTable, i, right);
    }



    /**
     * Demo with upper and lower case letters plus space: "AAA" has odd length, so the first two
     * bytes go through the pair tables and the third through the single-character table. One
     * instance encrypts, a second initialised with the same key decrypts, and the result is
     * compared with the input.
     */
    public static void main(String[] args) throws Exception {
        char[] myRanges={'A','Z','a','z',' ',' '};
        DPC1ECB16bits algEnc= new DPC1ECB16bits(myRanges);
        DPC1ECB16bits algDec= new DPC1ECB16bits(myRanges);
        SecretKeySpec key = algEnc.generateKey();
        algEnc.init(Cipher.ENCRYPT_MODE,key);
        // US-ASCII gives one byte per character, as encrypt expects.
        byte[] buffer= "AAA".getBytes("US-ASCII");
        System.out.println("PlainText      = "+ new String(buffer));
        short iv=(short) 0x1234;
        byte[] enc=algEnc.encrypt(buffer,iv);
        System.out.println("CipheredText   = "+new String(enc));
        // Re-initialising rebuilds identical tables from the same key, so each later round trip
        // should decrypt like the first.
        algDec.init(Cipher.DECRYPT_MODE, key);
        byte[] dec=algDec.decrypt(enc,iv);
        System.out.println("DecipheredText = "+new String(dec));
        if(Arrays.equals(buffer,dec)){
            System.out.println("test 1 OK" );
        }else{
            System.out.println("test 1 NOT ok" );
        }
        iv=(short) 0x5555;
        enc=algEnc.encrypt(buffer,iv);
        System.out.println("CipheredText   = "+new String(enc));
        algDec.init(Cipher.DECRYPT_MODE, key);
        dec=algDec.decrypt(enc,iv);
        System.out.println("DecipheredText = "+new String(dec));
        if(Arrays.equals(buffer,dec)){
            System.out.println("test 2 OK" );
        }else{
            System.out.println("test 2 NOT ok" );
        }
        iv=(short) 0x3434;
        enc=algEnc.encrypt(buffer,iv);
        System.out.println("CipheredText   = "+new String(enc));
        algDec.init(Cipher.DECRYPT_MODE, key);
        dec=algDec.decrypt(enc,iv);
        System.out.println("DecipheredText = "+new String(dec));
        if(Arrays.equals(buffer,dec)){
            System.out.println("test 3 OK" );
        }else{
            System.out.println("test 3 NOT ok" );
        }
        iv=(short) 0x0;
        enc=algEnc.encrypt(buffer,iv);
        System.out.println("CipheredText   = "+new String(enc));
        algDec.init(Cipher.DECRYPT_MODE, key);
        dec=algDec.decrypt(enc,iv);
        System.out.println("DecipheredText = "+new String(dec));
        if(Arrays.equals(buffer,dec)){
            System.out.println("test 4 OK" );
        }else{
            System.out.println("test 4 NOT ok" );
        }
        iv=(short) 0x0;
        enc=algEnc.encrypt(buffer,iv);
        System.out.println("CipheredText   = "+new String(enc));
        algDec.init(Cipher.DECRYPT_MODE, key);
        dec=algDec.decrypt(enc,iv);
        System.out.println("DecipheredText = "+new String(dec));
        if(Arrays.equals(buffer,dec)){
            System.out.println("test 5 OK" );
        }else{
            System.out.println("test 5 NOT ok" );
        }
    }


}
