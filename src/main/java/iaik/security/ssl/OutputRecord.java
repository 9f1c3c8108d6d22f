package iaik.security.ssl;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.DataFormatException;

import javax.crypto.Cipher;

/**
 * Buffers one record at a time in buf, with the payload starting at messageStart so the header
 * (and for V2 the MAC) can be filled in in front of it, and emits it as a record once
 * maxMessageSize bytes are pending or on an explicit send.
 */
class OutputRecord extends OutputStream
{

	/**
	 * Debug
	 */
	private final static boolean DEBUG = false;
	/**
	 * Show message sent?
	 */
	private final static boolean SHOW_SEND_MESSAGE = false;

	/**
	 * The maximum fragment size
	 */
	final static int MAX_DATA_V3 = 0x4000;
	/**
	 * The maximum size of a data block in V2
	 */
	private final static int MAX_DATA_V2_BLOCK = 0x2000;

	/**
	 * The maximum size of a data stream in V2
	 */
	private final static int MAX_DATA_V2_STREAM = 0x4000;

	/**
	 * The maximum size of an empty fragment
	 */
	private final static int MAX_EMPTY_FRAGMENT = 40;

	/**
	 * Cipher mode constants
	 */
	private final static int CIPHER_MODE_CBC = 1;
	private final static int CIPHER_MODE_NO_CBC = 2;
	private final static int CIPHER_MODE_UNKNOWN = -1;

	/**
	 * To check for CBC mode
	 */
	private final static String CBC_STRING = "/CBC/";

	/**
	 * The SSL V3 record header length
	 */
	final static int SSL3_HEADER_LENGTH = 5;

	/**
	 * The maximum overhead with blocking and MAC
	 */
	final static int RECORD_OVERHEAD_SIZE = 2345;

	/**
	 * The maximum record size
	 */
	final static int MAX_RECORD_V3 = MAX_DATA_V3 + RECORD_OVERHEAD_SIZE;

	/**
	 * The internal buffer where the connection message is stored
	 */
	private byte[] buf;
	/**
	 * Empty fragments are built here so the payload pending in buf survives; it must hold
	 * header, MAC, explicit IV and padding of a zero-length record.
	 */
	private byte[] tbuf; //temporary buffer for the empty fragment
	/**
	 * The number of actual characters in the buffer
	 */
	private int count;
	/**
	 * The underlying output stream
	 */
	private OutputStream outputStream;
	/**
	 * The write cipher
	 */
	private Cipher write_cipher;
	/**
	 * The write MAC
	 */
	private MAC write_mac;
	/**
	 * The compressor
	 */
	private CompressionMethod compression;

	/**
	 * The buffer position up to which the handshake hashes have been updated
	 */
	private int last;

	/**
	 * The SSLTransport object this belongs to
	 */
	private SSLTransport transport;

	/**
	 * The active protocol version
	 */
	private int activeVersion;

	/**
	 * The cipher type
	 */
	private int cipher_type;

	/**
	 * The cipher block size, if any
	 */
	private int blockSize;

	/**
	 * The start of the message content
	 */
	private int messageStart;

	/**
	 * The sequence number
	 */
	private int sequenceNumber;

	/**
	 * The maximum message size
	 */
	private int maxMessageSize;
	/**
	 * The default maximum message size
	 */
	private int defaultMaxMessageSize;
	/**
	 * The actual message size
	 */
	private int messageSize;

	/**
	 * Is the currently used cipher in CBC mode?
	 */
	private int isCBCMode;

	/**
	 * The number of records written so far (application data)
	 */
	int dataRecordsWritten;

	/**
	 * The number of bytes written so far (application data)
	 */
	int dataBytes;

	/**
	 * The number of bytes written so far (application data) (excluding SSL overhead)
	 */
	int dataBytesNet;

	/**
	 * The number of records written so far (non-application data)
	 */
	int otherRecordsWritten;

	/**
	 * The number of bytes written so far (non-application data)
	 */
	int otherBytes;

	/**
	 * The MD5 hash of the handshake messages
	 */
	private MessageDigest md5_hash;

	/**
	 * The SHA hash of the handshake messages
	 */
	private MessageDigest sha_hash;

	/**
	 * The explicit IV for TLS protected messages
	 */
	private byte[] explicitIV;

	/**
	 * A reference to our secure random generator
	 */
	private SecureRandom random;

	/**
	 * Create a buffered output stream to write to the specified output stream.
	 * @param s the underlying SSLTransport object
	 * @param size the size of the buffer.
	 * @param maxMessageSize the default maximum message size
	 * 
	 * @exception IOException	if an I/O error occurs.
	 */
	OutputRecord(
			SSLTransport s, 
			int size,
			int maxMessageSize) 
	throws IOException 
	{
		buf = new byte[size];
		outputStream = s.getSocketOutputStream();
		transport = s;
		cipher_type = 1;
		sequenceNumber = 0;
		defaultMaxMessageSize = maxMessageSize;
		// Starts with the version 0x0300 record layout (5-byte header) until the handshake sets
		// the real version.
		setVersion(768);
		isCBCMode = CIPHER_MODE_UNKNOWN;
	}

	/**
	 * Initialize the hash engines
	 */
	void setHashEngines(MessageDigest md5Hash, MessageDigest shaHash)
	{
		md5_hash = md5Hash;
		sha_hash = shaHash;
	}

	/**
	 * Sets the version
	 */
	void setVersion(int version)
	{
		activeVersion = version;
		// The record layout depends on the version, so the parameters are recomputed and any
		// pending bytes are dropped.
		calculateRecordParameters();
		reset();
	}

	int getSequenceNumber()
	{
		return sequenceNumber;
	}

	/**
	 * Calculates some parameters for a new record, based on the version
	 * we're using.
	 */
	void calculateRecordParameters()
	{
		int start;
		if(activeVersion >= 768)
		{
			messageStart = SSL3_HEADER_LENGTH;
			maxMessageSize = defaultMaxMessageSize;
		}
		else
		{
			// V2 reserves a 2-byte length, then the MAC, then one pad-length byte for block
			// ciphers. For example, a 16-byte MAC with a block cipher gives messageStart = 2 + 16
			// + 1 = 19.
			start = 2;
			if(write_mac != null)
			{
				start += write_mac.getMacSize();
			}
			if(cipher_type == CIPHER_MODE_NO_CBC)
			{
				start += 1;
				maxMessageSize = MAX_DATA_V2_BLOCK;	// Limit max message size
			}
			else
			{
				maxMessageSize = MAX_DATA_V2_STREAM;	// Limit max message size
			}
			messageStart = start;
		}
	}

	/**
	 * Sets the standard message size.
	 */
	void setMaxMessageSize(int maxMessageSize)
	{
		defaultMaxMessageSize = maxMessageSize;
		this.maxMessageSize = maxMessageSize;
	}

	/**
	 * Returns the size of the internal buffer.
	 */
	int getBufSize()
	{
		return buf.length;
	}

	/**
	 * Resets the stream, throwing away any messages currently being formed.
	 */
	void reset()
	{
		count = messageStart;
		last = messageStart;
		messageSize = 0;
	}

	/**
	 * Writes a byte
	 * 
	 * @exception IOException failure writing to the transport
	 */
	public void write(int b) throws IOException
	{
		buf[count++] = (byte)b;
		// A full fragment is sent at once, so the buffer never holds more than maxMessageSize
		// payload bytes.
		if(++messageSize >= maxMessageSize)
		{
			writeFragment();
		}
	}

	/** 
	 * Writes a byte array.
	 * @exception IOException failure writing to the transport
	 */
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	/** Writes a byte array. */
	public void write(byte[] b, int off, int len) throws IOException
	{
		int l;


		while(len > 0)
		{
			// Copies only what fits into the current fragment; the rest goes into the following
			// fragments.
			l = Utils.min(len, maxMessageSize - messageSize);
			System.arraycopy(b, off, buf, count, l);
			len -= l;
			off += l;
			count += l;
			if((messageSize += l) >= maxMessageSize)
			{
				writeFragment();
			}
		}
	}

	/**
	 * Write out the current message content.
	 */
	private void writeFragment() throws IOException
	{
		int contentType;


		// The content type follows the transport state, not the caller; only handshake records
		// feed the handshake hashes.
		if(transport.state == 3)
		{
			contentType = 23;	// application data
		}
		else
		{
			if(transport.state == 2 || 
					transport.state == 4 )
			{
				contentType = 22;	// handshake
				if(md5_hash != null && sha_hash != null)
				{
					try
					{
						updateHashes(md5_hash, sha_hash);
					}
					catch(ArrayIndexOutOfBoundsException ex)
					{
						throw new SSLException("Invalid SSL message (EOF)!");
					}
				}
			}
			else
			{
				contentType = 21;	// alert
			}
		}
		sendMessage(contentType);
	}

	/**
	 * Tells the output stream to write a UINT8 integer.
	 */
	void writeUInt8(int i) throws IOException
	{
		write(i);
	}

	/**
	 * Tells the output stream to write a UINT16 integer.
	 */
	void writeUInt16(int i) throws IOException
	{
		write((byte)(i >> 8));
		write((byte)i);
	}

	/**
	 * Tells the output stream to write a UINT24 integer.
	 */
	void writeUInt24(int i) throws IOException
	{
		write((byte)(i >> 16));
		write((byte)(i >> 8));
		write((byte)i);
	}

	/**
	 * Tells the output stream to write an UINT32 integer.
	 */
	void writeUInt32(int i) throws IOException
	{
		write((byte)(i >> 24));
		write((byte)(i >> 16));
		write((byte)(i >> 8));
		write((byte)i);
	}

	/**
	 * Tells the output stream to write an UINT8 array.
	 */
	void writeUInt8Array(byte[] array) throws IOException
	{
		// Null and empty arrays both encode as a zero length with no body.
		if(array == null || array.length == 0)
		{
			writeUInt8(0);
		}
		else
		{
			writeUInt8(array.length);
			write(array, 0, array.length);
		}
	}

	/**
	 * Tells the output stream to write an UINT16 array.
	 */
	void writeUInt16Array(byte[] array) throws IOException
	{
		if(array == null || array.length == 0)
		{
			writeUInt16(0);
		}
		else
		{
			writeUInt16(array.length);
			write(array, 0, array.length);
		}
	}

	/**
	 * Tells the output stream to write an UINT24 array.
	 */
	void writeUInt24Array(byte[] array) throws IOException
	{
		if(array == null || array.length == 0)
		{
			writeUInt24(0);
		}
		else
		{
			writeUInt24(array.length);
			write(array, 0, array.length);
		}
	}

	/**
	 * Changes to the new cipher specification.
	 */
	void changeCipherSpec(Cipher cipher, MAC mac, int type, 
			CompressionMethod compressionMethod)
	{
		write_cipher = cipher;
		if(write_cipher != null)
		{
			blockSize = write_cipher.getBlockSize();
			if(activeVersion >= 770)
			{
				if(explicitIV == null || explicitIV.length != blockSize)
					explicitIV = new byte[blockSize];
				random = transport.getContext().getRandomGenerator();
			}
		}

		write_mac = mac;
		cipher_type = type;
		isCBCMode = CIPHER_MODE_UNKNOWN;
		// A method with ID 0 leaves the previous compression in place.
		if(compressionMethod.getID() != 0)
			compression = compressionMethod;
		calculateRecordParameters();
		// The V2 header size depends on the new MAC size, so pending bytes are discarded.
		reset();
	}

	/**
	 * Updates the hashes.
	 * @param md_1	the MD5 hash
	 * @param md_2	the SHA hash
	 */
	void updateHashes(MessageDigest md_1, MessageDigest md_2)
	{
		int len;


		// Only bytes added since the last call are hashed, so repeated calls never hash a byte
		// twice.
		len = count - last;
		if(len > 0)
		{
			md_1.update(buf, last, len);
			md_2.update(buf, last, len);
			last = count;
		}
	}

	/**
	 * Sends a SSL V2 ALERT message.
	 */
	void sendAlertV2(int level, int description) throws IOException
	{
		if(transport.state <= 2)
		{
			writeUInt8(0);
			writeUInt16(description);
			sendMessage(257);	// SSL V2 alert
		}
		if(level == 2)	// fatal
		{
			transport.shutdown(false, false);
		}
	}

	/**
	 * Sends an ALERT message.
	 */
	synchronized void sendAlert(int level, int description) throws IOException 
	{
		AlertMessage alert;


		// Any partially built message is discarded so the alert goes out in a record of its own.
		reset();
		if(transport.state < 6)
		{
			if(activeVersion < 768)
			{
				// In V2 the level and description passed in are ignored; a fatal alert with
				// description 0 is always sent.
				sendAlertV2(2, 0);
				return;
			}
			else
			{
				alert = new AlertMessage(activeVersion, level, description);
				transport.debug("Sending alert: " + alert);
				alert.writeTo(this);
				sendMessage(21);	// alert
			}
		}
		if(level == 2)	// fatal
		{
			transport.shutdown(false, false);
		}
	}

	/**
	 * Sends anything in our record buffer as an SSL message.
	 * @param contentType	the message type
	 */
	void sendMessage(int contentType) throws IOException
	{
		int len;


		len = messageSize;
		if(len <= 0)
		{
			return;		// Nothing to send
		}
		if(activeVersion < 768)
		{
			sendMessageV2();
		}
		else
		{
			// Sends a zero-length application data record ahead of the real one when the cipher is
			// found to be in CBC mode; the result of that check is cached in isCBCMode.
			if(transport.getContext().getSendEmptyFragment()
					&& contentType == 23)
			{
				if(isCBCMode == CIPHER_MODE_UNKNOWN)
				{
					if(cipher_type != CIPHER_MODE_NO_CBC)
					{
						isCBCMode = CIPHER_MODE_NO_CBC;
					}
					else
					{
						String mode = write_cipher.getAlgorithm();
						isCBCMode = (mode.indexOf(CBC_STRING) != -1)  ? 
								CIPHER_MODE_CBC : CIPHER_MODE_NO_CBC; 
					}

				}
				if(isCBCMode == CIPHER_MODE_CBC)
				{
					if(tbuf == null)
					{
						tbuf = new byte[SSL3_HEADER_LENGTH + RECORD_OVERHEAD_SIZE];
						tbuf[1] = (byte)(activeVersion >> 8);
						tbuf[2] = (byte)activeVersion;
					}
					/*
					 * Change the buffers temporarily
					 */
					byte[] t;

					t = buf;
					// Swaps buffers so the empty record is built in tbuf while the pending payload
					// in buf stays untouched.
					buf = tbuf;
					tbuf = t;

					int ts = messageSize;
					messageSize = 0;

					// Called directly because sendMessage returns on a zero size; no flush, so
					// count and last are not reset.
					sendMessageV3(contentType, false);

					messageSize = ts;

					/*
					 * Change back
					 */
					t = buf;
					buf = tbuf;
					tbuf = t;

				}
			}

			sendMessageV3(contentType, true);
		}
	}

	/**
	 * Sends the record as an SSL V2 message.
	 */
	private void sendMessageV2() throws IOException
	{
		int len, padLen = -1, macLen;


		len = messageSize;
		try
		{
			if(write_cipher != null)
			{
				if(cipher_type == CIPHER_MODE_NO_CBC)
				{
					padLen = pad(buf, messageStart, len);
					// Byte 2 of the 3-byte V2 header carries the pad length.
					buf[2] = (byte)padLen;
					len += padLen;
					count += padLen;
				}
				write_mac.add(buf, messageStart, len);
				macLen = write_mac.getMacSize();	// MAC precedes the data
				len += macLen;
				// Encryption covers MAC, data and padding in place, starting where the MAC sits in
				// front of the data.
				write_cipher.update(buf, messageStart - macLen,
						len, buf, messageStart - macLen);
			}
			if(padLen == -1)		// Put the length into the message
			{
				// The high bit marks a 2-byte header with no padding byte.
				buf[0] = (byte)((len >> 8) | 128);
				buf[1] = (byte)(len & 255);
			}
			else
			{
				buf[0] = (byte)(len >> 8);
				buf[1] = (byte)(len & 255);
			}
		}
		catch(Exception ex)
		{
			throw new SSLException("Unable to encrypt SSL message: " + ex);
		}

		outputStream.write(buf, 0, count);
		outputStream.flush();
		reset();
		sequenceNumber++;
	}

	/**
	 * Sends the record as an SSL V3 message.
	 */
	private void sendMessageV3(int contentType, boolean doflush) throws IOException
	{
		int len;
		
		try {
			buf[0] = (byte)contentType;
			len = messageSize;
			try
			{
				if(compression != null)
				{
					len = compression.compress(buf, messageStart, len, buf, messageStart);
				}

				if(write_mac != null)
				{
					len = write_mac.add(buf, messageStart, len);
				}

				if(write_cipher != null)
				{
					if(cipher_type == CIPHER_MODE_NO_CBC)
					{
						if(activeVersion >= 770)
						{
							random.nextBytes(explicitIV);
							// With version 770 or above the payload is shifted one block right and
							// a fresh random IV is put in front, so the IV is encrypted as the
							// first block.
							System.arraycopy(buf, messageStart,
									buf, messageStart + blockSize, len);
							System.arraycopy(explicitIV, 0,
									buf, messageStart, blockSize);
							len += blockSize;
						}
						len += pad(buf, messageStart, len);
					}
					// The length returned by the cipher is the one that goes into the header.
					len = write_cipher.update(buf, messageStart, len, buf, messageStart);
				}
			}
			catch(DataFormatException ex)
			{
				throw new SSLException("Unable to compress SSL message: " + ex.toString());
			}
			catch(Exception ex)
			{
				throw new SSLException("Unable to encrypt SSL message: " + ex.toString());
			}
			buf[1] = (byte)(activeVersion >> 8);
			buf[2] = (byte)(activeVersion);
			buf[3] = (byte)(len >> 8);
			buf[4] = (byte)len;
			outputStream.write(buf, 0, messageStart + len);
			if(doflush)
			{
				outputStream.flush();
			}
			if(contentType == 23)
			{
				++dataRecordsWritten;
				dataBytes += (len + SSL3_HEADER_LENGTH);
				// dataBytes counts bytes on the wire including the header, dataBytesNet only the
				// payload before compression, MAC and padding.
				dataBytesNet += messageSize; 
			}
			else
			{
				++otherRecordsWritten;
				otherBytes += (len + SSL3_HEADER_LENGTH);
			}
			if(doflush)
			{
				reset();
			}
		}
		catch(IOException ex)
		{
			// The connection is shut down on a write failure unless the state is already 5 or
			// more; the exception is always rethrown.
			if(transport.state < 5)
			{
				transport.debug("Exception sending message: " + ex.toString());
				transport.shutdown(false, false);
			}
			throw ex;
		}
	}

	/**
	 * Pads the record.
	 */
	private int pad(byte[] b, int offset, int length)
	{
		int len, v;


		// padLength is 1..blockSize, never 0. For example, block size 8 and length 21 give 3: two
		// pad bytes plus the length byte 2.
		len = padLength(length) - 1;
		// For version 769 and above every pad byte holds the pad length; otherwise the pad bytes
		// are zero.
		if(activeVersion >= 769)
		{
			v = len;
		}
		else
		{
			v = 0;
		}
		for(int i = 0; i < len; i++)
		{
			b[offset + length + i] = (byte)v;
		}
		b[offset + length + len] = (byte)len;
		return len + 1;
	}

	/**
	 * Returns the length of the padding 
	 */
	private int padLength(int length)
	{
		int pad;


		pad = blockSize - (length % blockSize);
		return pad;
	}

	public void flush() throws IOException
	{
		// Always sends as application data, whatever the transport state.
		sendMessage(23);	// application data
	}
}
