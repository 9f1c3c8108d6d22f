package com.evvador.dstk.crypto.fpe.NonAlphabetAgnosticCipher;

import com.evvador.dstk.crypto.fpe.Alphabet;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * this class realise a Block encryption with mechanism like CBC
 * where each word is constructed by the bijection (c) and each 
 * iteration is performed by a DES encryption. The permutation param
 * is the bijection between the alphbet and the interval 0-255.
 * 
 * CBC encryption work by perfor a XOR between previous output and 
 * the current word to encrypt and encrypt that result.
 * Instead we modified in this way:
 *     DES(b[i]) + output[i-1] (modulo N) 
 * where,
 *    output[i-1] is the previous output
 *    b[i] is the position in the alphbet of the current word to encrypt
 *    attention! each block i-th is associated with a vector of length n 
 *    and contains, in each position, the result of DES (m_i) in some 
 *    position order.
 */
public class DPC1PCBC8bits
{

    private final char[] ranges;
    private final Alphabet alphabet;
    private final long[] encTable;
    private final byte[] byteTable;
    private final byte[] decbyteTable;
    private final int blockSize = 8 * 8;

    public DPC1PCBC8bits(char[] ranges) throws Exception 
    {
        this.ranges     = ranges;
        this.alphabet   = new Alphabet(this.ranges);
        this.encTable   = new long[this.alphabet.getSize()];
        this.byteTable  = new byte[this.alphabet.getSize()];
        this.decbyteTable = new byte[this.alphabet.getSize()];

    }

    public SecretKeySpec generateKey() throws NoSuchAlgorithmException
    {
        // Get the generator
        KeyGenerator kgen = KeyGenerator.getInstance("DES");

        // Init it to 56 bits
        kgen.init(56);

        // Generate the secret key
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "DES"); 

        return skeySpec;
    }

    public final void init(int opmode, SecretKeySpec key) throws Exception
    {
        Cipher cipher = Cipher.getInstance("DES");

        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] plainbyte;
        byte[] encrypted;

        for (int i=0; i<this.alphabet.getSize(); i++)
        {
            plainbyte = new byte[1];
            plainbyte[0] = (byte) i;

            this.byteTable[i] = (byte) this.alphabet.intToChar(i);

            encrypted = cipher.doFinal(plainbyte);

            for(int j=0;j<8;j++){
                this.encTable[i] = this.encTable[i] << 8;
                this.encTable[i] ^= 0xFF & encrypted[j];
            }
        }

        // sort encTable and byteTable
        this.quickSort(this.encTable, this.byteTable, 0, this.alphabet.getSize()-1);
        //select the decipher table
        if (opmode == Cipher.DECRYPT_MODE){
            byte c;
            int cint;
            for (int i=0; i<alphabet.getSize(); i++)
            {
                c = this.byteTable[i];
                cint = this.alphabet.charToInt((char)c);
                this.decbyteTable[cint] = (byte) this.alphabet.intToChar(i);
            }
        }

    }

    public byte[] encrypt(byte[] buffer, byte iv) throws Exception
    {
        byte[] enc = new byte[buffer.length];

        int m1; // position of the current char (input)
        int m1iv = iv & 0xFF; // position of the previous output; the iv unsigned, as decrypt reduces it
        for (int i=0;i<buffer.length;i++){
            // get the position of the current char
            m1 = this.alphabet.charToInt((char) buffer[i]);
            // get the position of the encrypted vector of m1 with DES
            m1iv = (byte) (( m1 + m1iv) % this.alphabet.getSize());
            // remap the position with the ranges
            enc[i] = this.byteTable[m1iv];
        }
        return enc;
    }

    public byte[] decrypt(byte[] buffer, byte iv) throws Exception
    {
        byte[] dec = new byte[buffer.length];
        int m1, m2, m1tmp;
        int m1iv = iv;
        for (int i=0;i<buffer.length;i++){
            // get the position of the current char
            m1 = this.alphabet.charToInt((char)buffer[i]);
            // get the position of the char
            m1tmp = this.decbyteTable[m1];

            m2 = this.alphabet.charToInt((char)m1tmp);

            // the previous output, or the iv reduced modulo the alphabet size as encrypt adds it
            m1iv = (byte) ((short)((short) ( this.alphabet.getSize() + ((byte) m2) - (((short) m1iv & 0x00FF) % this.alphabet.getSize())) % this.alphabet.getSize() ) % this.alphabet.getSize());
            dec[i] = (byte) this.alphabet.intToChar(m1iv);
            m1iv = m2;

        }
        return dec;
    }


    /**
     * This method implements the standard quicksort algorithm,
     * swapping the entries of cTable together with those of arr.
     * 
     * @param arr
     *            the long primitive array to sort
     * @param cTable
     *            the byte array reordered along with arr
     * @param left
     *            the first index of the array to consider for sorting
     * @param right
     *            the last index of the array to consider for sorting
     */
    private void quickSort(long[] arr, byte[] cTable, int left, int right) {
        int i = left, j = right;
        // pivot element
        long pivot = arr[(left + right) / 2];

        // partition
        while (i <= j) {

            while (arr[i] < pivot)
                i++;

            while (arr[j] > pivot)
                j--;

            if (i <= j) {
                long tmp = arr[i]; arr[i] = arr[j]; arr[j] = tmp;
                byte ctmp = cTable[i]; cTable[i] = cTable[j]; cTable[j] = ctmp;
                i++; j--;
            }
        }

        // recursion
        if (left < j)
            quickSort(arr,cTable, left, j);
        if (i < right)
            quickSort(arr,cTable, i, right);
    }



    public static void main(String[] args) throws Exception
    {
        char[] ranges3 = new char[]
                {'A','Z','a','z',' ',' '};

        Alphabet myAlpha = new Alphabet(ranges3);
        System.out.println("size of AZaz = " + myAlpha.getSize());
        System.out.println("charToInt('a') = " + myAlpha.charToInt('a'));
        System.out.println("charToInt('A') = " + myAlpha.charToInt('A'));
        System.out.println("charToInt('z') = " + myAlpha.charToInt('z'));
        System.out.println("charToInt('Z') = " + myAlpha.charToInt('Z'));
        System.out.println("charToInt(' ') = " + myAlpha.charToInt(' '));
        System.out.println("intTochar(23) = " + myAlpha.intToChar(23));
        System.out.println("intTochar(51) = " + myAlpha.intToChar(51) + "\n");

        DPC1PCBC8bits algEnc = new DPC1PCBC8bits(ranges3);
        DPC1PCBC8bits algDec = new DPC1PCBC8bits(ranges3);

        SecretKeySpec key = algEnc.generateKey();

        algEnc.init(Cipher.ENCRYPT_MODE, key);

        byte[] buffer = "This is a test message to encrypt CONTAINING UPPERCASE byteacters and Lowercase byteacters".getBytes("US-ASCII");
        System.out.println("PlainText      = " + new String(buffer));

        byte[] enc;
        byte[] dec;
        byte iv = 17;


        enc = algEnc.encrypt(buffer,iv);
        System.out.println("CipheredText   = " + new String(enc));

        algDec.init(Cipher.DECRYPT_MODE, key);
        dec = algDec.decrypt(enc,iv);
        System.out.println("DecipheredText = " + new String(dec));

        if (Arrays.equals(buffer, dec))
        {
            System.out.println("test 1 OK");
        }
        else
        {
            System.out.println("test 1 NOT ok");
        }

        // test 2
        iv = 85;

        enc = algEnc.encrypt(buffer,iv);
        System.out.println("CipheredText   = " + new String(enc));

        algDec.init(Cipher.DECRYPT_MODE, key);
        dec = algDec.decrypt(enc,iv);
        System.out.println("DecipheredText = " + new String(dec));

        if (Arrays.equals(buffer, dec))
        {
            System.out.println("test 2 OK");
        }
        else
        {
            System.out.println("test 2 NOT ok");
        }

        // test 3
        iv = 52;

        enc = algEnc.encrypt(buffer,iv);
        System.out.println("CipheredText   = " + new String(enc));

        algDec.init(Cipher.DECRYPT_MODE, key);
        dec = algDec.decrypt(enc,iv);
        System.out.println("DecipheredText = " + new String(dec));

        if (Arrays.equals(buffer, dec))
        {
            System.out.println("test 3 OK");
        }
        else
        {
            System.out.println("test 3 NOT ok");
        }

        short a = 17;
        short b = 218;
        short n = 119;
        short c = (short) ((a + b) % n);
        System.out.println("a = " + a + " b = " + b + " n = " + n + " c = " + c);
        short d = (short) ((short) (n - (b - c) % n) % n);
        System.out.println("d = " + d + " (c - b) = " +(c - b));

        // test 2
        a = 17;
        b = 85;
        n = 119;
        c = (short) ((a + b) % n);
        System.out.println("a = " + a + " b = " + b + " n = " + n + " c = " + c);
        d = (short) ((short) (n - (b - c) % n) % n);
        System.out.println("d = " + d + " (c - b) = " +(c - b));

        // test 3
        a = 102;
        b = 85;
        n = 119;
        c = (short) ((a + b) % n);
        System.out.println("a = " + a + " b = " + b + " n = " + n + " c = " + c);
        d = (short) ((short) (n - (b - c) % n) % n);
        System.out.println("d = " + d + " (c - b) = " +(c - b));

    }


}
