/*
 * Encodes bytes written to it as PEM text. Data collects in a DSByteArrayBuffer, each full 48-byte
 * block becomes one Base64 line, and the header line is written just before the first Base64 line.
 * A trailing partial block stays buffered through flush and is encoded only by close, which then
 * writes the trailer once, guarded by the closed flag. Header and trailer default to the PKCS7
 * markers and can be replaced with the setters; a new header shows up only if it is set before the
 * first line is written.
 */
package com.evvador.dstk.codec;

import com.evvador.dstk.log.DSBuffer;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.codec.binary.Base64;

public class DSPEMEncoderOutputStream extends OutputStream {
	static final String _RCSID = "$Id$";
	private static DSTrc trc	= DSLogFactory.getTrc("F_CODEC",DSPEMEncoderOutputStream.class);
	/**
	 * 48 input bytes give exactly 64 Base64 characters with no padding.
	 */
	private static final int PEM_CHUNK_SIZE = 48;
	private DSByteArrayBuffer derBuffer = new DSByteArrayBuffer(PEM_CHUNK_SIZE);
	private BufferedWriter pemOut;
	private Base64 b64 = new Base64();
	private String header = "-----BEGIN PKCS7-----";
	private String trailer = "-----END PKCS7-----";
	int derHeadingPos = 0;
	private boolean headerPut = false;
	private boolean closed = false;

	/**
	 * Costruttore
	 * @param out stream di uscita dei dati PEM
	 */
	public DSPEMEncoderOutputStream(OutputStream out) {
		this(new OutputStreamWriter(out));
	}
	
	public DSPEMEncoderOutputStream(Writer out) {
		try {
			if ( trc.isCallEnabled() )
				trc.call(new Object[]{"out",out});
			if ( out instanceof BufferedWriter )
				this.pemOut = (BufferedWriter) out;
			else
				this.pemOut = new BufferedWriter(out);
		} finally {
			if ( trc.isCallEnabled() )
				trc.ret(this);
		}
	}

	@Override
	public void write(int b) throws IOException {
		try {
			if ( trc.isCallEnabled() )
				trc.call("write",new Object[]{"b",new Integer(b)});
			derBuffer.put(b);
			// Only whole 48-byte blocks are encoded here; the rest waits for more writes or for
			// close.
			flushDerBuffer(false);
		} finally {
			if ( trc.isCallEnabled() )
				trc.ret("write");
		}
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			if ( trc.isCallEnabled() )
				trc.call("write",new Object[]{"b",new DSBuffer(b,off,len)});
			derBuffer.put(b, off, len);
			flushDerBuffer(false);
		} finally {
			if ( trc.isCallEnabled() )
				trc.ret("write");
		}
	}
	
	
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getTrailer() {
		return trailer;
	}

	public void setTrailer(String trailer) {
		this.trailer = trailer;
	}

	
	@Override
	public void flush() throws IOException {
		flushDerBuffer(false);
		pemOut.flush();
	}
	
	/**
	 *	 Legge blocchi di dati dal buffer DER per creare linee PEM 
	 * @throws IOException
	 */
	private void flushDerBuffer(boolean complete) throws IOException {
	try {
		if ( trc.isCallEnabled() )
			trc.call("flushDerBuffer",new Object[]{"complete",new Boolean(complete)});
		if ( complete ) {
			flushDerBuffer(false);
			doPEMEncoding(true);
		} else
			while ( derBuffer.available() >= PEM_CHUNK_SIZE )
				doPEMEncoding(false);
		} finally {
			if ( trc.isCallEnabled() )
				trc.ret("flushDerBuffer");
		}
	}

	private void doPEMEncoding(boolean complete) throws IOException {
		try {
			if ( trc.isCallEnabled() )
				trc.call("doPEMEncoding",new Object[]{"complete",new Boolean(complete)});
			if ( ! complete && derBuffer.available() < PEM_CHUNK_SIZE )
				return;
			// This also runs at close when nothing was ever written, so the header and trailer
			// always appear.
			if ( ! headerPut ) {
				pemOut.write(header);
				pemOut.newLine();
				headerPut = true;
			}
			// With complete set, the line takes all remaining bytes: after writing 100 bytes, two
			// 48-byte lines have already gone out on write, and close encodes the last 4 bytes as
			// 8 characters ending in "==".
			byte derToEncode[] = new byte[complete ? derBuffer.available() : PEM_CHUNK_SIZE];
			int byteRead = derBuffer.get(derToEncode, 0, derToEncode.length);
			// Both callers ask for no more than available() returns, so this check does not
			// trigger from the paths shown.
			if ( byteRead != derToEncode.length )
				throw new IOException("Internal PEM Encoder error: cannot read "+derToEncode.length+" from DER buffer"); 
			byte[] pemEncoded = b64.encode(derToEncode);
			String pemEncodedStr = new String(pemEncoded);
			pemOut.write(pemEncodedStr);
			pemOut.newLine();
			pemOut.flush();
		} finally {
			if ( trc.isCallEnabled() )
				trc.ret("doPEMEncoding");
		}
	}
	
	public void close(boolean closeOutputStream) throws IOException {
		try {
			if ( trc.isCallEnabled() )
				trc.call("close",new Object[]{"closeOutputStream",new Boolean(closeOutputStream)});
			// The closed flag makes a repeated close skip the final line and trailer; close(false)
			// writes them but leaves the underlying writer open for more output.
			if ( ! closed ) {
				flushDerBuffer(true);
				pemOut.write(trailer);
				pemOut.newLine();
				pemOut.flush();
				closed = true;
			}
			if ( closeOutputStream )
				pemOut.close();
		} finally {
			if ( trc.isCallEnabled() )
				trc.ret("close");
		}
	}
	
	@Override
	public void close() throws IOException {
		close(true);
	}
	
	
}
