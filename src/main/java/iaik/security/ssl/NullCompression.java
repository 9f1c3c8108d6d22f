/*
 * Supplies a compression method named "NULL" with id 0, whose compress and decompress leave dest
 * untouched and only return the input length.
 */
package iaik.security.ssl;

import java.io.Serializable;

/**
 * Implements SSL NULL compression algorithim.
 */
public class NullCompression extends CompressionMethod
  implements Serializable {

  private static final String name = "NULL";
  private static final int id = 0;

  NullCompression () {
    super(name, id);
  }

  /**
   * Gives the same pass-through behaviour under whatever name and id are passed in.
   */
  NullCompression (String name, int id) {
    super(name, id);
  }

    public int compress(byte[] src, int offset, int len, byte[] dest, int destOffset) {
        return len;
    }

    public int decompress(byte[] src, int offset, int len, byte[] dest, int destOffset) {
        return len;
    }
}
