package iaik.security.ssl;

import java.security.MessageDigest;

import javax.crypto.Mac;

/**
 * This class is used to add or verify the MAC in the message layer protocol
 * messages. It uses MD5 or SHA for the MAC in case of SSL and HMAC for TLS.
 */
class MAC {

  // MAC construction modes, ordered by protocol version
  private static final int SSL_V2 = 2;
  /**
   * The numeric order SSL_V2 < SHA_MD5 < SSL_TLS matters, since compute, add and verify choose the
   * construction by comparing against these values.
   */
  private static final int SHA_MD5 = 768;
  private static final int SSL_TLS = 769;

  private int activeVersion = SHA_MD5;
    /**
     * write_MAC_secret in SSL
     */
  private byte[] write_MAC_secret;
  private byte[] sequenceNumber;

    /**
     * padding used for SSL MAC computing
     */
  private byte[] pad_1, pad_2;
  private int hash_size;

  private MessageDigest md;
  private Mac hmac;

    //provide SSLv3 MAC construction compatibility
  MAC (MessageDigest md, byte[] pad1, byte[] pad2) {
    this.md = md;
    this.pad_1 = pad1;
    this.pad_2 = pad2;
    this.sequenceNumber = new byte[8];
    // Digesting empty input only measures the output length; it also leaves the digest reset for
    // the first MAC.
    this.hash_size = md.digest().length;
  }


  MAC(Mac mac) {
    this.activeVersion = SSL_TLS;
    this.hmac = mac;
    //max sequence number = 2^64-1 > Long.MAX_VALUE
    //set SSL or TLS sequence number to 0
    this.sequenceNumber = new byte[8];
    this.hash_size = mac.getMacLength();
  }

    /** SSLv2 MAC construction with a 32-bit sequence number */
    MAC (MessageDigest md, int initialSequenceNumber) {
        this.activeVersion = SSL_V2;
        this.md = md;
        this.pad_1 = null;
        this.pad_2 = null;

        this.sequenceNumber = new byte[4];
        sequenceNumber[3] = (byte) initialSequenceNumber;
        this.hash_size = md.digest().length;
    }

  int getMacSize() {
    return this.hash_size;
  }

  /**
   * The size must not exceed the computed MAC length, or the copy in add throws.
   */
  void setMacSize(int size) {
    this.hash_size = size;
  }

  void init(byte[] writeMACSecret) {
    this.write_MAC_secret = writeMACSecret;
  }

    /**
     * The sequence number is a big-endian counter.<br>
     * It gets incremented after every message.
     */
  private void incrementSequenceNumber() {
        // Carry ripples from the last byte, e.g. 00 00 00 FF becomes 00 00 01 00; all FF wraps to
        // zero.
        for (int i = sequenceNumber.length-1, n; i >= 0; i--)
          if ((n = ++sequenceNumber[i]) != 0) break;
  }

  private byte[] compute(byte[] data, int offset, int length) {
    if (activeVersion >= SSL_TLS) {
      hmac.update(sequenceNumber);
      /*
       * increment sequence number, so that next invocation does not have
       * the same seqeunce number
       */
      incrementSequenceNumber();

      // Header bytes are always read from data[0..3), whatever the offset; the length follows
      // big-endian, e.g. 300 gives 0x01 0x2C.
      hmac.update(data, 0, 3);
      hmac.update((byte) (length >> 8));
      hmac.update((byte) length);
      hmac.update(data, offset, length);
      return hmac.doFinal();
    }

    else if (activeVersion < SHA_MD5) {
      md.update(write_MAC_secret);
      md.update(data, offset, length);
      md.update(sequenceNumber);
      //increment sequence number, so that next computation does not
      //have the same sequence number
      incrementSequenceNumber();
      return md.digest();
    }

    else { //SSL MAC Compatibility
      // The result is hash(secret, pad_2, hash(secret, pad_1, seq, type, length, data)); reusing
      // data for the inner hash leaves the caller's array untouched.
      md.update(write_MAC_secret);
      md.update(pad_1);
      md.update(sequenceNumber);
      //increment sequence number, so that next invocation does not have
      //the same sequence number
      incrementSequenceNumber();
      md.update(data[0]);
      md.update((byte) (length>>8));
      md.update((byte) length);
      md.update(data, offset, length);
      data = md.digest();
      md.update(write_MAC_secret);
      md.update(pad_2);
      md.update(data);
      return md.digest();
    }
  } //compute


  /**
   * Calculate MAC for these data and append the MAC to the data.
   * @param data data for MAC computing.
   * @param offset start index for MAC computing
   * @param length length of data
   * @return the new length of data including MAC
   */
  int add(byte[] data, int offset, int length) {
    if (activeVersion >= SHA_MD5) {
      System.arraycopy(compute(data, offset, length), 0,
                       data, offset + length, hash_size);
      length += hash_size;
    } else {
      byte[] MAC = compute(data, offset, length);
      // The SSLv2 MAC goes before the data, so offset must be at least hash_size.
      System.arraycopy(MAC, 0, data, offset - hash_size, hash_size);
    }
    return length;
  }

  /**
   * Verify MAC of data
   * @param data data to check.
   * @param offset start index for MAC computing
   * @param length length of data including MAC.
   * @return if MAC was correct: the new length of data without MAC otherwise -1:
   */
  int verify(byte[] data, int offset, int length) {
    if (activeVersion >= SHA_MD5) {
      // The sequence number advances even when the check fails.
      length -= hash_size;
      byte[] hash = compute(data, offset, length);
      if (!Utils.equalsBlock(hash, 0, data, offset+length, hash_size)) {
            return -1;
          }
    } else {
      byte[] hash = compute(data, offset, length);
      if (!Utils.equalsBlock(hash, 0, data, offset-hash_size, hash_size)) {
            return -1;
          }
    }
    return length;
  }

}
