/*
 * Gathers the cryptographic helpers for the token objects: it fills an IDSBlock from a list of
 * TemplateObject attributes, builds RSA keys from their numeric parts, generates DES keys, and
 * derives MACs, PIN ciphertexts and DES enciphering from a key computed in code. Every algorithm
 * lookup passes the provider name from getJCEProviderName, so that provider must be registered
 * with the JCE before any method here runs. generateBlock calls loadTemplatesValues and then
 * setOddParity. generateTokenHMAC and enc both start from generateVolatileDESSecretKey, which
 * yields the same eight bytes on every call. The remaining methods are stateless byte and hex
 * conversions.
 */
package com.evvador.dstk.ids.cryptoki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoEngine
  {

    /**
     * Each factory, cipher, MAC and digest lookup below names this provider, and the lookups throw
     * NoSuchProviderException when "BC" is not registered.
     */
    protected static String getJCEProviderName()
    {
      return "BC";
    }
    
    /**
     * Fills the block in two passes: the first picks the key type from objectCode and loads the
     * templates, and the second adjusts the key bytes. Any code outside the listed object kinds is
     * rejected by the first switch with InvalidAlgorithmParameterException before any template is
     * written into the block.
     */
    static public void generateBlock(int objectCode, IDSBlock block, List attributes)
      throws NoSuchAlgorithmException,
             NoSuchProviderException,
             InvalidAlgorithmParameterException,
             InvalidKeyException,
             InvalidKeySpecException
    {
      switch(objectCode)
      {
        case IDSConstants.O_DATA:
        case IDSConstants.O_X509_CERT:
        case IDSConstants.O_RSA_PK:
        case IDSConstants.O_RSA_SK:
          loadTemplatesValues(block,attributes); 
          break;
        case IDSConstants.O_DES_KEY: // DES key generation
          // The type is set before the templates are loaded, so a template of type 256 in the list
          // overrides it.
          block.keyAttributes.keyType = 19L;
          loadTemplatesValues(block,attributes); 
          break;
        case IDSConstants.O_DES3_KEY: // 3-DES key generation
          block.keyAttributes.keyType = 21L;
          loadTemplatesValues(block,attributes); 
          break;
        case IDSConstants.O_RC2_KEY: // RC2 key generation
          block.keyAttributes.keyType = 17L;
          loadTemplatesValues(block,attributes); 
          // blockLen is set only by a template of type 353, so RC2 and AES fail here when the list
          // lacks one or gives zero. By then the templates have already been written into the
          // block.
          if(block.blockLen == 0)
            throw new InvalidAlgorithmParameterException("key-length is mandatory for RC2 key generation");
          break;
        case IDSConstants.O_AES_KEY: // AES key generation
          block.keyAttributes.keyType = 31L;
          loadTemplatesValues(block,attributes); 
          if(block.blockLen == 0)
            throw new InvalidAlgorithmParameterException("key-length is mandatory for AES key generation");
          break;
        default:    
          throw new InvalidAlgorithmParameterException("Invalid mechanism: only DES, 3-DES, RC2 and AES mechanisms are supported");
      }

      // Only DES and 3-DES values are changed here; the other kinds pass through as they are.
      switch(objectCode)
      {
        case IDSConstants.O_DATA:
        case IDSConstants.O_X509_CERT:
        case IDSConstants.O_RSA_PK:
        case IDSConstants.O_RSA_SK:
          break;
        case IDSConstants.O_DES_KEY:
          // Forces each byte of block.value to odd parity, in place.
          setOddParity(block.value);
          break;
        case IDSConstants.O_DES3_KEY:
          setOddParity(block.value);
          break;
        case IDSConstants.O_RC2_KEY:
          break;
        case IDSConstants.O_AES_KEY:
          break;
        default:    
          throw new InvalidAlgorithmParameterException("Not Implemented");
      }
    }

    /**
     * Builds a CRT private key from all eight components; the factory throws
     * InvalidKeySpecException if it cannot use the spec.
     */
    static public PrivateKey generateRSAPrivateKeyFromInfo( BigInteger modulus, 
            BigInteger publicExponent,
            BigInteger privateExponent,
            BigInteger primeP,
            BigInteger primeQ,
            BigInteger primeExponentP,
            BigInteger primeExponentQ,
            BigInteger crtCoefficient)
    throws IOException,
    NoSuchAlgorithmException,
    NoSuchProviderException,
    InvalidKeySpecException 
    {
      PrivateKey result = null;

      KeyFactory kf = KeyFactory.getInstance("RSA",CryptoEngine.getJCEProviderName());

      RSAPrivateCrtKeySpec rsaSpec = new  // Create the RSA private CRT key spec to initialise the factory with
      RSAPrivateCrtKeySpec(modulus, 
                          publicExponent, 
                          privateExponent,
                          primeP,
                          primeQ,
                          primeExponentP,
                          primeExponentQ,
                          crtCoefficient);
      result = kf.generatePrivate(rsaSpec); // Finally get the result

      return result;
    }

    /**
     * Counterpart for the public half, where only the modulus and the public exponent are needed.
     */
    static public PublicKey generateRSAPublicKeyFromInfo( BigInteger modulus, 
                                                      BigInteger publicExponent ) 
    throws IOException,                                   
    NoSuchAlgorithmException,                             
    NoSuchProviderException,                              
    InvalidKeySpecException {                             

      PublicKey result = null;                            

      KeyFactory kf = KeyFactory.getInstance("RSA",CryptoEngine.getJCEProviderName());      

      RSAPublicKeySpec rsaSpec = new  // Create the RSA public key spec to initialise the factory with                
      RSAPublicKeySpec(modulus, publicExponent);              
      result = kf.generatePublic(rsaSpec); // Finally get the result 

      return result;                                             
    }                                                             

    /**
     * Returns a fresh random DES key from the provider's generator, using its default
     * initialisation.
     */
    static public SecretKey generateDESSecretKey()
    throws NoSuchAlgorithmException,
    NoSuchProviderException  
    {
      KeyGenerator keyGen = KeyGenerator.getInstance("DES", CryptoEngine.getJCEProviderName());     
      return keyGen.generateKey();
    }

    // Copies the template values into the block, keyed by attribute type code
    private static void loadTemplatesValues(IDSBlock block, List attributes) 
    {

      // Walks the list in order, so when two templates share a type code the later one wins. Codes
      // with no case are skipped, and an empty list leaves the block as it was. Each element must
      // be a TemplateObject, or the cast throws ClassCastException.
      for (int i = 0; i < attributes.size(); i++)
      {
        TemplateObject template = (TemplateObject) attributes.get(i);
        switch (template.getType())
        {
          case 0:
            block.commonAttributes.attributeClass = template.getLongValue();
            break;

          case 3:
            block.commonAttributes.label = template.getStringValue();
            break;

          case 1:
            block.commonAttributes.token = template.getBoolValue();
            break;

          case 2:
            block.commonAttributes.privato = template.getBoolValue();
            break;

          case 368:
            block.commonAttributes.modifiable = template.getBoolValue();
            break;

          case 256:
            block.keyAttributes.keyType = template.getLongValue();
            break;

          case 258:
            block.keyAttributes.id = template.getByteValue();
            break;

          case 272:
            block.keyAttributes.start = template.getByteValue();
            break;

          case 273:
            block.keyAttributes.end = template.getByteValue();
            break;

          case 268:
            block.keyAttributes.derive = template.getBoolValue();
            break;

          case 259:
            block.secretKeyAttributes.sensitive = template.getBoolValue();
            break;

          case 260:
            block.secretKeyAttributes.encrypt = template.getBoolValue();
            break;

          case 261:
            block.secretKeyAttributes.decrypt = template.getBoolValue();
            break;

          case 262:
            block.secretKeyAttributes.wrap = template.getBoolValue();
            break;

          case 263:
            block.secretKeyAttributes.unwrap = template.getBoolValue();
            break;

          case 354:
            block.secretKeyAttributes.extractable = template.getBoolValue();
            break;

          case 264:
            block.secretKeyAttributes.sign = template.getBoolValue();
            break;
        
          case 265:
            block.secretKeyAttributes.signRecover = template.getBoolValue();
            break;

          // This code, like 288, 289 and 290, writes the same value into two attribute groups, so
          // both key halves see it.
          case 266:
            block.secretKeyAttributes.verify = template.getBoolValue();
            block.publicKeyAttributes.verify = template.getBoolValue();
            break;

          case 267:
            block.publicKeyAttributes.verifyRecover = template.getBoolValue();
            break;
        
          case 288:
            block.publicKeyAttributes.modulus = template.getByteValue();
            block.privateKeyAttributes.modulus = template.getByteValue();
            break;
            
          case 289:
            block.publicKeyAttributes.bits = template.getLongValue();
            block.privateKeyAttributes.bits = template.getLongValue();
            break;
    
          case 290:
            block.publicKeyAttributes.pubexp = template.getByteValue();
            block.privateKeyAttributes.pubexp = template.getByteValue();
            break;
              
          case 291:
            block.privateKeyAttributes.secexp = template.getByteValue();
            break;
            
          case 292:
            block.privateKeyAttributes.prime1 = template.getByteValue();
            break;  
            
          case 293:
            block.privateKeyAttributes.prime2 = template.getByteValue();
            break;

          case 353:
            block.blockLen = template.getLongValue();
            break;

          default:
        }
      }
    }

    /**
     * Computes the same DES key on every call, with no randomness: a key and a plaintext block
     * built by fixed arithmetic, one ECB encryption of that block, then parity correction. Because
     * of that, enc can undo its own output and generateTokenHMAC gives the same MAC for the same
     * bytes.
     */
    protected static byte[] generateVolatileDESSecretKey() 
    throws GeneralSecurityException
    {
      byte[] resultKey = new byte[8];

      // fixed, computed key and input block
      byte key[] = new byte[8];
      byte in[] = new byte[8];

      // Each byte is j modulo (31 + i), with j stepping by 5. The first byte is 67 % 31 = 5 and
      // the second is 72 % 32 = 8.
      for(int i = 0, j = 67; i < 8; i++, j+=5)
        key[i] = (byte)(j%(31+i));

      for(int i = 0, j = 95; i < 8; i++, j+=12)
        in[i] = (byte)(j%(31+i));

      SecretKeySpec secretKey = new SecretKeySpec(key, "DES");
      Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding", CryptoEngine.getJCEProviderName());
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      // NoPadding works because the input is exactly one 8-byte DES block, so the output is 8
      // bytes as well.
      resultKey = cipher.doFinal(in);

      setOddParity(resultKey);

      return resultKey;
    }

    /**
     * Returns an MD5-based HMAC of tokenBytes keyed with the fixed DES bytes, so equal input
     * always gives an equal 16-byte MAC.
     */
    protected static byte[] generateTokenHMAC(byte[] tokenBytes)
    throws GeneralSecurityException,
    NoSuchAlgorithmException,
    NoSuchProviderException,
    InvalidKeyException
    {
      byte[] volatileDesKey = generateVolatileDESSecretKey();

      Mac mac = Mac.getInstance("HMAC/MD5", CryptoEngine.getJCEProviderName());
      SecretKey secKey = new SecretKeySpec(volatileDesKey, "DES");

      mac.init(secKey);
      mac.update(tokenBytes);

      byte tokenMac[] = mac.doFinal();

      return tokenMac;
    }

    /**
     * Derives a DES key from the PIN with PBE, using a fixed salt and one iteration, then encrypts
     * 32 zero bytes under that key in CBC mode. The PIN reaches the output only through the key.
     */
    protected static byte[] encryptPINCode(char[] pin)
    throws NoSuchAlgorithmException,
    NoSuchProviderException,
    InvalidKeySpecException,
    NoSuchPaddingException,
    InvalidKeyException,
    InvalidAlgorithmParameterException,
    IllegalBlockSizeException,
    BadPaddingException
    {


      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES", CryptoEngine.getJCEProviderName());   // Password-Based key factory
      KeySpec desKeySpec = new PBEKeySpec(pin, "01234567".getBytes(), 1);     // Key spec derived from the PIN

      SecretKey secretDESKey = keyFactory.generateSecret(desKeySpec);

      Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding", CryptoEngine.getJCEProviderName());
      des.init(Cipher.ENCRYPT_MODE, secretDESKey);
      // This first cipher is initialised only to obtain an IV. With no parameters given, the
      // provider picks a random one, so two calls with the same PIN generally return different
      // bytes.
      byte[] iv = des.getIV();

      Cipher encipher = Cipher.getInstance("DES/CBC/NoPadding", CryptoEngine.getJCEProviderName());
      AlgorithmParameterSpec apsObj = new IvParameterSpec(iv);
      encipher.init(Cipher.ENCRYPT_MODE, secretDESKey, apsObj );
      // 32 bytes are four whole DES blocks, so NoPadding accepts them and the result is 32 bytes
      // long.
      return encipher.doFinal(new byte[32]);
    }

    /**
     * Encrypts or decrypts data with the fixed DES key in CFB8 mode and a zero IV. CFB8 works a
     * byte at a time, so the output has the same length as the input, and enc(enc(x, true), false)
     * gives back x.
     */
    protected static byte[] enc(byte[] data, boolean encrypt)
    throws GeneralSecurityException
    {
      byte[] encipherResult = null;
      
      try
      {
        byte[] key = generateVolatileDESSecretKey();
        Cipher cipher = Cipher.getInstance("DES/CFB8/NoPadding", CryptoEngine.getJCEProviderName());
        SecretKey secretKey = new SecretKeySpec(key, "DES");
        AlgorithmParameterSpec apsObj = new IvParameterSpec(new byte[8]);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, apsObj);
        encipherResult = cipher.doFinal(data);
      }
      catch(Exception gse)
      {
        // Only GeneralSecurityException is rethrown; any other exception is dropped and the method
        // returns null.
        if(gse instanceof GeneralSecurityException)
          throw (GeneralSecurityException) gse;
      }
      
      return encipherResult;
    }

    /**
     * Sets bit 0 of each byte so that the byte has an odd number of one bits, as DES key bytes
     * carry; bits 1 to 7 are left unchanged.
     */
    protected static void setOddParity(byte[] bytes)
    {
      int b,sum;
      for (int i = 0; i < bytes.length; i++)
      {
        b = bytes[i];
        // Bit 0 of sum is the XOR of bits 1 to 7, inverted by the final ^ 1; sign extension of
        // negative bytes does not reach those bits. For 0x03 only bit 1 counts, giving 1 ^ 1 = 0,
        // so the byte becomes 0x02 with one set bit, while 0x00 becomes 0x01.
        sum = ( b >> 1 ) ^ ( b >> 2 ) ^ ( b >> 3 )
              ^ ( b >> 4 ) ^ ( b >> 5 ) ^ ( b >> 6 )
              ^ ( b >> 7 ) ^ 1;
        bytes[i] = (byte)((b & 0xfe) | (sum & 0x01));
      }
    }

    public static String dumpByteArray(byte []b)
    {
      int i;
      StringBuilder result = new StringBuilder();

      if (b != null)
      {
        for(i = 0; i < b.length; i++)
        {
          // Adding 256 forces three hex digits, and dropping the first leaves a zero-padded pair:
          // byte 0x0A gives 266, then "10a", then "0A". A null array gives an empty string.
          result.append(Integer.toString((((int)b[i])&0xff)+256, 16).substring(1).toUpperCase());
        }
      }

      return result.toString();
    }

    /**
     * Copies data from its start into dest beginning at index start. It stops after max bytes or
     * at the end of either array, so short sources or destinations never overflow.
     */
    protected static void copyBytes(byte[] dest, byte[] data, int start, int max) 
    {
      for(int i = start, j = 0; j < max && j < data.length && i < dest.length; i++, j++)    
        dest[i] = data[j]; 
    }

    /**
     * Writes up to max copies of paddingChar into dest from start, stopping at the end of dest.
     */
    protected static void insertPadding (byte[] dest, int start, byte paddingChar, int max) 
    {
      for(int i = start, j = 0; j < max && i < dest.length; i++, j++)
        dest[i] = paddingChar;
    }

    /**
     * Reads the byte as a value from 0 to 255, so (byte) 0xFF gives 255 instead of -1.
     */
    protected static int unsignedByteToInt(byte b) 
    {
      return (int) b & 0xFF;
    }

    /**
     * Keeps only the low 16 bits, high byte first, so 0x12345 gives {0x23, 0x45}.
     */
    protected static byte[] unsignedIntToByte(int b) 
    {
      byte[] arr = new byte[2];
      arr[0] = (byte)((b & 0xFF00) >> 8);
      arr[1] = (byte)(b & 0x00FF);
      return arr;
    }

    /**
     * Uses the same two-byte, high-byte-first layout as unsignedIntToByte; bits above the low 16
     * are dropped.
     */
    protected static byte[] unsignedLongToByte(long b) 
    {
      byte[] arr = new byte[2];
      arr[0] = (byte)((b & 0xFF00) >> 8);
      arr[1] = (byte)(b & 0x00FF);
      return arr;
    }

    /**
     * Returns the 16-byte MD5 digest of value, computed in a single call.
     */
    protected static byte[] getMD5(byte[] value) 
    throws NoSuchAlgorithmException,
    NoSuchProviderException 
    {
      return MessageDigest.getInstance("MD5", CryptoEngine.getJCEProviderName()).digest(value);
    }

  }
