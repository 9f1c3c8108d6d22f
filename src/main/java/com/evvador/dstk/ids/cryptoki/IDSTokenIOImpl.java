/*
 * Implements IDSTokenIO over a DataInputStream and a DataOutputStream, and each open method closes
 * the stream of the other direction. Every read returns exactly the requested number of bytes,
 * advances a position counter and appends a copy to a buffer that gerRawReadBytes exposes.
 */
package com.evvador.dstk.ids.cryptoki;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class IDSTokenIOImpl implements IDSTokenIO
{	
	private DataInputStream  tokenInStream = null;
	private DataOutputStream tokenOutStream = null;
	/**
	 * Advanced only by read; write leaves it unchanged.
	 */
	private long currentCursorPosition = 0;
	private ByteArrayOutputStream rawReadBytesStream = null; 

	//------------------------------------
	public void openForRead(InputStream fin) throws IOException
	{
		if(tokenOutStream!=null)
			tokenOutStream.close();
		tokenInStream = new DataInputStream (fin);
		// A new read session starts with an empty record of read bytes. openForRead must run
		// before read, because read appends here.
		rawReadBytesStream = new ByteArrayOutputStream();
	}
	
	//------------------------------------
	public void openForWrite(OutputStream fout) throws IOException
	{
		if(tokenInStream!=null)
			tokenInStream.close();
		tokenOutStream = new DataOutputStream (fout);
	}
	
	//------------------------------------
	public void close() throws IOException
	{
		if(tokenInStream!=null)
		{
			tokenInStream.close();
			tokenInStream = null;
		}
		if(tokenOutStream!=null)
		{
			tokenOutStream.close();
			tokenOutStream = null;
		}
	}


	//------------------------------------
	public byte[] read(long length) throws IOException
	{
		// Lengths arrive as longs, and a negative one or one beyond int range is rejected before
		// any byte is consumed.
		if (length < 0 || length > Integer.MAX_VALUE)
			throw new IOException("Invalid block length: " + length);
		byte result[]=readChunked((int)length);
		currentCursorPosition = currentCursorPosition + length;
		rawReadBytesStream.write(result);
		return result;
	}
		
	//------------------------------------
	private byte[] readChunked(int length) throws IOException
	{
		// Reading in chunks of at most 8192 bytes keeps allocation tied to the bytes actually
		// received. For example, 20000 bytes come in chunks of at most 8192, 8192 and 3616.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte chunk[] = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0)
		{
			// read may return fewer bytes than asked, hence the loop. End of stream before length
			// bytes raises EOFException.
			int count = tokenInStream.read(chunk, 0, Math.min(chunk.length, remaining));
			if (count < 0)
				throw new EOFException();
			buffer.write(chunk, 0, count);
			remaining = remaining - count;
		}
		return buffer.toByteArray();
	}

	//------------------------------------
	public void write(byte[] bytes) throws IOException
	{
		tokenOutStream.write(bytes);
		// Flushed on every call, so each block reaches the stream at once.
		tokenOutStream.flush();
	}

	//------------------------------------
	public boolean hasMoreDataToRead() throws IOException
	{
		// available() only estimates the bytes that can be read without blocking, so false can
		// mean that none are buffered yet rather than end of stream.
		return tokenInStream.available()>0;
	}

	//------------------------------------
	public byte[]  gerRawReadBytes()
	{
		byte[] result = null;
		// Stays null until openForRead has been called.
		if(rawReadBytesStream!=null)
			result = rawReadBytesStream.toByteArray();
		return result;
	}

	//------------------------------------
	public long getCurrentReadWritePosition()
	{
		return currentCursorPosition;
	}
}//end class
