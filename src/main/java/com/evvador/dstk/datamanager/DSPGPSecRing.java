/*
 * Supplies PGP keys from a secret key ring file whose path is storeName. Each lookup reopens and
 * parses the whole file, armored or binary. getSecretKey picks a signing key by matching keyAlias
 * against user IDs, and getPrivateKey unlocks that key with the password stored for the alias.
 * getRecipientPrivateKey finds a decryption key by numeric key ID and tries several password
 * sources. Key generation, store creation and deletion are not offered.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSKeyNotFoundException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.DSUnsupportedMethodException;
import com.evvador.dstk.log.DSMessages;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * Token manager backed by a PGP secret key ring file.
 * 
 */

class DSPGPSecRing extends DSTokenManager {

    public DSPGPSecRing(DSRecipientIdentity recipient) {
	super(recipient);
    }
    
    public DSPGPSecRing(DSSigner signer) {
	super(signer);
    }

    
    @Override
    public DSSecretKey getSecretKey() throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSKeyNotFoundException {
	
	String pathname = storeName;
	// keyAlias is matched as a fragment of a key's user IDs, not as an exact name.
	String userid   = keyAlias;
	PGPSecretKey pgpSecretKey     = null;
	PGPSecretKeyRingCollection secRings = null;
	Iterator rIt;
	Iterator k;
	Iterator i;
	boolean found = false;
	
	try {
	    InputStream ringInStream = new FileInputStream(pathname);
	    try {
		// getDecoderStream accepts both armored and binary ring files; the file is closed in
		// finally even when parsing fails.
		secRings=new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(ringInStream));
	    } finally {
		ringInStream.close();
	    }
	    rIt = secRings.getKeyRings();
	    while(rIt.hasNext()) {

		PGPSecretKeyRing pgpPriv = (PGPSecretKeyRing)rIt.next();
		
		// With no alias, only each ring's master key is checked, and it must be able to sign.
		if(userid == null || userid.equals("")) {
		    pgpSecretKey = (PGPSecretKey)pgpPriv.getSecretKey();
		    if(pgpSecretKey.isSigningKey()) found = true;
		} else {
		    k = pgpPriv.getSecretKeys();
		    // Subkeys are scanned until a signing-capable key with a matching user ID is found.
		    while(k.hasNext() && !found) {
			pgpSecretKey = (PGPSecretKey)k.next();
			if(pgpSecretKey.isSigningKey()) {
			    i = pgpSecretKey.getUserIDs();
			    while(i.hasNext()) {
				String uid = (String)i.next(); 
				// The match is a case-sensitive substring test; for example, the alias "ops"
				// matches the user ID "ops-team".
				if(uid.indexOf(userid) != -1) found = true;
			    }
			}
		    }
		}
		
	    }
	} catch (FileNotFoundException e) {
	    // A missing file, a read error and a PGP parse error map to three separate exception
	    // types.
	    throw new DSKeyStoreNotFoundException(e,-532217856,pathname);
	} catch (IOException e) {
	    throw new DSKeyStoreIOException(e,-532217856,1681,DSMessages.format("DSTK0029",pathname));
	} catch (PGPException e) {
	    throw new DSKeyStoreIOException(e,-532217856,95,DSMessages.format("DSTK0059",new String[] {userid,pathname}));
	}

	// A key that is null or was never matched is reported the same way, with no message text.
	if(pgpSecretKey == null || !found) throw new DSKeyNotFoundException(null,-532217856,1849);
	    
	return new DSSecretKey(storeType,pgpSecretKey);
    }
    
    @Override
    public DSPrivateKey getPrivateKey() throws DSKeyStoreException, DSCertificateException, DSNoSuchAlgorithmException, DSUnrecoverableKeyException, DSPasswordNotFoundException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException {
	DSPrivateKey pgpPrivate = null;
	try {
	    // The password comes from the keyAlias entry, and decryption uses the named provider.
	    pgpPrivate = new DSPrivateKey(storeType,getSecretKey().getPGP().extractPrivateKey(getKeyPassword(keyAlias),provider));
	} catch (NoSuchProviderException e) {
	    throw new DSNoSuchProviderException(e,-532217856,provider);
	} catch (PGPException e) {
	    throw new DSKeyStoreIOException(e,-532217856,95,DSMessages.format("DSTK0059",new Object[] {keyAlias,storeName}));
	}
	return pgpPrivate;
    }
    
    @Override
    public DSPrivateKey getRecipientPrivateKey(Object recipient) throws DSNoSuchProviderException, DSKeyStoreException, DSCertificateException, DSNoSuchAlgorithmException, DSUnrecoverableKeyException, DSPasswordNotFoundException {
	PGPPrivateKey pgpPrivKey = null;
	// The recipient must be a Long key ID; any other type fails this cast.
	long keyId = ((Long) recipient).longValue();
	PGPSecretKeyRingCollection secRings = null;
	try {
	    InputStream storeInStream = new FileInputStream(storeName);
	    try {
		secRings = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(storeInStream));
	    } finally {
		storeInStream.close();
	    }
	} catch (FileNotFoundException e1) {
	    throw new DSKeyStoreNotFoundException(e1,-532217856,storeName);
	} catch (IOException e1) {
	    throw new DSKeyStoreIOException(e1,-532217856,storeName);
	} catch (PGPException e) {
	    throw new DSKeyStoreIOException(e,-532217856,95,DSMessages.format("DSTK0060",new Object[] {new Long(keyId),storeName}));
	}
	    
	PGPSecretKey secKey = null;
	Iterator rIt = secRings.getKeyRings();
	while(rIt.hasNext()) {
	    PGPSecretKeyRing pgpPriv = (PGPSecretKeyRing)rIt.next();
	    // Rings that do not contain this key ID return null and are skipped.
	    secKey=pgpPriv.getSecretKey(keyId);
	    if(secKey == null) continue;

	    char[] password = null;
	    // Password sources are tried in order: the explicit keyPassword, then a stored password
	    // for each of the key's user IDs, then the store password. For example, with keyPassword
	    // empty and a password stored under the user ID "bob", that password is used.
	    if(this.keyPassword != null && keyPassword.length() > 0) {
		password = keyPassword.toCharArray();
	    } else {
		// Search for a keystore alias equals to one of the User IDs of the key
		@SuppressWarnings("unchecked") Iterator keyUIDs=(Iterator)secKey.getUserIDs();
		while(keyUIDs.hasNext() && password == null) {
		    password=getKeyPassword((String)keyUIDs.next());
		}
	    }

	    // An empty array also falls back to the store password.
	    if(password == null || password.length <= 0) {
		password = this.getStorePassword();
	    }

	    try {
		pgpPrivKey = secKey.extractPrivateKey(password,provider);
	    } catch (NoSuchProviderException e) {
		throw new DSNoSuchProviderException(e,-532217856,provider);
	    } catch (PGPException e) {
		// A failed extraction, such as a wrong password, is only logged and the search goes on; if
		// no key was extracted, DSKeyNotFoundException follows.
		trc.error("Error trying to find private key for KeyID='"+keyId+"'",e);
	    }
	}
	if(pgpPrivKey != null) {
	    return new DSPrivateKey(storeType,pgpPrivKey);
	} else {
	    throw new DSKeyNotFoundException(null,-532217856,1849,DSMessages.format("DSTK0061",new Object[] {new Long(keyId),storeName}));
	}
    }
	
    /**
     * Not supported for PGP secret key rings.
     * 
     * @throws DSUnsupportedMethodException always
     */
    @Override
    public void generateKey(String alias, String keyAlgorithm, String password) throws DSNoSuchAlgorithmException {
        throw new DSUnsupportedMethodException(-535625728,DSPGPSecRing.class,"generateKey");
    }

    
    /**
     * Not supported for PGP secret key rings.
     * 
     * @throws DSUnsupportedMethodException always
     */
    @Override
    public void createNew() throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException {
        throw new DSUnsupportedMethodException(-535625728,DSPGPSecRing.class,"createNew");
    }
    

    /**
     * Not supported for PGP secret key rings.
     * 
     * @throws DSUnsupportedMethodException always
     */
    @Override
    public void delete(String alias) throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException {
        throw new DSUnsupportedMethodException(-535625728,DSPGPSecRing.class,"delete");
    }

}
