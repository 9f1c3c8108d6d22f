/*
 * Converts a DER-encoded timestamp reply into the bytes of a JavaMail MIME body part and back
 * again. The first method wraps the raw bytes as an application/timestamp-reply part with base64
 * transfer encoding and serializes it. The second parses such bytes into a part and copies its
 * content stream back out as raw bytes. Both trace their input and output when tracing is enabled,
 * and turn JavaMail and I/O failures into DSTSPException with the DSTK0153 message.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSTSPException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

public class DSEncoder {
    // Trace
    private static DSTrc trc = DSLogFactory.getTrc("F_CMS", DSEncoder.class);

    /*------------------------------------------------------------------+
     | public methods                                                    |
     +------------------------------------------------------------------*/

    public static byte[] derEncodedTimeStampToMime(byte[] encoded) throws DSTSPException {

	if (trc.isCallEnabled()) {
	    trc.call("derEncodedTimeStampToMime", new Object[] { "encoded", encoded });
	}

	// This stays null until serialization succeeds, so on any failure the finally block traces a
	// null return value.
	byte[] mime = null;

	// I create a mime mail
	MimeBodyPart out = new MimeBodyPart();

	try {
	    if (trc.isTraceEnabled()) {
		trc.trace("INPUT: DER encoded timestamp response", encoded);
	    }

	    // ByteArrayDataSource holds the raw DER bytes, and its content type becomes the type the
	    // data handler reports for the part.
	    out.setDataHandler(new DataHandler(new ByteArrayDataSource(encoded,
		    "application/timestamp-reply")));
	    out.addHeader("Content-Type", "application/timestamp-reply");
	    // With this header, writeTo encodes the binary body as base64 text instead of writing raw
	    // bytes.
	    out.addHeader("Content-Transfer-Encoding", "base64");

	    // I return the byte[] with the mail
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // writeTo emits the headers, a blank line and then the encoded body, so the result is a
	    // complete MIME entity.
	    out.writeTo(baos);
	    mime = baos.toByteArray();

	    if (trc.isTraceEnabled()) {
		trc.trace("OUTPUT: MIME encoded timestamp response", mime);
	    }
	} catch (MessagingException e) {
	    if (trc.isErrorEnabled()) {
		trc.error(e.getMessage(), e);
	    }
	    // Both catch blocks use the same message key but different numeric arguments, 43 here and
	    // 1680 for I/O errors, so callers can tell the failure source apart.
	    throw new DSTSPException(e, -532348928, 43,
		    DSMessages.getString("DSTK0153")); //$NON-NLS-1$
	} catch (IOException e) {
	    if (trc.isErrorEnabled()) {
		trc.error(e.getMessage(), e);
	    }
	    throw new DSTSPException(e, -532348928, 1680,
		    DSMessages.getString("DSTK0153")); //$NON-NLS-1$
	} finally {
	    if (trc.isCallEnabled()) {
		trc.ret("derEncodedTimeStampToMime", mime);
	    }
	}

	return mime;
    } // end of method

    public static byte[] mimeEncodedTimeStampToDer(byte[] encoded) throws DSTSPException {

	if (trc.isCallEnabled()) {
	    trc.call("mimeEncodedTimeStampToDer", new Object[] { "encoded", encoded });
	}

	byte[] mime = null;

	try {
	    if (trc.isTraceEnabled()) {
		trc.trace("INPUT: MIME encoded timestamp response", encoded);
	    }

	    // I create a mime object
	    MimeBodyPart out = new MimeBodyPart(new ByteArrayInputStream(encoded));

	    // I retrieve the mail content (i.e. the timestamp reply)
	    Object outContents = out.getContent();

	    // A part that parses to another type, such as a String for a text content type, is
	    // rejected with the same code as a MessagingException.
	    if (!(outContents instanceof InputStream)) {
		throw new DSTSPException(new IOException(), -532348928,
			43, DSMessages.getString("DSTK0153")); //$NON-NLS-1$
	    }

	    byte[] buff = new byte[256];
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();

	    // Retrieve the DER encoded timestamp reply
	    InputStream in = (InputStream) outContents;
	    int read = 0;
	    // Content is copied in chunks of up to 256 bytes until read returns a non-positive count;
	    // a 600-byte reply might arrive as 256, 256 and 88.
	    while ((read = in.read(buff)) > 0) {
		baos.write(buff, 0, read);
	    }
	    baos.close();
	    mime = baos.toByteArray();

	    if (trc.isTraceEnabled()) {
		trc.trace("OUTPU: DER encoded timestamp response", mime);
	    }
	} catch (MessagingException e) {
	    if (trc.isErrorEnabled()) {
		trc.error(e.getMessage(), e);
	    }
	    throw new DSTSPException(e, -532348928, 43,
		    DSMessages.getString("DSTK0153")); //$NON-NLS-1$
	} catch (IOException e) {

	    if (trc.isErrorEnabled()) {
		trc.error(e.getMessage(), e);
	    }
	    throw new DSTSPException(e, -532348928, 1680,
		    DSMessages.getString("DSTK0153")); //$NON-NLS-1$
	} finally {
	    // This runs on both the success and error paths, so every traced call gets a matching
	    // return entry.
	    if (trc.isCallEnabled()) {
		trc.ret("mimeEncodedTimeStampToDer", mime);
	    }
	}

	return mime;
    } // end of method

} // end of class
