package iaik.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The ExtensionOutputRecord class is used to write objects to an internal buffer as SSLv3 records.
 */
class ExtensionOutputRecord extends ByteArrayOutputStream {

  /**
   * A single 0 byte representing an empty Vector_UInt8.
   */
  final static byte UINT8_LENGTH_FIELD = 0x00;

  /**
   * Byte array with two 0 bytes representing an empty Vector_UInt16.
   */
  final static byte[] UINT16_LENGTH_FIELD = {0x00, 0x00};


  /**
   * Creates a new output record with an initial capacity of 32 bytes.
   */
  public ExtensionOutputRecord() {
    super();
  }

  /**
   * Creates a new output record with a specified initial capacity.
   *
   * @param size the initial amount of memory to allocate in bytes.
   */
  ExtensionOutputRecord(final int size) {
    super(size);
  }


  /**
   *
   * @return the internal byte array of this ByteArrayOutputStream.
   */
  byte[] getInternalByteArray() {
    // Returns the live buffer, not a copy. It may be longer than count, and only the first count
    // bytes are written data. A later write that grows the stream replaces buf, so a reference
    // kept from here then no longer sees new bytes.
    return this.buf;
  }

  /**
   * Creates a ByteArrayInputStream that points to a buffer associated with this ByteArrayOutputStream. The buffer is
   * not copied, so any changes to this ByteArrayOutputStream will reflect in the ByteArrayInputStream.
   *
   * @return the input stream of the internal buffer
   */
  ByteArrayInputStream getInputStream() {
    // The stream shares buf but its length is fixed at count now. Positional overwrites below that
    // length show through, while bytes appended later do not.
    return new ByteArrayInputStream(this.buf, 0, this.count);
  }

  /**
   * Writes the specified byte to the internal buffer.
   *
   * @param b the byte to be written to this ByteArrayOutputStream.
   * @param pos position in buffer
   */
  synchronized void write(final int b, final int pos) {
    // Positional writes only overwrite bytes already written. They never extend the stream, so
    // count is unchanged.
    if (pos >= this.count) {
      throw new IndexOutOfBoundsException("Writing into buffer only allowed for pos < count!");
    }
    // Only the low 8 bits are kept, e.g. 0x1FF is stored as 0xFF.
    this.buf[pos] = (byte)b;
  }

  /**
   * Writes the contents of the specified byte array into this ByteArrayOutputStream, overwriting the already written
   * data starting at position <code>pos</code>.
   *
   * @param b   the data to be written.
   * @param pos the position in the buffer
   */
  synchronized void write(final byte[] b, final int pos) {
    write(b, 0, b.length, pos);
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code> into this
   * ByteArrayOutputStream, overwriting the already written data starting at position <code>pos</code>.
   *
   * @param b   the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   * @param pos the position in the buffer
   */
  synchronized void write(final byte[] b, final int off, final int len, final int pos) {
    // check bounds for b and pos
    if (pos < 0) {
      throw new IndexOutOfBoundsException("pos must not be negative!");
    }
    if ((off < 0) || (len < 0) || (off + len > b.length)) {
      throw new IndexOutOfBoundsException("b out of bounds.");
    }

    // A zero-length write skips the count check, so pos equal to count is accepted when len is 0.
    if (len > 0) {
      if (pos + len > this.count) {
        throw new IndexOutOfBoundsException("Writing into buffer only allowed for pos+len <= count!");
      }
      System.arraycopy(b, off, this.buf, pos, len);
    }
  }

  /**
   * Write an 8 bit unsigned int
   *
   * @param value the int to write
   * @throws java.io.IOException
   */
  void writeUInt8(final int value) throws IOException {
    this.write(value);
  }

  /**
   * Write an 8 bit unsigned int
   *
   * @param value int to write
   * @param pos   the position in the buffer to write to
   * @throws java.io.IOException
   */
  void writeUInt8(final int value, final int pos) throws IOException {
    this.write(value, pos);
  }

  /**
   * Write a 16 bit unsigned int
   *
   * @param value int to write
   * @throws java.io.IOException
   */
  void writeUInt16(final int value) throws IOException {
    // Big-endian with bits above 16 dropped, e.g. 0x1234 writes 0x12 then 0x34.
    this.write((byte)(value >> 8));
    this.write((byte)value);
  }

  /**
   * Write a 16 bit unsigned int
   *
   * @param value int to write
   * @param pos   position in the buffer to write to
   * @throws java.io.IOException
   */
  void writeUInt16(final int value, final int pos) throws IOException {
    // Both pos and pos+1 must already be below count.
    this.write((byte)(value >> 8), pos);
    this.write((byte)value, pos+1);
  }

  /**
   * Write a 24 bit unsigned int
   *
   * @param value the int to write
   * @throws java.io.IOException
   */
  void writeUInt24(final int value) throws IOException {
    // Big-endian with bits above 24 dropped, e.g. 0x010203 writes 0x01 0x02 0x03.
    this.write((byte)(value >> 16));
    this.write((byte)(value >> 8));
    this.write((byte)value);
  }

  /**
   * Write a 32 bit unsigned int
   *
   * @param value the int to write
   * @throws java.io.IOException
   */
  void writeUInt32(final int value) throws IOException {
    this.write((byte)(value >> 24));
    this.write((byte)(value >> 16));
    this.write((byte)(value >> 8));
    this.write((byte)value);
  }

  /**
   * Write an array of UInt8
   *
   * @param in array of UInt8
   * @throws java.io.IOException
   */
  void writeUInt8Array(final byte[] in) throws IOException {
    // Null and empty both encode as a single zero length byte, so a reader cannot tell them apart.
    if ((in == null) || (in.length == 0)) {
      this.writeUInt8(0);
    } else {
      // The length field keeps only the low 8 bits, so arrays must be at most 255 bytes long.
      this.writeUInt8(in.length);
      this.write(in, 0, in.length);
    }
  }

  /**
   * Write an array of UInt8
   *
   * @param in  array of UInt8
   * @param pos the position of the array's length in the buffer
   * @throws java.io.IOException
   */
  void writeUInt8Array(final byte[] in, final int pos) throws IOException {
    if ((in == null) || (in.length == 0)) {
      this.writeUInt8(0, pos);
    } else {
      this.writeUInt8(in.length, pos);
      // Data starts right after the one-byte length, so the whole range up to pos+1+length must
      // already be written.
      this.write(in, 0, in.length, pos+1);
    }
  }

  /**
   * Write an array of UInt16
   *
   * @param in array of UInt16
   * @throws java.io.IOException
   */
  void writeUInt16Array(final byte[] in) throws IOException {
    if ((in == null) || (in.length == 0)) {
      this.writeUInt16(0);
    } else {
      // The length field holds 16 bits, so arrays must be at most 65535 bytes long.
      this.writeUInt16(in.length);
      this.write(in, 0, in.length);
    }
  }

  /**
   * Write an array of UInt16
   *
   * @param in  array of UInt16
   * @param pos the position of the array's length in the buffer
   * @throws java.io.IOException
   */
  void writeUInt16Array(final byte[] in, final int pos) throws IOException {
    if ((in == null) || (in.length == 0)) {
      this.writeUInt16(0, pos);
    } else {
      this.writeUInt16(in.length, pos);
      // Data follows the two-byte length at pos.
      this.write(in, 0, in.length, pos+2);
    }
  }

  /**
   * Write an array of UInt24
   *
   * @param in array of UInt24
   * @throws java.io.IOException
   */
  void writeUInt24Array(final byte[] in) throws IOException {
    if ((in == null) || (in.length == 0)) {
      this.writeUInt24(0);
    } else {
      // The length field holds 24 bits, so the limit is 16777215 bytes.
      this.writeUInt24(in.length);
      this.write(in, 0, in.length);
    }
  }

}
