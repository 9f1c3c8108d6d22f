package com.evvador.dstk.ids.keystore;

import com.evvador.dstk.ids.cryptoki.IDSBlock;
import com.evvador.dstk.ids.cryptoki.IDSConstants;
import com.evvador.dstk.ids.cryptoki.IDSToken;
import com.evvador.dstk.ids.cryptoki.exception.NotImplementedException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * IDS keystore implementation.
 * </p>
 * 
 */
public class IDSKeyStore extends KeyStoreSpi {
    /** default version string */
    static final String _RCSID = "$Id $";
    /** external logging wrapper */
    private static DSTrc trc = DSLogFactory.getTrc("F_JCE", IDSKeyStore.class);
    /** cryptoki token */
    protected IDSToken token;

    public IDSKeyStore() {
        // Each keystore instance owns its own token, which holds nothing until engineLoad runs.
        token = new IDSToken();
    }

    /** true once the token has been loaded */
    protected boolean engineLoaded = false;

    /**
     * not implemented.
     * 
     * @param alias alias
     * @param key key
     * @param chain certificate chain
     * @throws KeyStoreException unsupported operation
     */
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        try {
            if (trc.isCallEnabled())
                trc.call("engineSetKeyEntry", new Object[] { "alias", alias, "key", "********", "chain", chain });
            // Always throws, and the exception is unchecked rather than KeyStoreException. The
            // finally block still traces the return.
            throw new NotImplementedException();
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineSetKeyEntry");
            }
        }
    }

    /**
     * Returns the certificate chain associated with the given alias
     * 
     * @param alias alias
     * @return certificate chain or null, if not found
     * @throws RuntimeException if an error has occourred
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            if (trc.isCallEnabled()) {
                trc.call("engineGetCertificateChain", new Object[] { "alias", alias });
            }
            Certificate[] result = null;
            try {
                // GeneralSecurityException is wrapped unchecked because the SPI signature declares
                // no checked exceptions.
                result = token.extractCerificateChain(alias, null);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
            return result;
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineGetCertificateChain");
            }
        }
    }

    /**
     * Return the date of creation of the PKCS object refered by the given alias.
     * 
     * @param alias alias
     * @return date of creation of the certificate refered by the given alias or
     *         null if the PKCS object is not found.
     */
    public Date engineGetCreationDate(String alias) {
        try {
            if (trc.isCallEnabled()) {
                trc.call("engineGetCreationDate", new Object[] { "alias", alias });
            }
            Date result = null;
            // Only the first block under the alias is read. If the alias has no blocks, the result
            // is null.
            List blocks = token.getBlocks(alias);
            for (Iterator block = blocks.iterator(); block.hasNext();) {
                IDSBlock blk = (IDSBlock) block.next();
                try {
                    result = blk.getCreationDate();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                break;
            }
            return result;
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineGetCreationDate");
            }
        }
    }

    /**
     * <p>
     * Retrieve the key known by the passed in <code>alias</code>, and protected
     * by the passed in <code>password</code>. If no such key is known or the
     * key cannot be extracted, null is returned.
     * </p>
     * 
     * @param alias alias
     * @param password password
     * @return key associated with the passed in <code>alias</code>
     * @exception NoSuchAlgorithmException If the algorithm to restore the key
     *                is not recognized
     * @exception UnrecoverableKeyException If the key cannot be recovered.
     */
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        if (trc.isCallEnabled())
            trc.call("engineGetKey", new Object[] { "alias", alias, "password", " <HIDDEN>" });
        Key result = null;
        try {
            result = token.extractKey(alias, password);
        } catch (NoSuchAlgorithmException e) {
            if (trc.isErrorEnabled())
                trc.error("Error during retrieving key ", e);
            throw e;
        } catch (UnrecoverableKeyException e) {
            if (trc.isErrorEnabled())
                trc.error("Error during retrieving key ", e);
            throw e;
        } catch (GeneralSecurityException e) {
            // Any other security or I/O failure is only logged, so the caller gets null, the same
            // as for an unknown alias. The two specific catches above must stay before this one
            // because they are subclasses.
            if (trc.isErrorEnabled())
                trc.error("Error during retrieving key ", e);
        } catch (IOException e) {
            if (trc.isErrorEnabled())
                trc.error("Error during retrieving key ", e);
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineGetKey has " + (result == null ? "not " : "") + "been found");
            }
        }
        return result;
    }

    /**
     * Returns the certificate associated with the given alias
     * 
     * @param alias alias
     * @return certificate or null, if not found
     * @throws RuntimeException if an error has occourred
     */
    public Certificate engineGetCertificate(String alias) {
        try {
            if (trc.isCallEnabled()) {
                trc.call("engineGetCertificate", new Object[] { "alias", alias });
            }
            Certificate result = null;
            try {
                // Both failure kinds are wrapped unchecked. A missing alias yields null, not an
                // exception.
                result = token.extractCerificate(alias, null);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return result;

        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineGetCertificate");
            }
        }
    }

    /**
     * <p>
     * Assigns the passed in <code>alias</code> to the passed in
     * <code>key</code> in the KeyStore. DES, DESede, RC2 and AES keys are
     * stored as secret keys; RSA keys must be a <code>PrivateKey</code> or a
     * <code>PublicKey</code>. An RSA private key requires a non-empty chain
     * of X.509 certificates.
     * </p>
     * 
     * @param alias alias
     * @param key key
     * @param password password
     * @param chain certificate chain
     * @throws KeyStoreException if the key cannot be stored
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        try {
            if (trc.isCallEnabled())
                trc.call("engineSetKeyEntry", new Object[] { "alias", alias, "key", "********", "password", "********",
                        "chain", chain });
            // A null key fails here, outside the inner try, so it escapes as a
            // NullPointerException rather than a KeyStoreException. The password argument is not
            // used by this method.
            String alg = key.getAlgorithm();

            try {
                // Algorithm names match case-insensitively. An algorithm other than these four or
                // RSA stores nothing and raises no error. A stored key overrides the entry that
                // the alias had.
                if ("DES".equalsIgnoreCase(alg) || "DESede".equalsIgnoreCase(alg) || "RC2".equalsIgnoreCase(alg)
                        || "AES".equalsIgnoreCase(alg)) {
                    engineDeleteEntry(alias);
                    token.generateSecretKeyBlock(alias, key);
                } else if ("RSA".equalsIgnoreCase(alg)) {
                    engineDeleteEntry(alias);
                    if (key instanceof PrivateKey) {
                        // The key block is written before the chain, so every failure path below
                        // must remove it to avoid leaving a private key without certificates.
                        IDSBlock insertedBlock = token.generatePrivateKeyBlock(alias, (PrivateKey) key);
                        // The else belongs to this if, not to the one inside the loop. It handles
                        // a null or empty chain.
                        if (chain != null && chain.length > 0)
                            for (int i = 0; i < chain.length; i++) {
                                if (!(chain[i] instanceof X509Certificate)) {
                                    // The key block and any certificate blocks already written
                                    // for earlier chain elements are removed here.
                                    engineDeleteEntry(alias);
                                    throw new KeyStoreException("Only X.509 certificate are supported");
                                }
                                try {
                                    token.generateX509CertBlock(alias, (X509Certificate) chain[i]);
                                } catch (Exception ce) {
                                    engineDeleteEntry(alias);
                                    throw ce;
                                }
                            }
                        else {
                            token.removeBlock(insertedBlock.getHandle());
                            throw new KeyStoreException(
                                    "You need to provide the relative certificate chain to insert a private key");
                        }
                    } else if (key instanceof PublicKey) {
                        token.generatePublicKeyBlock(alias, (PublicKey) key);
                    } else
                        throw new KeyStoreException("Invalid RSA key");
                }
            } catch (Exception e) {
                // KeyStoreExceptions thrown inside the try are caught here too, so the caller sees
                // a KeyStoreException wrapping another KeyStoreException.
                throw new KeyStoreException(e);
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineSetKeyEntry");
            }
        }
    }

    /**
     * Puts the given certificate to the given alias.
     * 
     * @param alias alias
     * @param cert to be put into the keystore
     * @throws KeyStoreException if the certificate cannot be stored
     */
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try {
            if (trc.isCallEnabled()) {
                trc.call("engineSetCertificateEntry", new Object[] { "alias", alias, "cert", cert });

            }
            // A null certificate also fails this check. The exception is thrown before the inner
            // try, so it is not wrapped.
            if (!(cert instanceof X509Certificate))
                throw new KeyStoreException("Only X.509 certificate are supported");
            try {
                token.generateX509CertBlock(alias, (X509Certificate) cert);
            } catch (Exception e) {
                throw new KeyStoreException(e);
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineSetCertificateEntry");
            }
        }
    }

    /**
     * Deletes the certificate or the key associated to the given alias
     * 
     * @param alias alias
     * @throws KeyStoreException if the entry cannot be deleted
     */
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        try {
            if (trc.isCallEnabled())
                trc.call("engineDeleteEntry", new Object[] { "alias", alias });
            // Removal here is by alias, while the rollback for a missing chain in
            // engineSetKeyEntry removes a single block by handle. Every block under the alias is
            // removed: a key and its
            // certificates make one entry.
            while (token.removeBlock(alias))
                ;
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineDeleteEntry");
            }
        }
    }

    /**
     * Returns the aliases of the PKCS objects in the keystore
     * 
     * @return enumeration of the key and certificate aliases
     */
    public Enumeration engineAliases() {
        if (trc.isCallEnabled())
            trc.call("engineAliases", new Object[] {});
        try {
            return token.getBlockAliases();
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineAliases");
            }
        }
    }

    /**
     * Returns true if the given alias exists in the keystore
     * 
     * @param alias alias
     * @return <i>true</i> if the given alias is in the keystore, <i>false</i>
     *         in case it is not
     */
    public boolean engineContainsAlias(String alias) {
        if (trc.isCallEnabled())
            trc.call("engineContainsAlias", new Object[] { "alias", alias });
        boolean result = false;
        try {
            // An alias exists exactly when the token holds at least one block under it.
            result = !token.getBlocks(alias).isEmpty();
        } finally {
            if (trc.isCallEnabled()) {
                trc.callRet("engineContainsAlias " + result);
            }
        }
        return result;
    }

    /**
     * Returns the number of the PKCS objects in the keystore.
     * 
     * @return number of the keystore entries
     */
    public int engineSize() {
        try {
            if (trc.isCallEnabled()) {
                trc.call("engineSize", new Object[] {});
            }
            // The count comes from the token's aliases. One RSA private key stored with a
            // 2-certificate chain writes 3 blocks under a single alias, which is one entry.
            int count = 0;
            for (Enumeration aliases = token.getBlockAliases(); aliases.hasMoreElements(); aliases.nextElement())
                count++;
            return count;
        } finally {
            if (trc.isCallEnabled()) {
                trc.callRet("engineSize");
            }
        }
    }

    /**
     * Returns true if the entry created with the given alias is a key entry and
     * <i>false</i> otherwise.
     * 
     * @param alias alias
     * @return <i>true</i> if the given <code>alias</code> is a key entry,
     *         <i>false</i> otherwise
     */
    public boolean engineIsKeyEntry(String alias) {
        boolean result = false;
        try {
            if (trc.isCallEnabled()) {
                trc.call("engineIsKeyEntry", new Object[] { "alias", alias });
            }
            List blocks = token.getBlocks(alias);
            for (Iterator block = blocks.iterator(); block.hasNext();) {
                IDSBlock blk = (IDSBlock) block.next();
                // block object types 1 and 2 are not key entries
                if (blk != null)
                    if (blk.getBlockObj() != IDSConstants.O_X509_CERT
                            && blk.getBlockObj() != IDSConstants.O_DATA) {
                        result = true;
                        break;
                    }
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineIsKeyEntry");
            }
        }
        return result;
    }

    /**
     * Returns true if the entry created with the given alias is a certificate
     * entry and <i>false</i> in case it is a key entry.
     * 
     * @param alias alias
     * @return <i>true</i> if the given <code>alias</code> is a certificate
     *         entry, <i>false</i> otherwise
     */
    public boolean engineIsCertificateEntry(String alias) {
        boolean result = false;
        try {
            if (trc.isCallEnabled()) {
                trc.call("engineIsCertificateEntry", new Object[] { "alias", alias });
            }

            // Key entries are ruled out first, so this method and engineIsKeyEntry are never both
            // true for the same alias.
            if (!engineIsKeyEntry(alias)) {
                List blocks = token.getBlocks(alias);
                for (Iterator block = blocks.iterator(); block.hasNext();) {
                    IDSBlock blk = (IDSBlock) block.next();
                    // block object type 2 marks a certificate entry
                    if (blk != null)
                        if (blk.getBlockObj() == IDSConstants.O_X509_CERT) {
                            result = true;
                            break;
                        }
                }
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineIsCertificateEntry");
            }
        }
        return result;
    }

    /**
     * Returns the alias for the entry containing the given certificate
     * 
     * @param cert certificate
     * @return alias or null, if not found
     */
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            if (trc.isCallEnabled()) {
                trc.call("engineGetCertificateAlias", new Object[] { "cert", cert });

            }
            String result = null;
            // A null or non-X.509 certificate throws unchecked here instead of returning null.
            if (!(cert instanceof X509Certificate))
                throw new RuntimeException("Only X.509 certificate are supported");
            IDSBlock block = token.getCertificateBlock((X509Certificate) cert);
            // The block label serves as the alias. If no block matches, the result stays null.
            if (block != null)
                result = block.getLabel();
            return result;
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineGetCertificateAlias");
            }
        }
    }

    /**
     * Stores this keystore into the given output stream.
     * 
     * @param stream output stream.
     * @param password password to generate the encryption key
     * @throws IOException if a I/O error occurred
     * @throws NoSuchAlgorithmException if the algorithm cannot be found
     * @throws CertificateException if a keystore data exception is occurred
     */
    public void engineStore(OutputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        try {
            if (trc.isCallEnabled())
                trc.call("engineStore", new Object[] {});
            try {
                token.saveToken(stream, password);
            } catch (GeneralSecurityException e) {
                // Only the message and stack trace are copied. The cause is not set, so the
                // original exception type is lost.
                IOException ioe = new IOException(e.getMessage());
                ioe.setStackTrace(e.getStackTrace());
                throw ioe;
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineStore");
            }
        }
    }

    /**
     * Loads this keystore from the given input stream.
     * 
     * @param stream input stream
     * @param password password to generate the encryption key
     * @throws IOException if a I/O error occurred
     * @throws NoSuchAlgorithmException if the algorithm cannot be found
     * @throws CertificateException if a keystore data exception is occurred
     */
    public void engineLoad(InputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        try {
            if (trc.isCallEnabled()) {
                trc.call("engineLoad", new Object[] {});
            }
            // Only the first call reads the stream. Later calls are ignored, even if they pass a
            // different stream or password.
            if (!engineLoaded) {
                try {
                    token.loadToken(stream, password);
                } catch (GeneralSecurityException e) {
                    // A GeneralSecurityException from loading, such as a wrong pin, reaches the
                    // caller as an IOException without its cause.
                    IOException ioe = new IOException(e.getMessage());
                    ioe.setStackTrace(e.getStackTrace());
                    throw ioe;
                }
                // The flag is set only after loadToken succeeds, so a failed load can be retried.
                engineLoaded = true;
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("engineLoad");
            }
        }
    }
}
