package iaik.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.DataFormatException;

import javax.crypto.Cipher;

/**
 * InputRecord.java -- SSL record reader.
 * It is a ByteArrayInputStream because it needs the
 * field pos (the position in the sequence of bytes
 * where reading should take place).
 */
class InputRecord extends ByteArrayInputStream
{

  /**
   * Debug flag.
   */
  private final static boolean DEBUG = false;

  /**
   * Flag, if to show receive messages in client session monitor
   */
  private static final boolean SHOW_RECEIVE_MESSAGE = false;

  /**
   * Constant denoting the record's format is unknown.
   */
  private static final int RECORD_INITIAL = 1;

  /**
   * Constant denoting the record's format is SSL 2.
   */
  private static final int RECORD_VERSION2 = 2;

  /**
   * Constant denoting the record's format is SSL 3.
   */
  private static final int RECORD_VERSION3 = 3;

  /**
   * Constant denoting the InputRecords state is reset
   * for error correction reasons.
   */
  private static final int RECORD_ERROR = 4;

  /**
   * Length of a SSL message header (3 bytes length for version 2,
   * 5 bytes for version 3).
   */
  final static int SSL3_HEADER_LENGTH = 5;

  /**
   * The input stream from where bytes are read.
   */
  InputStream inputStream;

  /**
   * The ssl transport.
   */
  private SSLTransport transport;

  /**
   * The output record.
   */
  private OutputRecord outputRecord;

  /**
   * One of {@link #RECORD_INITIAL}, {@link #RECORD_VERSION2} or
   * {@link #RECORD_VERSION3}.
   */
  private int recordFormat;

  /**
   * The index where the hashing should start.
   */
  private int last;

  /**
   * The cipher for decryption.
   */
  private Cipher read_cipher;

  /**
   * The verificator for the message authentication codes.
   */
  private MAC read_mac;

  /**
   * The compression method.
   */
  private CompressionMethod compression;

  /**
   * The SSL version of the current conversation.
   */
  private int activeVersion;

  /**
   * The type of the read cipher (2 denotes a block cipher).
   */
  private int cipher_type;

  /**
   * The block size of the decryption cipher.
   */
  private int blockSize;

  /**
   * The number of SSL 2 messages read so far.
   */
  private int sequenceNumber;

  /**
   * Flag denoting whether we are currently reading the SSL header.
   */
  boolean readingHeader;

  /** The number of data records read so far. */
  int dataRecordsRead;

  /** The number of data bytes read so far. */
  int dataBytes;

  /** The number of application data bytes read on the plain. */
  int dataBytesNet;

  /** The number of non-data records read so far. */
  int otherRecordsRead;

  /** The number of non-data bytes read so far (including record headers). */
  int otherBytes;

  /**
   * MD5 hash calculator.
   */
  private MessageDigest md5_hash;

  /**
   * SHA hash calculator.
   */
  private MessageDigest sha_hash;

  /**
   * The Cipher's initialization vector.
   */
  private byte[] IV;

  /**
   * Flag, whether a record overflow alert shall be send.
   */
  private boolean send_record_overflow;

  /**
   * Creates a new InputRecord.
   * @param sslTransport the transport using this object.
   * @param bufferSize the size of the buffer in bytes
   * @param sendRecordOverflowAlert if a record overflow alert shall be send
   * @exception IOException if an error occurs.
   */
  InputRecord(SSLTransport sslTransport, int bufferSize, boolean sendRecordOverflowAlert)
    throws IOException
  {
    super(new byte[bufferSize]);
    transport = sslTransport;
    inputStream = transport.getSocketInputStream();
    outputRecord = transport.getOutputRecord();
    recordFormat = RECORD_INITIAL;
    activeVersion = 0;
    send_record_overflow = sendRecordOverflowAlert;
  }

  /**
   * Read data stored in the byte[] array
   * @param tlsData the byte[] with the data
   */
  InputRecord(byte[] tlsData)
  {
    super(tlsData);
  }

  /**
   * Set the hash enignes.
   *
   * @param md5Hash the MD5 hash engine.
   * @param shaHash the SHA hash engine.
   */
  void setHashEngines(MessageDigest md5Hash, MessageDigest shaHash)
  {
    md5_hash = md5Hash;
    sha_hash = shaHash;
  }

  /**
   * Informs the input record, about the SSL version.
   * @param activeVersion the SSL version of the current conversation.
   */
  void setVersion(int activeVersion)
  {
    this.activeVersion = activeVersion;
    // 768 = SSL 3.0
    if (activeVersion >= 768) {
      recordFormat = RECORD_VERSION3;
    } else {
      recordFormat = RECORD_VERSION2;
    }
  }
  
  /**
   * Get the current sequence number.
   * @return int The number of SSL 2 messages read so far.
   */
  int getSequenceNumber()
  {
    return sequenceNumber;
  }
  
  /**
   * Reads an unsigned 8 bit value.
   * @return the value read.
   * @exception IOException if an I/O error occurs.
   */
  int readUInt8() throws IOException
  {
    return readN();
  }

  /**
   * Reads an unsigned 16 bit value.
   * @return the value read.
   * @exception IOException if an I/O error occurs.
   */
  int readUInt16() throws IOException
  {
    int i = readUInt8();
    return i << 8 | readUInt8();
  }

  /**
   * Reads an unsigned 24 bit value.
   * @return the value read.
   * @exception IOException if an I/O error occurs.
   */
  int readUInt24() throws IOException
  {
    int i = readUInt16();
    return i << 8 | readUInt8();
  }

  /**
   * Reads an unsigned 32 bit value.
   * @return the value read.
   * @exception IOException if an I/O error occurs.
   */
  int readUInt32() throws IOException
  {
    int i = readUInt16();
    return i << 16 | readUInt16();
  }

  /**
   * Reads an array of bytes with 8 bit length.
   * @return the array read.
   * @exception IOException if an I/O error occurs.
   */
  byte[] readUInt8Array() throws IOException
  {
    byte[] out = new byte[readUInt8()];
    readN(out);
    return out;
  }

  /**
   * Reads an array of bytes with 16 bit length.
   * @return the array read.
   * @exception IOException if an I/O error occurs.
   */
  byte[] readUInt16Array() throws IOException
  {
    byte[] out = new byte[readUInt16()];
    readN(out);
    return out;
  }

  /**
   * Reads an array of bytes with 24 bit length.
   * @return the array read.
   * @exception IOException if an I/O error occurs.
   */
  byte[] readUInt24Array() throws IOException
  {
    byte[] out = new byte[readUInt24()];
    readN(out);
    return out;
  }

  /**
   * Reads an unsigned 8 bit value. Takes care of getting
   * other SSL messages if this one is exhausted.
   * @return the value read.
   * @exception IOException if an I/O error occurs.
   */
  int readN() throws IOException
  {
    int ch = read();
    if (ch == -1)
    {
      // we have to check whether the Transport is already initialized
      // so that we do not update any hashes prematurely
      if ((transport != null) &&
          ((transport.state == 2) ||
           (transport.state == 4)) &&
          (md5_hash != null) && (sha_hash != null))
      {
        try
        {
          updateHashes(md5_hash, sha_hash);
        } catch (ArrayIndexOutOfBoundsException ex)
        {
          throw new SSLException("Invalid SSL message (EOF)!");
        }
      }
      readSSLMessage();
      ch = read();
    }
    if (ch == -1)
    {
      throw new SSLException("Invalid SSL message (EOF)!");
    }
    return ch & 0xFF;
  }

  /**
   * Reads data to the given array.
   * @param b the array where data will be stored.
   * @return the number of characters read.
   * @exception IOException if an I/O error occurs.
   */
  int readN(byte[] b) throws IOException
  {
    return readN(b, 0, b.length);
  }

  /**
   * Reads data to the given array.
   * @param b the array where data will be stored.
   * @param off the offset to start reading.
   * @param len the number of chars to read.
   * @return the number of characters read.
   * @exception IOException if an I/O error occurs.
   */
  int readN(byte[] b, int off, int len) throws IOException
  {
    int n = 0;
    if (len > 0)
    {
      n = read(b, off, len);
      if (n == -1)
      {
        throw new SSLException("Invalid SSL message (EOF)!");
      }
      int r;
      while (n < len)
      {
        // the Transport may already been closed (after receiving close notify)
        if ((transport != null) &&
            ((transport.state == 2) ||
             (transport.state == 4))
             && (md5_hash != null) && (sha_hash != null))
        {
          try
          {
            updateHashes(md5_hash, sha_hash);
          } catch (ArrayIndexOutOfBoundsException ex)
          {
            throw new SSLException("Invalid SSL message (EOF)!");
          }
        }
        readSSLMessage();
        r = read(b, off+n, len - n);
        if (r == -1)
        {
          throw new SSLException("Invalid SSL message (EOF)!");
        }
        n += r;
      }
    }
    return n;
  }

  /**
   * Starts the use of a new Cipher (as a consequence of a change_cipher_spec
   * message).
   * @param readCipher the Cipher for reading messages.
   * @param readMAC the MAC for authenticating messages.
   * @param type the cipher type (2 denotes a block cipher).
   * @param compressionMethod the compression method.
   */
  void changeCipherSpec(Cipher readCipher, MAC readMAC, int type,
                        CompressionMethod compressionMethod)
  {
    read_cipher = readCipher;
    if (read_cipher != null)
    {
      blockSize = read_cipher.getBlockSize();
      IV = new byte[blockSize];
    }
    read_mac = readMAC;
    cipher_type = type;
    if (compressionMethod.getID() != 0)
    {
      compression = compressionMethod;
    }
  }

  /**
   * Updates the hash engines.
   * @param md1 the MD5 hash engine.
   * @param md2 the SHA hash engine.
   */
  void updateHashes(MessageDigest md1, MessageDigest md2)
  {
    int len = pos - last;
    if (len > 0)
    {
      md1.update(buf, last, len);
      md2.update(buf, last, len);
      last = pos;
    }
  }

  int messageAvailable()
    throws IOException
  {
    return inputStream.available();
  }

  /**
   * Reads the next SSL message from the input stream.
   * @return the message's type.
   * @exception IOException if an I/O error occurs.
   */
  int readSSLMessage()
    throws IOException
  {
    readingHeader = true;
    boolean skipTwo = false;
    if (recordFormat == RECORD_INITIAL)
    {
      // we have to read the first two bytes of the header
      // in order to check the format (e.g. a plain TCP/IP message
      // could lead to wrong reading of the length of the SSL message which
      // in turn leads to a BadRecordMACException!)
      Utils.readN(inputStream, buf, 0, 2);
      readingHeader = false;
      skipTwo = true;

      // handshake (22) or alert (21) record
      if ((buf[0] == 22) || (buf[0] == 21))
      {
        // must be V3 protocol
        recordFormat = RECORD_VERSION3;
      }
      else if((buf[0] & 0x80) == 0)
      {
        // throw an exception if the first bit is not set
        throw new SSLException("Invalid SSL message, peer seems to be talking plain!");
      } else
      {
        // otherwise we treat it as a V2 Message
        recordFormat = RECORD_VERSION2;
      }
    }
    if (recordFormat == RECORD_VERSION2)
    {
      return readSSLMessageV2(skipTwo);
    }
    else if (recordFormat == RECORD_VERSION3)
    {
      int retValue;
      // skip empty application data (23) records
      do
      {
        retValue = readSSLMessageV3(skipTwo); 
      } while ((retValue == 23) && 
               ((count - pos) == 0));
      return retValue;
    } else
    {
      throw new SSLException("Unknown record version!");
    }
  }

  /**
   * Reads the next SSL message from the input stream (SSL version 2).
   * @param skipTwo if the first two bytes have been already read.
   * @return the message's type.
   * @exception IOException if an I/O error occurs.
   */
  private int readSSLMessageV2(boolean skipTwo) throws IOException
  {
    if (!skipTwo)
    {
      try
      {
        Utils.readN(inputStream, buf, 0, 2);
      } catch (EOFException e)
      {
        // in case the other side missbehaves and just closes the socket..
        // we treat is a close_notify
        transport.shutdown(true, false);
        return 257;
      }
    }
    readingHeader = false;

    int len = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
    int headerLength;

    int paddingLength;
    if ((len & 0x8000) != 0)
    {
      headerLength = 2;
      len &= 0x7fff;
      // check for not enough space in the receive buffer for this kind of
      // msg -- we just increase the receive buffer and proceed instead of
      // sending an alert
      ensureV2BufferSize(2 + len);
      Utils.readN(inputStream, buf, 2, len);
      paddingLength = 0;
    } else
    {
      headerLength = 3;
      len &= 0x3fff;
      ensureV2BufferSize(3 + len);
      Utils.readN(inputStream, buf, 2, len + 1);
      paddingLength = buf[2] & 0xFF; // read length of padding
    }

    pos = headerLength;
    if (read_cipher != null)
    {
      try 
      {
        read_cipher.update(buf, pos, len, buf, pos);
      } catch (Exception e) {
        throw new SSLException("V2 message decryption error: " + e);
      }
      int macSize = read_mac.getMacSize();
      if (macSize + paddingLength > len) {
        throw new SSLException("V2 mac verification error");
      }
      pos = headerLength + macSize;
      len -= macSize;
      if ((read_mac.verify(buf, pos, len)) < 0) {
        throw new SSLException("V2 mac verification error");
      }
      len -= paddingLength;
    }
    count = pos + len;
    last = headerLength;
    sequenceNumber++;
    return 257;
  }

  /**
   * Increases the receive buffer for an SSL 2 record if required,
   * keeping the two header bytes already read.
   * @param size the number of bytes the buffer has to hold.
   */
  private void ensureV2BufferSize(int size)
  {
    if (size > buf.length)
    {
      byte[] newBuf = new byte[Math.max(0x8000, size)];
      newBuf[0] = buf[0];
      newBuf[1] = buf[1];
      buf = newBuf;
    }
  }

  /**
   * Reads the next SSL message from the input stream (SSL versions 3 - TLS).
   * @param skipTwo if the first two bytes have been already read.
   * @return the message's type.
   * @exception IOException if an I/O error occurs.
   */
  private int readSSLMessageV3(boolean skipTwo)
    throws IOException
  {
    // first read the SSL header (length 5 at most)
    int skip = skipTwo ? 2 : 0;
    Utils.readN(inputStream, buf, skip, SSL3_HEADER_LENGTH - skip);
    readingHeader = false;
    int version = ((buf[1] & 0xFF) << 8) | (buf[2] & 0xFF);
    int length = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);

    // accept only SSL 3.x records matching the negotiated version (if any)
    if ((version & 0xFF00) == 768 &&
        (activeVersion == 0 || version == activeVersion))
    {
      // ok, now read the message in the given length
      // check the length of the buffer, that could be not enough
      if ((length + 5) > buf.length)
      {
        // allocate a new buffer if possible - otherwise send an alert
        if (send_record_overflow)
        {
          this.outputRecord.sendAlert(2, 22);
          throw new SSLException("Invalid SSL message, too long: " + length
            , 2, 22, false);
        } else
        {
          try
          {
            // allocate a new buffer with the length of the TLS message
            byte[] tmpBuf = new byte[length + 5 + 1024]; // add some bytes to
                                                         // be more safe...
            // copy the current buffer to the new buffer
            System.arraycopy(buf, 0, tmpBuf, 0, 5);  // should copy the header
            // set the buffer to be the new buffer
            buf = tmpBuf;
          } catch (Throwable t)
          {
            // catch any exception that may happens, however we only expect
            // an OutOfMemoryError to occur --> send an alert
            this.outputRecord.sendAlert(2, 22);
            throw new SSLException("Invalid SSL message, too long: " + length
              , 2, 22, false);
          }
        }
      }
      Utils.readN(inputStream, buf, 5, length);

      if (buf[0] == 23)
      {
        dataRecordsRead++;
        dataBytes+=(length+5);
      } else
      {
        otherRecordsRead++;
        otherBytes+=(length+5);
      }
      try
      {
        String paddingError = null;
        if (read_cipher != null)
        {
          int start = 5;
          // from TLS 1.1 (770) on each record starts with an explicit IV block,
          // which is decrypted into IV and skipped
          if (activeVersion >= 770)
          {
            read_cipher.update(buf, start, blockSize, IV, 0);
            start += blockSize;
            length -= blockSize;
          }
          length = read_cipher.update(buf, start, length, buf, 5);
          // check for padding errors regarding BAD_RECORD_MAC
          if (cipher_type == 2)
          {
            try
            {
              length = unpad(buf, 5, length);
            } catch (SSLPaddingException ex)
            {
              paddingError = ex.getMessage();
              // as we do not know, how many bytes read really contained padding
              // bytes, we estimate the length to still compute the MAC
              length = getLengthOfUnpaddedMessage(read_mac, length, ex.getLength());
            } catch (Exception ex)
            {
              // append the padding error text to the bad record MAC exception
              paddingError = ex.getMessage();
              // the padding length is unknown, so estimate it from the
              // full length of the message
              length = getLengthOfUnpaddedMessage(read_mac, length, length); // just an unsecure dumb calculation(!)
            }
          }
        }
        if (read_mac != null)
        {
          length = read_mac.verify(buf, 5, length);
          if (length < 0)
          {
            // send alert (fatal, bad_record_mac)
            outputRecord.sendAlert(2, 20);
            throw new SSLException((paddingError != null) ? paddingError : "Bad Record MAC.",
                                   2,
                                   20, false);
          }
        }
        // a padding error occured
        if (paddingError != null)
        {
          outputRecord.sendAlert(2, 20);
          throw new SSLException(paddingError,
                                 2,
                                 20, false);
        }
        if (compression != null)
        {
          length = compression.decompress(buf, 5, length, buf, 5);
        }
      } catch (DataFormatException ex)
      {
        throw new SSLException("Unable to decompress incoming SSL message: " +
                               ex.toString());
      } catch (SSLException ex)
      {
        // propagate SSL exceptions
        throw ex;
      } catch (Exception ex)
      {
        // other exceptions come mostly from the underlying cipher engines
        throw new SSLException("Unable to process incoming SSL message: " +
                               ex.toString());
      }
      count = 5 + length;
      pos = 5;
      last = 5;
      // count the plain application data bytes
      if (buf[0] == 23)
      {
        dataBytesNet += length;
      }
      return buf[0];
    } else
    {
      // the other fields of this Record do not matter any more
      // because if the version check fails we send a fatal alert
      this.outputRecord.sendAlert(2, 50);
      throw new SSLException("Record version mismatch: " + Utils.toString(version)
        , 2, 50, false);
    }
  }

  /**
   * Checks the padding of decrypted block cipher data.
   * For SSL 3.0 only the padding length is checked, for TLS also the
   * values of the padding bytes.
   * @param in the byte array to check the padding bytes.
   * @param off the offset of the data in the byte array <b>in</b>.
   * @param len the length of the data in the byte array <b>in</b> after
   * symmetric decryption.
   * @return The new length of the unpadded last received data.
   * @throws IOException (an SSLPaddingException) if the padding is invalid;
   * it carries the estimated length of the unpadded data.
   */
  private int unpad(byte[] in, int off, int len)
    throws IOException
  {
    int stop = off + len - 1;
    int paddingLen = in[stop] & 0xFF;

    // 769 = TLS 1.0
    if (activeVersion < 769) {
      if (paddingLen > blockSize || paddingLen >= len)
      {
        throw new SSLPaddingException("SSLv3 padding length error: " + paddingLen, len);
      }
      // return the unpadded length
      return len - paddingLen - 1;
    } else
    {
      // check the padding bytes according to RFC
      String paddingError = null;
      final int paddingValue = paddingLen;
      if (paddingValue >= len)
      {
        throw new SSLPaddingException("Padding length error: " + paddingValue
                              + " >= " + len, len);
      }
      // first get the start of the padding bytes
      int k = stop - paddingValue;
      // check all padding bytes, remembering only the first error
      for (int i = k; i < stop; i++)
      {
        if (((in[i] & 0xFF) != paddingValue) && (paddingError == null))
        {
          paddingError = "Padding error: " + in[i] + " != padding value " + paddingValue;
        }
      }
      if (paddingError != null)
      {
        throw new SSLPaddingException(paddingError, len - paddingValue - 1);
      } else {
        // return the unpadded length
        return len - paddingValue - 1;
      }
    }
  }

  /**
   * Set the data in this record
   * @param data the data this record should contain
   */
  void setData(byte[] data)
  {
    if (data.length >= buf.length) {
      buf = data;
    } else
    {
      System.arraycopy(data, 0, buf, 0, data.length);
    }
    pos = 0;
    count = data.length;
  }

  /**
   * Gets the length of the unpadded message used when an exception occured.
   * Whenever the length is not defined an estimation is used:
   * If the unpadded length equals the full length, half of the data beyond
   * the mac length is cut off.
   * The result is limited to the full length; if it is smaller than the
   * mac length, the full length is used if it is greater than the mac length,
   * otherwise the mac length.
   * If read_mac is null the given unpadded length is returned unchanged.
   * @param read_mac the current mac object.
   * @param length the full length of the unpadded message.
   * @param unpadLen the legth of the message without padding or the dummy
   *        length what is cut off as estimation of the padding length.
   * @return the length used for further cut (maybe mac algorithm).
   */
  private static int getLengthOfUnpaddedMessage(MAC read_mac, int length, int unpadLen)
  {
    if (read_mac != null)
    {
      // cut off MAC length bytes
      // - use dummy length greater than zero so we are sure we can not cut off too many
      // this is an unsecure estimation !!
      final int read_mac_size = read_mac.getMacSize();
      if (unpadLen == length)
      {
        // dummy calculation just guessing and taking the half of the data
        // beyond the mac
        unpadLen = length - (length - read_mac_size) / 2;
      }

      // check if the unpadded length is greater than the length --> error
      if (unpadLen > length)
      {
        unpadLen = length;
      }
      // check if the unpadded length is lower than the mac size
      if (unpadLen < read_mac_size){
        // if yes we have an error, switch to the mac size or the full length
        if (length > read_mac_size)
        {
          // use the full length without padding
          unpadLen = length;
        } else
        {
          // use at least the MAC length
          unpadLen = read_mac_size;
        }
      }
    }
    return unpadLen;
  }

}
