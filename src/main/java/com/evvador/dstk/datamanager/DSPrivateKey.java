package com.evvador.dstk.datamanager;

import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.SecureRandom;

import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openssl.PEMWriter;

/**
 * DSPrivateKey wraps a private key together with the type of the store it comes from.
 */
public class DSPrivateKey {
    String storeType;
    Object key;

    public DSPrivateKey(String storeType, Object key) {
        this.storeType = storeType;
        this.key = key;
    }

    public String getStoreType() {
        return storeType;
    }

    /**
     * Returns null unless the store type matches one of these names, compared case-insensitively.
     * A null store type throws. A key that is not a PrivateKey fails the cast.
     */
    public PrivateKey getPKI() {
        if (!storeType.equalsIgnoreCase("JKS")  &&
            !storeType.equalsIgnoreCase("I.D.S") &&
            !storeType.equalsIgnoreCase("TOKSOFT") &&
            !storeType.equalsIgnoreCase("PKCS12") &&
            !storeType.equalsIgnoreCase("JCEKS") &&
            !storeType.equalsIgnoreCase("PKCS11") &&
            !storeType.equalsIgnoreCase("PKCS11KeyStore")
        ) return null;
        return (PrivateKey)key;
    }

    public PGPPrivateKey getPGP() {
        // Only the "PGP" store type, in any case, yields a PGP key.
        if (!storeType.equalsIgnoreCase("PGP")) return null;
        return (PGPPrivateKey)key;
    }

    /**
     * Encodes a private key in PEM format, compatible with OpenSSH
     * 
     * @param password The private key password (optional, it might be {@code null} or empty)
     * 
     * @return The PEM encoded private key
     * 
     * @throws IOException If an I/O problem occurs
     */
    public String getPEMEncoded(String password) throws IOException {
    	StringWriter stringWriter = new StringWriter();
    	PEMWriter pemWritter = new PEMWriter(stringWriter);
    	// A key whose getEncoded result is null or empty is rejected before anything is written.
    	if (key instanceof PrivateKey) {
    		PrivateKey privKey = PrivateKey.class.cast(key);
    		byte[] privKeyEnc = privKey.getEncoded();
    		if (privKeyEnc == null || privKeyEnc.length <= 0) {
    			throw new UnsupportedOperationException("Private key '" + privKey + "' cannot be extracted");
    		}
    	}
    	// A blank or whitespace-only password means no encryption. A non-blank password is used
    	// untrimmed for DES-EDE3-CBC (the mode whose IV the DEK-Info line carries, as OpenSSL
    	// expects), with a fresh SecureRandom.
    	if (password != null && password.trim().length() > 0) {
        	pemWritter.writeObject(key, "DES-EDE3-CBC", password.toCharArray(), new SecureRandom());
    	} else {
    		pemWritter.writeObject(key);
    	}
    	// The writer must be closed first, so that the PEM text is complete in the buffer.
    	pemWritter.close();
    	StringBuffer buffer = stringWriter.getBuffer();
    	return buffer.toString();
    }
}
