package com.evvador.dstk.ssh;

import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class SSHPublicKeyParser {
     private static final DSTrc trc = DSLogFactory.getTrc("F_CDB", SSHPublicKeyParser.class); 

    /**
     * Header lines longer than this are split into backslash-terminated continuation lines.
     */
    private static int MAX_LINE_LENGTH = 70;
    public static final String HEADER = "---- BEGIN SSH2 PUBLIC KEY ----";
    public static final String FOOTER = "---- END SSH2 PUBLIC KEY ----";

    /**
     * Returns the SSH public key read from an SSH2-formatted file,
     * whose key blob is Base64-encoded.
	 *
     * @param sourceFile The file to be used as source.
     * @return The deserialized DSSshPublicKey object.
     * @throws DSIOException From the read operation.
     */
    public static com.evvador.dstk.ssh.DSSshPublicKey getPublicKey(File sourceFile)
        throws DSIOException, DSIllegalArgumentException {
		if (trc.isCallEnabled())
			trc.call("getPublicKey");
		DSSshPublicKey publicKey = null;
		try {

			
		    // The file is rebuilt with "\n" endings so getKeyBlob sees uniform lines whatever the
		    // original line separators were.
		    BufferedReader br = new BufferedReader(new FileReader(sourceFile));
	        StringBuffer buff = new StringBuffer();
	        try {
	            String line = null;
	            while ((line = br.readLine()) != null) {
	                buff.append(line);
	                buff.append("\n");
	            }
	        } finally {
	            br.close();
	        }
	        
	        byte[] rawKey = getKeyBlob(buff.toString().getBytes());

	        publicKey = new DSSshPublicKey(rawKey);
	
	        return publicKey;
	
		} catch (IOException e) {
            if (trc.isErrorEnabled())
                trc.error(e);
			throw new DSIOException(e, -535298048, 1680);
		} finally {
			if (trc.isCallEnabled())
				trc.ret("getPublicKey", publicKey);
		}
    }

    /**
     * Extracts the key blob from an SSH2-formatted key.
     * It is assumed the key blob is Base64-encoded.
     *
     * @param formattedKey The formatted key to be used as source.
     * @return The key blob, extracted from the formatted key.
     * @throws IOException If there are read errors or the format is wrong.
     */
    static private byte[] getKeyBlob(byte[] formattedKey) throws IOException{
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(formattedKey)));
        StringBuffer blobBuf = new StringBuffer("");
        
        // Check and skip the header.
        String line;
        // The header is found with endsWith, so text before it on the same line is tolerated.
        // Reaching the end of input without it is a format error.
        do {
            line = reader.readLine();
            if(line == null) {
                throw new IOException("Incorrect file format!");
            }
        } while(!line.endsWith(HEADER));

        // Read all headers; their values are not kept
        while(true) {
            line = reader.readLine();
            if(line == null) {
                throw new IOException("Incorrect file format!");
            }
            // The first line without ": " after position 0 ends the header section. It is kept in
            // line and becomes the first key line.
            int index = line.indexOf(": ");
            if(index <= 0) {
                break;
            }
            // Join continuation lines
            while(line.endsWith("\\")) {
                line = line.substring(0, line.length()-1);
                String next = reader.readLine();
                if(next == null) {
                    throw new IOException("Incorrect file format!");
                }
                line = line + next;
            }
        }
        
        // Read all the key lines.
        do {
            // The line that ended the header loop is appended first; the footer line itself is
            // never appended.
            blobBuf.append(line);
            line = reader.readLine();
            if(line == null) {
                throw new IOException("Invalid file format!");
            }
        } while(!line.endsWith(FOOTER));
        
        // Key lines are concatenated without separators before Base64 decoding.
        return Base64.decodeBase64(blobBuf.toString().getBytes());
    }
    
    private static byte[] formatKey(byte[] keyblob, HashMap headers) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(HEADER.getBytes());
        out.write('\n');
        
        for(Iterator iter = headers.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry mapEntry = (Map.Entry)iter.next();
            String headerTag = (String)mapEntry.getKey();
            String headerValue = (String)mapEntry.getValue();
            String header = headerTag + ": " + headerValue;
            int pos = 0;
            // Split long headers into continuation lines
            while(pos < header.length()) {
                // Example: a 150-character header gives lines of 70, 70 and 10 characters, with
                // the first two ending in "\\".
                String line = header.substring(pos, pos + MAX_LINE_LENGTH < header.length() ? pos + MAX_LINE_LENGTH: header.length()) + (pos + MAX_LINE_LENGTH < header.length() ? "\\" : "");
                out.write(line.getBytes());
                out.write('\n');
                pos+=MAX_LINE_LENGTH;
            }
        }

        // The Base64 body is written as a single unwrapped line.
        byte[] encoded = Base64.encodeBase64(keyblob);
        out.write(encoded);
        out.write('\n');
        out.write(FOOTER.getBytes());
        out.write('\n');

        return out.toByteArray();
    }
}
