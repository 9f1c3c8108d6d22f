// Stand-in for the TLS library's CompressionMethod (outside code that can't be had): the base of
// the record compression methods, known by their id.
package iaik.security.ssl;

import java.util.zip.DataFormatException;

public abstract class CompressionMethod {

  private String name;
  private int id;

  protected CompressionMethod(String name, int id) {
    this.name = name;
    this.id = id;
  }

  public int getID() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean equals(Object obj) {
    return (obj instanceof CompressionMethod) && ((CompressionMethod) obj).id == id;
  }

  public int hashCode() {
    return id;
  }

  public String toString() {
    return name;
  }

  /** Compresses len bytes of src into dst (may be the same array) and returns the new length. */
  public abstract int compress(byte[] src, int offset, int len, byte[] dst, int dstOffset)
    throws DataFormatException;

  /** Decompresses len bytes of src into dst (may be the same array) and returns the new length. */
  public abstract int decompress(byte[] src, int offset, int len, byte[] dst, int dstOffset)
    throws DataFormatException;
}
