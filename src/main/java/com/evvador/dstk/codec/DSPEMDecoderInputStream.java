/*
 * Decodes Base64 text laid out in lines, PEM style, from a character stream into bytes served
 * through the InputStream API. When the byte buffer is empty, a read pulls one line at a time
 * through doPEMDecoding. The first line that both starts and ends with five dashes is kept as the
 * header, the next such line as the trailer, and every other line is Base64-decoded and appended
 * to the buffer. Reads then drain that buffer and return -1 once the reader hits end of input with
 * nothing left. The header and trailer are set only after reading has reached them.
 */
package com.evvador.dstk.codec;

import com.evvador.dstk.log.DSBuffer;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.codec.binary.Base64;

/**
 * Stream di Input per decodificare stream in formato Base64/PEM
 */
public class DSPEMDecoderInputStream extends InputStream {
	static final String _RCSID = "$Id$";
	private static DSTrc trc	= DSLogFactory.getTrc("F_CODEC",DSPEMDecoderInputStream.class);
	private static final int PEM_CHUNK_SIZE = 48;
	private Base64 b64 = new Base64();
	/**
	 * Starts at 48 bytes, what a 64-character Base64 line decodes to (64 / 4 * 3); put grows the
	 * array when leftover bytes plus a new line exceed it.
	 */
	private DSByteArrayBuffer derBuffer = new DSByteArrayBuffer(PEM_CHUNK_SIZE);
	private BufferedReader pemIn;
	private String header;
	private String trailer;

	/**
	 * Costruttore 
	 * @param in stream contenete dati in formato DER/Base64
	 */
	public DSPEMDecoderInputStream(InputStream in) {
		this(new InputStreamReader(in));
	}

	/**
	 * An existing BufferedReader is used as is, so readLine works directly on the caller's reader.
	 */
	public DSPEMDecoderInputStream(Reader in) {
		try {
			if ( trc.isCallEnabled() )
				trc.call(new Object[]{"in",in});
			if ( in instanceof BufferedReader )
				this.pemIn = (BufferedReader)in;
			else
				this.pemIn = new BufferedReader(in);
		} finally {
			if ( trc.isCallEnabled() )
				trc.ret(this);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			if ( trc.isCallEnabled() )
				trc.call("close");
			pemIn.close();
		} finally {
			if ( trc.isCallEnabled() )
				trc.ret("close");
		}
	}

	@Override
	public synchronized int read() throws IOException {
		int b = 0;
		try {
			if ( trc.isCallEnabled() )
				trc.call("read",new Object[0]);
			boolean eof = false;
			// Loops because a header, trailer or blank line adds no bytes, so one line may not be
			// enough.
			while ( available() < 1 && ! eof )
				eof = doPEMDecoding();
			if ( available() >= 1 )
				b = derBuffer.get();
			else
				b = -1;
			return b;
		} finally {
			if ( trc.isCallEnabled() )
				trc.ret("read",new Integer(b));
		}
	}

	/**
	 * Legge una riga PEM dallo stream di ingresso, la decodifica e la salva nel buffer DER
	 * @return true se finito o fallito per eof, false altrimenti
	 * @throws IOException
	 */
	private boolean doPEMDecoding() throws IOException {
		boolean ret = false;
		try {
			if ( trc.isCallEnabled() )
				trc.call("doPEMDecoding",new Object[0]);
			String pemString = pemIn.readLine();
			if ( trc.isDebugEnabled() )
				trc.debug("PEM=\""+pemString+"\"");
			if ( pemString == null ) {
				ret = true;
				return true;
			}
			// Only two dash-delimited lines are recognised; a third one goes on to Base64
			// decoding.
			if ( header == null &&  pemString.startsWith("-----") && pemString.endsWith("-----") ) {
				header = pemString;
				if ( trc.isDebugEnabled() )
					trc.debug("PEM Header detected ("+header+")");
				return false;
			} else if ( trailer == null && pemString.startsWith("-----") && pemString.endsWith("-----") ) {
				trailer = pemString;
				if ( trc.isDebugEnabled() )
					trc.debug("PEM Footer detected ("+trailer+")");
				return false;
			}
			byte der[] = b64.decode(pemString.getBytes());
			derBuffer.put(der,0,der.length);
			return false;
		} finally {
			if ( trc.isCallEnabled() )
				trc.ret("doPEMDecoding",new Boolean(ret));
		}
	}

	@Override
	public int available() throws IOException {
		return derBuffer.available();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		boolean eof = false;
		int derToRead = 0;
		int ret = 0;
		try {
			if ( trc.isCallEnabled() )
				trc.call("read",new Object[]{"b",new DSBuffer(b,off,len)});
			// derToRead is reassigned on every pass, so it stays 0 when end of input is hit with
			// an empty buffer.
			while ( (derToRead = available() ) == 0 && ! eof ) {
				eof = doPEMDecoding();
			}
			if ( derToRead <= 0 )
				return -1;
			// Returns only what is already buffered, which can be fewer than len bytes; no further
			// lines are read to fill the request.
			ret = derBuffer.get(b,off,len);
			return ret;
		} finally {
			if ( trc.isCallEnabled() )
				trc.ret("read",new Integer(ret));
		} 
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	public String getHeader() {
		return header;
	}

	public String getTrailer() {
		return trailer;
	}
	
	

}
