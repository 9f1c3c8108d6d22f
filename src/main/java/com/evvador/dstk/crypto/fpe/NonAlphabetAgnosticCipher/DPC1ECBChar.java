/*
 * Builds a key-dependent one-to-one substitution of an alphabet's characters. It DES-encrypts each
 * character index, then sorts the ciphertexts while carrying the characters along. init must run
 * first: it fills charTable in every mode and its inverse decCharTable only in DECRYPT_MODE.
 * encrypt and decrypt then replace each character on its own by table lookup, so equal plain
 * characters give equal cipher characters and lengths are kept.
 */
package com.evvador.dstk.crypto.fpe.NonAlphabetAgnosticCipher;

import com.evvador.dstk.crypto.fpe.Alphabet;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * DPC1 ECB Brute Force Format Preserving Cipher
 * KISS feature:
 * <p>
 * assuming valid alphabet plain-text as input. alphabet is specified as range in the constructor.
 * <Pre>
 *     DPC1ECBChar algEnc= new DPC1ECBChar(ranges);
 *     DPC1ECBChar algDec= new DPC1ECBChar(ranges);
 * </Pre>
 *
 * a per-character encryption table is used (one entry per alphabet character)
 * look up decryption table is also initialized.
 *
 *
 * Generate and use the same key to encrypt and decrypt:
 * <Pre>
 *      SecretKeySpec key = algEnc.generateKey();
 *  	algEnc.init(Cipher.ENCRYPT_MODE,key);
 *	algDec.init(Cipher.DECRYPT_MODE, key);
 *	char[] enc= algEnc.encrypt(plainText);
 *	char[] dec= algDec.decrypt(enc);
 * </Pre>
 *
 */
public class DPC1ECBChar {


    private final char[] ranges;
    private final Alphabet alphabet;
    /**
     * Packed DES ciphertext per plain index; it serves only as the sort key that orders charTable.
     */
    private final long[] encTable;
    /**
     * After init, charTable[k] is the cipher character for plain index k.
     */
    private final char[] charTable;
    /**
     * Inverse of charTable by cipher index; it holds zero chars unless init ran in DECRYPT_MODE.
     */
    private final char[] decCharTable;

    private final int blockSize=64;

    public DPC1ECBChar(char[] ranges) throws Exception {

        this.ranges=ranges;
        alphabet=new Alphabet(ranges);
        encTable= new long[alphabet.getSize()];
        charTable= new char[alphabet.getSize()];
        decCharTable= new char[alphabet.getSize()];
    }


    public SecretKeySpec generateKey() throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance("DES");
        kgen.init(56);
        SecretKey skey = kgen.generateKey();
        byte[] raw  = skey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "DES");
        return skeySpec;
    }

	/*	creates
	 * 	- encTable[] and charTable[]
	 *	- decCharTable[]
	 */

    public final void init(int opmode,SecretKeySpec key) throws Exception {	// DES key

        // DES runs forward in both modes, because decryption inverts the lookup table instead; the
        // loop below reads the first 8 bytes of each result.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE,key);

        for(int i=0;i<alphabet.getSize();i++){
            // Only the index byte is supplied, so indices below 256 give distinct inputs and thus
            // distinct sort keys.
            byte[] plainChar={(byte) i};
            charTable[i]=alphabet.intToChar(i);
            byte[] encrypted=cipher.doFinal(plainChar);
            // Packs 8 ciphertext bytes big-endian; the shifts push out any earlier value and the
            // mask stops sign extension.
            for(int j=0;j<8;j++){
                encTable[i] <<=8;
                encTable[i] ^= ((long)encrypted[j] & 0xFF);
            }
        }
        // Sorting carries each character with its value: if index 5 has the smallest value,
        // charTable[0] becomes intToChar(5), so plain index 0 encrypts to it.
        quickSort(encTable,charTable,0,alphabet.getSize()-1);
        if(opmode==Cipher.DECRYPT_MODE){
            for(int i=0;i<alphabet.getSize();i++){
                char c=charTable[i];
                // charTable[i] is the cipher character of plain index i, so that character's own
                // index selects where plain character i is stored.
                int cint=alphabet.charToInt(c);
                decCharTable[cint]=alphabet.intToChar(i);
            }
        }
    }

    public char[] encrypt(char[] buffer)
            throws Exception{
        char[] enc = new char[buffer.length];

        for(int i=0;i<buffer.length;i++){
            // Each character is replaced on its own, using its plain index into charTable.
            int index=alphabet.charToInt(buffer[i]);
            enc[i]=charTable[index];
        }
        return enc;
    }

    public char[] decrypt(char[] buffer)
            throws Exception{
        char[] dec = new char[buffer.length];

        for(int i=0;i<buffer.length;i++){
            int index=alphabet.charToInt(buffer[i]);
            // On an instance initialised in ENCRYPT_MODE this gives zero chars.
            dec[i]=decCharTable[index];
        }
        return dec;
    }

    /**
     * Middle-pivot quicksort in ascending signed order that mirrors every swap into cTable, as in
     * the other table sorts here.
     */
    private void quickSort(long arr[], char[] cTable,int left, int right) {
        int i = left, j = right;
        long tmp,pivot = arr[(left + right) / 2];
        char ctmp;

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
     * Prints the alphabet size and a few index mappings, then encrypts a mixed-case sentence with
     * spaces and decrypts it with a second instance that shares the key.
     */
    public static void main(String[] args) throws Exception {
        char[] myRanges={'A','Z','a','z',' ',' '};
        Alphabet myAlpha=new Alphabet(myRanges);
        System.out.println("size of AZaz = "+ myAlpha.getSize());
        System.out.println("charToInt('a') = "+myAlpha.charToInt('a'));
        System.out.println("charToInt('A') = "+myAlpha.charToInt('A'));
        System.out.println("charToInt('z') = "+myAlpha.charToInt('z'));
        System.out.println("charToInt('Z') = "+myAlpha.charToInt('Z'));
        System.out.println("charToInt(' ') = "+myAlpha.charToInt(' '));
        System.out.println("intToChar(23) = "+ myAlpha.intToChar(23));
        System.out.println("intToChar(51) = "+ myAlpha.intToChar(51)+"\n");


        DPC1ECBChar algEnc= new DPC1ECBChar(myRanges);
        DPC1ECBChar algDec= new DPC1ECBChar(myRanges);
        SecretKeySpec key = algEnc.generateKey();

        algEnc.init(Cipher.ENCRYPT_MODE,key);

        char[] buffer="This is a test message to encrypt CONTAINING UPPERCASE characters and Lowercase characters".toCharArray();
        System.out.println("PlainText      = "+ new String(buffer));
        char[] enc=algEnc.encrypt(buffer);

        System.out.println("CipheredText   = "+new String(enc));
        algDec.init(Cipher.DECRYPT_MODE, key);
        char[] dec=algDec.decrypt(enc);
        System.out.println("DecipheredText = "+new String(dec));
    }


}
