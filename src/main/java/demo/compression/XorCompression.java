package demo.compression;

import iaik.security.ssl.CompressionMethod;

/**
* A demonstration CompressionMethod for testing.
* This CompressionMethod simply xors all data with 0xaa,
* another call of one of its methods with the respective decompress
* will simply decompress the data back to its original value.
*/
public class XorCompression extends CompressionMethod {

  private final static String name = "XOR Compression Demo";
  private final static int id = 0x80;

  /**
   * XOR with the same constant is its own inverse, so compress and decompress do the same thing
   * and output length always equals inLen.
   */
  private final static byte xor = (byte) 0xaa;

  public XorCompression () {
    super(name, id);
  }

  /**
   * out needs room for inLen bytes from outOff. In-place use works when inOff equals outOff.
   */
  public int decompress(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
    for (int i = 0; i < inLen; i++) {
      out[outOff + i] = (byte) (in[inOff + i] ^ xor);
    }
    return inLen;
  }

  public int compress(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
    for (int i = 0; i < inLen; i++) {
      out[outOff + i] = (byte) (in[inOff + i] ^ xor);
    }
    return inLen;
  }

}
