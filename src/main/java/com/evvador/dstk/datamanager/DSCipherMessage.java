/*
 * Encrypts or decrypts a single input message with a symmetric CBC cipher, using a secret key
 * taken from a keystore and an all-zero IV. The encipher and decipher actions both go through
 * doCipher, which decodes the input according to dstkInputEncoding and gets the key through a
 * lazily built token manager. It then initialises the cached Cipher, runs it, and stores the
 * result in output, encoded according to dstkOutputEncoding. The fields input, output, token and
 * cipher hold state between calls, so setInputMessage must come before either action.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.DSUnsupportedEncodingException;
import com.evvador.dstk.codec.Base32;
import com.evvador.dstk.esb.DSCipherMediation;
import com.evvador.dstk.esb.DSMediationAction;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSMessageMediation;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * <P>
 * Symmetric Cipher encription/decription using a SecretKey picked from a KeyStore
 * </P>
 * <P>
 * Supported algorithm identifiers:
 *<PRE> 
 * 1.2.840.113549.3.7 TripleDES-CBC encription algorithm
 * 1.3.14.3.2.7  DES-CBC encription algorithm
 * 2.16.840.1.101.3.4.1.2 AES-128-CBC encription algorithm
 * 2.16.840.1.101.3.4.1.22 AES-192-CBC encription algorithm
 * 2.16.840.1.101.3.4.1.42 AES-256-CBC encription algorithm
 *</PRE></P>
 **/

public class DSCipherMessage extends DSManager implements DSMessageMediation,DSCipherMediation {
  private static DSTrc trc =
    DSLogFactory.getTrc("F_CIPHER", DSCMSMessage.class);

  private Object input;
  private Object output;
  private DSTokenManager token;
  private Cipher cipher;
  
  /**
   * Registers encipher and decipher as mediation actions 7 and 8, found by method name on the
   * runtime class. A failure is only logged, so the object is still constructed but has no
   * actions.
   */
  protected void initActions() {
    Class mediationClass = this.getClass();
    try {
      addAction(new DSMediationAction(7, mediationClass, "encipher"));
      addAction(new DSMediationAction(8, mediationClass, "decipher"));
    } catch (Exception ex) {
      trc.fatal("Cannot init Mediation actions", ex);
    }
  }

  public DSCipherMessage() {
    super();
    initActions();
  }

  DSCipherMessage(DSMediationFactory factory) {
    super(factory);
    initActions();
  }
  
 
  /**
   * Re-initialises the shared Cipher on every call, so one instance serves both modes. The key and
   * IV come from the current attributes, and the algorithm is fixed by the first getCipher call.
   */
  private Cipher getCipher(int opMode) throws DSKeyStoreNotFoundException,
  DSKeyStoreIOException,
  DSNoSuchProviderException,
  DSKeyStoreException,
  DSCertificateException,
  DSUnrecoverableKeyException,
  DSPasswordNotFoundException,
  NoSuchAlgorithmException,
  NoSuchPaddingException,
  InvalidKeyException,
  InvalidAlgorithmParameterException,
  NoSuchProviderException {
    DSTokenManager token = getTokenManager();
    Key key = token.getSecretKey().getPKI();
    IvParameterSpec zeroIv = getZeroIV();
    Cipher c = getCipher();
    c.init(opMode, key, zeroIv);
    return c;
  }
  
  /**
   * The Cipher is created once and cached, so later changes to the encryption algorithm are not
   * picked up by this instance.
   */
  private Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException{
    if (cipher == null) {
      String encrAlg = getEncryptionAlgorithm();
      // BC serves each OID listed above as its CBC cipher with PKCS#5 padding, so any input
      // length works (the JDK provider serves the AES ones without padding)
      cipher = Cipher.getInstance(encrAlg, "BC");
    }
    return cipher;
  }
  
  /**
   * Every failure, including bad encodings, key lookup errors and ClassCastException from
   * getInput, clears output and is rethrown as IllegalStateException.
   */
  private void doCipher(int mode) {
    
    try {
      DSJCEProvider.init();
      byte[] in = getInput();
      // Init the cipher with the key and a zero IV
      Cipher c = getCipher(mode);
      //    Size the OUT buffer for the whole IN buffer
      byte[] cipherText = new byte[c.getOutputSize(in.length)];
      // Encipher/decipher
      int ctLength = c.update(in, 0, in.length, cipherText, 0);
      // doFinal appends its bytes after those written by update, so ctLength becomes the total
      // number of bytes produced.
      ctLength += c.doFinal(cipherText, ctLength);
      // getOutputSize gives only an upper bound, and decryption can write fewer bytes (for example
      // an estimate of 32 with 20 actually written). The buffer is therefore trimmed to ctLength
      // before it is encoded.
      byte[] out = new byte[ctLength];
      System.arraycopy(cipherText, 0, out, 0, ctLength);
      this.output = getOutput(out);
    } catch (Exception ex) {
      this.output = null;
      if (trc.isFatalEnabled()) {
        trc.fatal("Error with symmetric cypher", ex);
      }
      throw new IllegalStateException("Error with symmetric cypher", ex);
    }
  }
  
  /**
   * Turns the input object into raw bytes according to dstkInputEncoding (BIN, B64, B32 or TEXT,
   * case-insensitive). An unrecognised encoding, or a mismatched input type, ends in
   * DSUnsupportedEncodingException.
   */
  private byte[] getInput() throws DSUnsupportedEncodingException {
    /* In input may be BASE64/32 or Binary String */
    String inputEnco = (String)getAttribute("dstkInputEncoding");
    String charset = (String)getAttribute("dstkInputCharset");
    try {
      /* Input may be
        BINARY
        BASE64
        BASE32
        TEXT
      */
      if (inputEnco == null || inputEnco.equalsIgnoreCase("BIN")) {
        // A null or BIN encoding expects the input to already be a byte array; any other type
        // fails here with ClassCastException.
        return (byte[])input;
      } else if (inputEnco.equalsIgnoreCase("B64")) {
        if (input instanceof byte[]) {
          return Base64.decode((byte[])input);
        } else if (input instanceof String) {
          if (charset == null) {
            return Base64.decode((String)input);
          } else {
            return Base64.decode(((String)input).getBytes("US-ASCII"));
          }
        }
      }
      // B64 input that is neither a byte array nor a String falls through to this point and ends
      // at the final throw.
      if(!inputEnco.equalsIgnoreCase("B32")) {
        if (inputEnco.equalsIgnoreCase("TEXT") && (input instanceof String)) {
          if (charset == null) {
            // With no charset set, the platform default charset is used.
            return ((String)input).getBytes();
          } else {
            return ((String)input).getBytes(charset);
          }
        }
      } else {
        if (input instanceof byte[]) {
          return Base32.decode((byte[])input);
        } else if (input instanceof String) {
          if (charset == null) {
            return Base32.decode((String)input);
          } else {
            return Base32.decode(((String)input).getBytes("US-ASCII"));
          }
        } else {
          // For B32 input of any other type, the cast is attempted as in the BIN case.
          return (byte[])input;
        }
      }
      throw new DSUnsupportedEncodingException(inputEnco, -531234816);
    } catch (UnsupportedEncodingException ex) {
      // A charset name the JVM does not know is reported together with the encoding, as
      // "encoding/charset".
      throw new DSUnsupportedEncodingException(inputEnco+"/"+charset, -531234816);
    }
  }
  
  /**
   * Encodes the result bytes according to dstkOutputEncoding. B64 and B32 give a String, TEXT
   * decodes the bytes as characters, and null or BIN returns the raw byte array.
   */
  private Object getOutput(byte[] bufOutput) throws DSUnsupportedEncodingException {
    /* In output may be BASE64/32 or Binary String */
    String outputEnco = (String)getAttribute("dstkOutputEncoding");
    // The output side reads the same charset attribute that the input side uses.
    String charset = (String)getAttribute("dstkInputCharset");
    try {
      /* Output may be
        BINARY
        BASE64
        BASE32
        TEXT
      */
      if (outputEnco == null || outputEnco.equalsIgnoreCase("BIN")) {
        return bufOutput;
      } else if (outputEnco.equalsIgnoreCase("B64")) {
        if (charset == null) {
          return new String(Base64.encode(bufOutput));
        } else {
          return new String(Base64.encode(bufOutput), "US-ASCII");
        }
      }
      if(outputEnco.equalsIgnoreCase("B32")) {
        if (charset == null) {
          return new String(Base32.encode(bufOutput));
        } else {
          return new String(Base32.encode(bufOutput), "US-ASCII");
        }
      } else if (outputEnco.equalsIgnoreCase("TEXT")) {
        if (charset == null) {
          return new String(bufOutput);
        } else {
          return new String(bufOutput, charset);
        }
      }
      throw new DSUnsupportedEncodingException(outputEnco, -531234816);
    } catch (UnsupportedEncodingException ex) {
      throw new DSUnsupportedEncodingException(outputEnco +"/"+ charset,
        -531234816);
    }
  }
  
 

  /**
   * Builds an all-zero IV sized to the cipher block: 8 bytes for the DES OIDs and 16 for the AES
   * OIDs. Any other OID throws, and doCipher wraps that into IllegalStateException.
   */
  private IvParameterSpec getZeroIV(){
    byte[] zeroIV = null;
    String algorithm = getEncryptionAlgorithm();
    if(algorithm.equals("1.3.14.3.2.7") // DES-CBC encription algorithm
    || algorithm.equals("1.2.840.113549.3.7") // DES-EDE3-CBC encription algorithm
    ){
      zeroIV = new byte[8];
  } else if(algorithm.equals("2.16.840.1.101.3.4.1.2") // AES-128-CBC encription algorithm
    || algorithm.equals("2.16.840.1.101.3.4.1.22") // AES-192-CBC encription algorithm
    || algorithm.equals("2.16.840.1.101.3.4.1.42") // AES-256-CBC encription algorithm
    ){
      zeroIV = new byte[16];
    } else {
      throw new IllegalArgumentException("Unsupported algorithm '"+algorithm+"' for generating zero IV");
    }
    return new IvParameterSpec(zeroIV);
  }
  
  /**
   * Builds the token manager once from the key alias, keystore name and keystore type attributes.
   * Later changes to those attributes have no effect on this instance.
   */
  private DSTokenManager getTokenManager() {
    if (token == null) {
      String alias = (String)getAttribute("dstkKeyAlias");
      /* Build the token out of the ALIAS */
      String keyStoreAlias = (String)getAttribute("dstkMyTokenName");
      String keyStoreType = (String)getAttribute("dstkMyTokenType");
      DSSigner dflt = new DSSigner(alias,
          keyStoreType, keyStoreAlias, null);
      token = new DSJavaKeyStore(dflt);
    }
    return token;
  }
  
  /**
   * Decript Message 
   */
  public void decipher() {
    doCipher(Cipher.DECRYPT_MODE);
  }
  
  /**
   * Encript Message 
   */
  public void encipher() {
    doCipher(Cipher.ENCRYPT_MODE);
  }
  
  /**
   * Sets the input, runs the inherited exec() and returns whatever output holds afterwards. If
   * that run invokes neither action, the value is a stale or null output.
   */
  public Object exec(Object inputMessage)
                     throws Exception {
    setInputMessage(inputMessage);
    exec();
    return getOutputMessage();
  }
  
  public Object exec(Object[] inputMessage)
                       throws Exception {
      // Only the first element is used. An empty array throws ArrayIndexOutOfBoundsException.
      return exec(inputMessage[0]);
  }

  public Object getInputMessage() {
    return input;
  }

  /**
   * Index 0 is the only valid position. Any other index throws IndexOutOfBoundsException.
   */
  public Object getInputMessage(int idx)
  {
    if (idx == 0) {
      return input;
    }
    throw new IndexOutOfBoundsException(getClass()+" supports a single Input at pos 0");
  }
  
  public Object getOutputMessage() {
    return output;
  }
  
  public void setInputMessage(Object input) {
    this.input = input;
  }
  
  /**
   * Keeps the same single-slot rule as getInputMessage(int): only index 0 is stored.
   */
  public void setInputMessage(Object input, int idx)
  {
    if (idx == 0) {
      this.input = input;
    } else {
      throw new IndexOutOfBoundsException(getClass()+" supports a single Input at pos 0");
    }
  }

  
 }
