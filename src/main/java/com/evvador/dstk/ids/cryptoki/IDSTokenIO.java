/*
 * Contract for the byte stream that token blocks read from and write to: open for reading or
 * writing, move raw bytes, check for remaining input, and report the bytes read and the position.
 */
package com.evvador.dstk.ids.cryptoki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IDSTokenIO 
{
	
	public void openForRead(InputStream fin) throws IOException;
	
	public void openForWrite(OutputStream fout) throws IOException;

	public void close() throws IOException;

	public byte[] read(long length) throws IOException;
	
	public void write(byte[] bytes) throws IOException;
	
	public boolean hasMoreDataToRead() throws IOException;
	
	public byte[]  gerRawReadBytes();
	
	public long getCurrentReadWritePosition();
}//end class
