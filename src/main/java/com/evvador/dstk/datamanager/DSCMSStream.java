package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCMSException;
import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateExpiredException;
import com.evvador.dstk.DSCertificateNotYetValidException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * This data manager handles CMS signing, enveloping, verification and decryption through Bouncy
 * Castle's streaming generators and parsers. Input is always read from plaintextInputStream, and
 * results are always written to ciphertextOutputStream.
 */
public class DSCMSStream extends DSStreamManager {
    /**
     * RCS Identifier string
     */
    static final String _RCSID = "$Id: DSCMSStream.java,v 1.64 2007-12-20 17:38:59 dev0001 Exp $";
    /**
     * Class General Tracer
     */
    static DSTrc trc = DSLogFactory.getTrc("F_CMS", DSCMSStream.class);
    /**
     * This is the size of the copy buffer that processDataStream allocates on each call.
     */
    private static int BUFSIZE = 65536;

    /**
     * Creates a DataManager for <b>CMS</b> data type. The DataManager is not
     * retrieved from factory.
     */
    public DSCMSStream() {
        super( -532283392 );
        initActions();
    }

    DSCMSStream(DSDataManagerFactory dmFactory) {
        super( dmFactory );
        initActions();
    }

    /**
     * Sign the incoming stream. At the end of operations, signed data will be
     * inserted into the output stream.
     *
     * @param signers   Array of signer entities.
     * @param encapsulate Specifies that the signed content should be encapsulate into final
     * cms stream.
     * @exception com.evvador.dstk.DSNoSuchProviderException
     * If provider name is not found in security manager.
     * @exception com.evvador.dstk.DSKeyStoreException
     * If it is not possible To get the keystore instance of the specified type.
     * @exception com.evvador.dstk.DSCertificateException
     * Generic certificate problem.
     * @exception com.evvador.dstk.DSNoSuchAlgorithmException
     * If the algorithm isn't defined in specified provider.
     * @exception com.evvador.dstk.DSUnrecoverableKeyException
     * If the key cannot be recovered (e.g. the given password is wrong).
     * @exception com.evvador.dstk.DSInvalidKeyException
     * This is the exception for invalid Keys (invalid encoding, wrong
     * length, uninitialized, etc).
     * @exception com.evvador.dstk.DSInvalidAlgorithmParameterException
     * Inappropriate or invalid parameters are passed to an algorithm.
     * @exception com.evvador.dstk.DSCertStoreException
     * In case of a retrieve failure from CertStores.
     * @exception com.evvador.dstk.DSCMSException
     * In case the coding of signed data was malformed.
     * @exception com.evvador.dstk.DSIOException
     * In case the signed content parsing raises an input/output exception.
     * @exception com.evvador.dstk.DSPasswordNotFoundException Invalid password for the key store.
     * @see DSDataManager
     */
    @Override
    public void sign(DSSigner[] signers, boolean encapsulate)
            throws DSNoSuchProviderException, DSKeyStoreException,
            DSCertificateException, DSNoSuchAlgorithmException,
            DSUnrecoverableKeyException, DSInvalidKeyException,
            DSInvalidAlgorithmParameterException, DSCertStoreException,
            DSCMSException, DSIOException, DSPasswordNotFoundException {

        String provider = null;

        try {
            if (trc.isCallEnabled()) {
                trc.call(
                        "sign",
                        new Object[] { "signers", signers, "encapsulate",
                                new Boolean( encapsulate ) } );
            }

            // At least one signer must be configured.
            if (signers.length == 0) {
                // A null array fails earlier with NullPointerException at signers.length. Only an
                // empty one reaches this throw.
                throw new DSIllegalArgumentException( new IllegalArgumentException(
                        "empty signers" ),
                        -532283392,
                        1632 );
            }

            // A single generator collects every signer, so all signatures cover the same content
            // in one pass.
            CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();

            // Multiple signer are supported (parallel signing)
            for (int i = 0; i < signers.length; i++) {
                if (trc.isDebugEnabled()) {
                    trc.debug( "Creating signature for DSSigner[" + i + "]: " );
                    trc.debug( "alias = " + signers[i].getAlias() );
                    trc.debug( "keyPassword = "
                            + (signers[i].getKeyPassword() != null ? "****" : "null") );
                    trc.debug( "storePassword = "
                            + (signers[i].getKeyStorePassword() != null ? "****" : "null") );
                    trc.debug( "digestAlgorithm = "
                            + signers[i].getDigestAlgorithm() );
                    trc.debug( "providerName = "
                            + signers[i].getProviderName() );
                    trc.debug( "storeType = "
                            + signers[i].getKeyStoreType() );
                    trc.debug( "storePath = "
                            + signers[i].getKeyStorePath() );
                }

                provider = signers[i].getProviderName();
                String digest = signers[i].getDigestAlgorithm();

                PrivateKey key = signers[i].getPrivatekey();
                X509Certificate cert = signers[i].getSignCertificate();

                // If either the key or the certificate is missing, both are taken from the
                // keystore, replacing the one the signer supplied.
                if (key == null || cert == null) {
                    // Key and certificate to sign are not configured in script: retrieve it
                    // from keystore
                    DSJavaKeyStore keystore = new DSJavaKeyStore(
                            signers[i] );

                    // Retrieving default (first) alias by keystore.
                    try {
                        key = keystore.getPrivateKey().getPKI();
                        cert = keystore.getCertificateFromPrivateKey();
                    } catch (NoSuchProviderException nsae) {
                        throw new DSNoSuchProviderException( nsae,
                                -532283392,
                                1728 );
                    } catch (CertificateException ce) {
                        throw new DSCertificateException( ce,
                                -532283392,
                                1536 );
                    } catch (NoSuchAlgorithmException nsae) {
                        throw new DSNoSuchAlgorithmException( nsae,
                                -532283392,
                                1728 );
                    } catch (UnrecoverableKeyException uke) {
                        throw new DSUnrecoverableKeyException( uke,
                                -532283392,
                                1808 );
                    }
                }

                ASN1EncodableVector signedAttrs = this.getSignedAttributes(digest, cert);

                try {
                    // The null argument means no unsigned attributes. Each addSigner call adds one
                    // SignerInfo over the same content.
                    gen.addSigner( key, cert, digest,
                                new AttributeTable(signedAttrs),
                                null, provider );
                    // include at least the signed certificate
                    if(signers[i].isCrlCheckEnabled()){
                        CertStore certsAndCRLs = CertStore.getInstance( "Collection",
                                new CollectionCertStoreParameters(
                                        Collections.singleton(cert)), "BC");
                        gen.addCertificatesAndCRLs( certsAndCRLs );
                    }
                } catch (InvalidKeyException ike) {
                    throw new DSInvalidKeyException( ike,
                            -532283392,
                            1664 );
                } catch (NoSuchAlgorithmException nsae) {
                    throw new DSNoSuchAlgorithmException( nsae,
                            -532283392,
                            1728 );
                } catch (NoSuchProviderException nspe) {
                    throw new DSNoSuchProviderException( nspe,
                            -532283392,
                            1744 );
                } catch (InvalidAlgorithmParameterException iape) {
                    throw new DSInvalidAlgorithmParameterException( iape,
                            -532283392,
                            1648 );
                } catch(CertStoreException cse){
                    throw new DSCertStoreException( cse,
                            -532283392,
                            1568 );
                } catch(CMSException ce){
                    throw new DSCMSException( ce,
                            -532283392,
                            1584 );
                }

                if (trc.isTraceEnabled()) {
                    trc.trace( "Signer # " + i + "added to SignedData" );
                }
            }

            // Perform signing operations from input to output stream
            try {
                // With encapsulate false the content is digested but not written into the
                // SignedData, which gives a detached signature. Plaintext must go to the returned
                // stream, not to ciphertextOutputStream.
                OutputStream os = gen.open( ciphertextOutputStream,
                        encapsulate );

                processDataStream( plaintextInputStream, os );

                // require by bouncycastle
                os.close();
                this.finishOutputStream();
            } catch (IOException ioe) {
                throw new DSIOException( ioe, -532283392,
                        1680 );
            }

        } finally {
            if (trc.isCallEnabled()) {
                trc.ret( "sign" );
            }
        }
    }

    /**
     * Envelope the incoming stream. At the end of operations, enveloped data
     * will be placed at output stream
     *
     * @param recipients Certificate's email address or DN (distinguished fields) of recipients
     * havings (in their certificate)public key to encrypt with.
     * @param recipientInfo Protected structure for holding data used for certificate recipients
     * retrieving.
     * @param encryptionAlgorithm Symmetric key algorithm oid
     * @exception com.evvador.dstk.DSNoSuchAlgorithmException
     * If the algorithm isn't defined in specified provider.
     * @exception com.evvador.dstk.DSCertificateException
     * If there is a problem with recipient certificate.
     * @exception com.evvador.dstk.DSInvalidAlgorithmParameterException
     * Inappropriate or invalid parameters are passed to an algorithm.
     * @exception com.evvador.dstk.DSNoSuchProviderException
     * If provider name is not found in security manager.
     * @exception com.evvador.dstk.DSIOException
     * In case the content parsing raises an input/output exception.
     * @exception com.evvador.dstk.DSCertPathBuilderException
     * In case of failure building the certification paths for the certificates
     * associated to the recipients.
     * @exception com.evvador.dstk.DSCertStoreException
     * In case of a retrieve failure from CertStores.
     * @exception com.evvador.dstk.DSInvalidKeyException
     * Invalid public key.
     * @exception com.evvador.dstk.DSCMSException
     * Error in data coding.
     * @see DSDataManager
     * @exception com.evvador.dstk.DSPasswordNotFoundException Invalid password for the keystore.
     */
    @Override
    public void envelope(String[] recipients,
            DSCertStoreParameters recipientInfo, String encryptionAlgorithm)
            throws DSNoSuchAlgorithmException, DSCertificateException,
            DSInvalidAlgorithmParameterException, DSNoSuchProviderException,
            DSCertStoreException, DSIOException, DSCertPathBuilderException,
            DSCMSException, DSInvalidKeyException, DSCRLException,
            DSPasswordNotFoundException

    {
        // The String[] is passed on as an Object[], so envelopeImpl looks certificates up by
        // string.
        envelopeImpl(recipients, recipientInfo, encryptionAlgorithm);
    }

    /**
     * The parameter is Object[] so one body serves both the String[] and the URL[] overloads. The
     * runtime type of the array, not of its elements, picks the lookup.
     */
    private void envelopeImpl(Object[] recipients,
            DSCertStoreParameters recipientInfo, String encryptionAlgorithm)
            throws DSNoSuchAlgorithmException, DSCertificateException,
            DSInvalidAlgorithmParameterException, DSNoSuchProviderException,
            DSCertStoreException, DSIOException, DSCertPathBuilderException,
            DSCMSException, DSInvalidKeyException, DSCRLException,
            DSPasswordNotFoundException {

        try {
            if (trc.isCallEnabled()) {
                trc.call(
                        "envelope",
                        new Object[] { "recipients", recipients,
                                "recipientInfo", recipientInfo,
                                "encryptionAlgorithm", encryptionAlgorithm } );
            }

            // At least one recipient must be configured.
            if (recipients.length == 0) {
                // A null array fails earlier with NullPointerException at recipients.length.
                throw new DSIllegalArgumentException( new IllegalArgumentException(
                        "no recipients" ),
                        -532283392,
                        1632 );
            }

            CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();

            // Multiple recipient are supported
            DSCertStoreUtility certStore = new DSCertStoreUtility(
                    recipientInfo );

            for (int i = 0; i < recipients.length; i++) {
                try {

                    X509Certificate cert;
                    // This class passes only URL[] or String[] here, so every other array takes
                    // the String branch.
                    if (recipients instanceof URL[])
                        cert = (X509Certificate) certStore
                                .getRecipientCertificate( (URL) recipients[i] );
                    else
                        cert = (X509Certificate) certStore
                                .getRecipientCertificate( (String) recipients[i] );

                    // Verifying Key Certification Path to recipient certificate:
                    // Exceptions raised if certificate isn't valid has 'CertPathBuilderException' as cause.
                    certStore.buildCertificationPath( cert, new Date() );

                    // Each recipient gets a key transport entry holding the content-encryption
                    // key, encrypted under that certificate's public key.
                    gen.addKeyTransRecipient( cert );
                } catch (NoSuchAlgorithmException nsae) {
                    throw new DSNoSuchAlgorithmException( nsae,
                            -532283392,
                            1728 );
                } catch (CertificateException ce) {
                    throw new DSCertificateException( ce,
                            -532283392,
                            1536 );
                } catch (InvalidAlgorithmParameterException iape) {
                    throw new DSInvalidAlgorithmParameterException( iape,
                            -532283392,
                            1648 );
                } catch (NoSuchProviderException nspe) {
                    throw new DSNoSuchProviderException( nspe,
                            -532283392,
                            1744 );
                } catch (IOException ioe) {
                    throw new DSIOException( ioe, -532283392,
                            1680 );
                } catch (CertPathBuilderException cpbe) {
                    throw new DSCertPathBuilderException( cpbe, -532283392,
                            1552 );
                }

                if (trc.isTraceEnabled()) {
                    trc
                            .trace( "Recipient '" + recipients[i]
                                    + "' added to EnvelopedData" );
                }
            }

            // Perform enveloping operations from input to output stream
            OutputStream os = null;
            try {

                // The algorithm string is passed to the generator as given, and the provider is
                // fixed to "BC".
                os = gen.open( ciphertextOutputStream, encryptionAlgorithm,
                        "BC" );

                processDataStream( plaintextInputStream, os );

            } catch (NoSuchAlgorithmException nsae) {
                throw new DSNoSuchAlgorithmException( nsae,
                        -532283392,
                        1728 );
            } catch (NoSuchProviderException nspe) {
                throw new DSNoSuchProviderException( nspe,
                        -532283392,
                        1744 );
            } catch (CMSException ce) {
                throw new DSCMSException( ce, -532283392,
                        1584 );
            } catch (IOException ioe) {
                throw new DSIOException( ioe, -532283392,
                        1680 );
            } finally {
                // The generator stream is closed and finishOutputStream runs also when copying
                // failed. An IOException thrown here replaces any exception already leaving the
                // try block.
                if (os != null) {
                    try {
                        os.close();
                        this.finishOutputStream();
                    } catch (IOException e) {
                        throw new DSIOException( e,
                                -532283392,
                                1680 );
                    }
                }
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret( "envelope" );
            }
        }
    }

    @Override
    public void envelope(URL[] recipients,
            DSCertStoreParameters recipientInfo, String encryptionAlgorithm)
            throws DSNoSuchAlgorithmException,
            DSInvalidAlgorithmParameterException, DSIOException,
            DSCertificateException, DSCertPathBuilderException,
            DSCertStoreException, DSPasswordNotFoundException,
            DSGenericException, DSInvalidKeyException, DSNoSuchProviderException,
            DSCRLException

    {

        envelopeImpl(recipients, recipientInfo, encryptionAlgorithm);
    }

    /**
     * If signed data are present into input stream a verification step is
     * performed. If they are detached the method will use configured
     * detachedContent content to perform signer verification. In case of
     * enveloped stream, a matching recipient certificate is searched between
     * signer identity keystores and on fly decryption is performed. The
     * parameter <code>DSRecipientIdentity</code> can be <code>null</code>
     * if data doesn't need an enveloping process.
     *
     * @param identity      Identity used to decrypt inputStream.
     * @param parameters    Configuration object needed for certificate path building
     * @throws DSKeyStoreException      If it is not possible To get the keystore instance of the specified type.
     * @throws DSIOException                 If the signed or enveloped content parsing raises an input/output exception.
     * @throws DSCertificateException        Generic certificate problem.
     * @throws DSNoSuchProviderException     If BC provider is not found in security manager.
     * @throws DSNoSuchAlgorithmException   Wrong or invalid signature algorithm.
     * @throws DSCertPathBuilderException    In case of failure building the certification paths for the certificates
     * associated to the coded data.
     * @throws DSCertStoreException          In case of a retrieve failure from CertStores.
     * @throws DSInvalidAlgorithmParameterException         Inappropriate or invalid parameters are passed to an algorithm.
     * @throws DSUnrecoverableKeyException   If the key cannot be recovered (e.g. the given password is wrong).
     * @throws DSInvalidKeyException         This is the exception for invalid Keys (invalid encoding, wrong length,
     * uninitialized, etc).
     * @throws DSSignatureException          This is the generic Signature exception.
     * @throws DSPasswordNotFoundException   Invalid password for the keystore.
     * @throws DSGenericException            Generic dstk exception.
     * @throws DSCRLException                Exception occurring in handling certificates revocation list.
     * @throws DSCertificateExpiredException Generic exception for expired certificate.
     * @throws DSCertificateNotYetValidException Generic exception for a certificate not yet valid.
     */
    @Override
    public void open(DSRecipientIdentity identity, DSCertStoreParameters parameters)
            throws DSKeyStoreException,  DSIOException,
            DSCertificateException,  DSNoSuchProviderException,
            DSNoSuchAlgorithmException, DSCertPathBuilderException,
            DSCertStoreException, DSInvalidAlgorithmParameterException, DSUnrecoverableKeyException,
            DSInvalidKeyException, DSSignatureException, DSPasswordNotFoundException,
            DSGenericException, DSCRLException, DSCertificateNotYetValidException, DSCertificateExpiredException {
        try {
            if (trc.isCallEnabled()) {
                trc.call(
                        "open",
                        new Object[] { "identity", identity, "parameters", parameters } );
            }

            // Each probe builds its own parser over plaintextInputStream, and then openSigned or
            // openEnvelope builds another. The stream is marked at its start and reset after each
            // probe, so every parser reads it from its start; after the last reset the mark is
            // given up, so the buffer does not keep the content. Signed and detached signed data
            // are tried before enveloped data.
            BufferedInputStream in = new BufferedInputStream( plaintextInputStream );
            plaintextInputStream = in;
            boolean signed, enveloped = false;
            try {
                in.mark( Integer.MAX_VALUE );
                signed = isSigned( in );
                in.reset();
                if (!signed) {
                    try {
                        signed = isDetachedSigned( in );
                    } catch (RuntimeException e) {
                        // not signed data at all, e.g. enveloped data
                    }
                    in.reset();
                }
                if (!signed) {
                    enveloped = isEnveloped( in );
                    in.reset();
                }
                in.mark( 0 );
            } catch (IOException ioe) {
                throw new DSIOException( ioe, -532283392, 1680 );
            }
            if (signed) { // Signature
                openSigned(parameters);
            } else if (enveloped) { // Enveloping
                openEnvelope(identity);
            } else {
                throw new DSCMSException( new CMSException(
                        "error reading content" ),
                        -532283392,
                        1584 );
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret( "open" );
            }
        }
    }

    /**
     * Decrypts the enveloped input stream using the first key transport recipient
     * matching a certificate of the given identity, writing the content to the output stream.
     *
     * @param identity Identity used to decrypt the input stream.
     */
    @Override
    public void openEnvelope(DSRecipientIdentity identity) throws DSNoSuchProviderException, DSKeyStoreException, DSCertificateException, DSIOException, DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException, DSCertStoreException, DSUnrecoverableKeyException, DSPasswordNotFoundException, DSGenericException, DSCRLException {
        try {
            if (trc.isCallEnabled()) {
                trc.call(
                        "openEnvelope",
                        new Object[] { "identity", identity } );
            }
            DSJCEProvider.init();
            DSJavaKeyStore keystore = new DSJavaKeyStore(identity);

            // Retrieving enveloped content from stream
            CMSEnvelopedDataParser enveloped = null;
            try {
                // Malformed input can make the parser throw unchecked exceptions. These are
                // reported as the same DSCMSException as a CMS parse error.
                enveloped = new CMSEnvelopedDataParser( plaintextInputStream);
            } catch (RuntimeException e) {
                throw new DSCMSException( new CMSException( "error reading content" ),
                        -532283392,
                        1584 );
            } catch (CMSException ce) {
                throw new DSCMSException( ce,
                        -532283392,
                        1584 );
            } catch (IOException ioe) {
                throw new DSIOException( ioe,
                        -532283392,
                        1680 );
            }

            Certificate[] certs = keystore.getCertificates();
            RecipientInformationStore recipients = enveloped.getRecipientInfos();
            CertStore certStore;
            try {
                // All keystore certificates are wrapped in a Collection store so that each
                // recipient ID can act as the selector for getCertificates.
                certStore = CertStore.getInstance( "Collection",
                        new CollectionCertStoreParameters( Arrays
                                .asList( certs ) ), "BC" );
            } catch(InvalidAlgorithmParameterException iape){
                throw new DSInvalidAlgorithmParameterException( iape,
                        -532283392,
                        1648 );
            } catch( NoSuchAlgorithmException nsae){
                throw new DSNoSuchAlgorithmException( nsae,
                        -532283392,
                        1728 );
            } catch( NoSuchProviderException nspe){
                throw new DSNoSuchProviderException( nspe,
                        -532283392,
                        1744 );
            }

            // Search for matching recipient between keystore certificates
            Iterator it = recipients.getRecipients().iterator();
            RecipientInformation recipient = null;
            while (it.hasNext()) {
                recipient = (RecipientInformation) it.next();

                // Other recipient kinds cannot be decrypted here and are skipped.
                if (recipient instanceof KeyTransRecipientInformation) {

                    // RecipientID has at least one among IssuerAndSerialNumber and
                    // SubjectKeyIdentifier attributes. This gives us the possibility to identify the
                    // correct certificate.
                    Collection matches = null;
                    try {
                        matches = certStore.getCertificates( recipient
                                .getRID() );
                    } catch (CertStoreException cse) {
                        throw new DSCertStoreException( cse,
                                -532283392,
                                1568 );
                    }

                    // If among recipient identity certificates is not present the matching one go
                    // to the next recipient.
                    if (matches.isEmpty()) {
                        // Clearing recipient makes the check after the loop throw if no later
                        // recipient matches.
                        recipient = null;
                        continue;
                    }

                    // If matches is not empty operate on first X509Certificate result
                    Iterator iterator = matches.iterator();
                    // When several keystore certificates match the recipient ID, only the first
                    // one the iterator returns is used.
                    X509Certificate cert = (X509Certificate) iterator.next();
                    PrivateKey key = keystore
                            .getRecipientPrivateKey( cert ).getPKI();

                    try {
                        CMSTypedStream recData = recipient
                                .getContentStream( key, "BC" );

                        InputStream dataStream = recData
                                .getContentStream();

                        // Decrypted content goes to ciphertextOutputStream. This manager writes
                        // every result there, whether encrypting, decrypting or verifying.
                        processDataStream( dataStream,
                                ciphertextOutputStream );
                    } catch (NoSuchProviderException nsae) {
                        throw new DSNoSuchProviderException( nsae,
                                -532283392,
                                1744 );
                    } catch (IOException ioe) {
                        throw new DSIOException( ioe,
                                -532283392,
                                1680 );
                    } catch (CMSException ce) {
                        throw new DSCMSException( ce, -532283392,
                                95 );
                    }

                    // Only the first key transport recipient that matches a keystore certificate
                    // is tried. If its decryption throws, the exception leaves the method and the
                    // remaining recipients are not tried.
                    break;
                }
                // Recipients other than key transport ones cannot be decrypted here
                recipient = null;
            }

            // In case of decryption fail or no recipient certificates are matched.
            if (recipient == null) {
                // recipient is non-null only after the break. An empty recipient set, or one with
                // no match or no key transport recipient, ends here.
                throw new DSCMSException(
                        new CMSException( "Could not find a matching recipient"),
                                -532283392,
                                1584 );
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret( "openEnvelope" );
            }
        }
    }

    /**
     * Verifies the signed input stream. For an attached signature the signed content
     * is written to the output stream; for a detached one the configured signed contents are used.
     *
     * @param parameters Configuration object needed for certificate path building
     */
    @Override
    public void openSigned(DSCertStoreParameters parameters) throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertStoreException, DSKeyStoreException, DSInvalidAlgorithmParameterException, DSCertificateException, DSIOException, DSCertPathBuilderException, DSGenericException, DSInvalidKeyException, DSSignatureException, DSPasswordNotFoundException, DSCRLException, DSCertificateNotYetValidException, DSCertificateExpiredException {
        try {
            if (trc.isCallEnabled()) {
                trc.call(
                        "openSigned",
                        new Object[] { "parameters", parameters } );
            }
            DSJCEProvider.init();

            // Retrieving signed content from stream
            CMSSignedDataParser sp = null;

            try {
                // A non-null signedContents selects detached verification, whether or not the
                // stream itself also carries content.
                if (signedContents != null) { // Detached digest content opens computed
                    if (trc.isDebugEnabled()) {
                        trc.debug( "Processing DETACHED Signature" );
                    }
                    CMSTypedStream sc = new CMSTypedStream(
                            signedContents );

                    sp = new CMSSignedDataParser( sc,
                            plaintextInputStream );

                    // Signature coded data drain
                    sp.getSignedContent().drain();
                } else {
                    if (trc.isDebugEnabled()) {
                        trc
                                .debug( "Processing ATTACHED Signature ==> getting plaintext signed content" );
                    }
                    sp = new CMSSignedDataParser(plaintextInputStream);

                    CMSTypedStream stream = sp.getSignedContent();

                    // A null content stream means the data has no encapsulated content, while no
                    // signedContents was configured to verify it against.
                    if (stream == null) {
                        throw new DSCMSException( new CMSException(
                                "Cannot verify a detached signature without the signed content" ),
                                -532283392,
                                1584 );
                    }

                    InputStream is = stream.getContentStream();

                    if (trc.isDebugEnabled()) {
                        trc.debug( "Plaintext content InputStream="
                                + is );
                    }

                    // Copying the attached content to the output is also what feeds the digests,
                    // so it must finish before getSignerInfos(). The content reaches
                    // ciphertextOutputStream before verifySigners runs, so output is already
                    // written when a verification failure is thrown.
                    processDataStream( is, ciphertextOutputStream );
                }
            } catch (RuntimeException e) {
                throw new DSCMSException( new CMSException( "error reading content" ),
                        -532283392,
                        1584 );
            } catch (CMSException ce) {
                throw new DSCMSException( ce, -532283392,
                        1584 );
            } catch (IOException ioe) {
                // An IOException while reading the signed data is reported as DSCMSException, and
                // only its message is kept.
                throw new DSCMSException( new CMSException( ioe.getMessage() ),
                        -532283392,
                        1584 );
            }

            if (trc.isDebugEnabled()) {
                trc.debug( "Signed data content COMPLETED. Getting signers' info");
            }

            // Signature content processed. Here are retrieved CertStore containing
            // certificates and CRL linked to the Signature for certificate path verification.
            // Moreover signer informations are extracted for signature verification.
            CertStore certs = null;
            SignerInformationStore signers = null;

            try {
                try {
                    certs = sp.getCertificatesAndCRLs( "Collection", "BC");
                    if (trc.isDebugEnabled()) {
                        trc
                                .debug( "Certificates and CRLs contained in signed flow:"
                                        + certs );
                    }
                } catch (NoSuchProviderException e) {
                    // When the "BC" provider is not available, the same extraction is retried with
                    // "IBMCertPath". If that also fails, the outer handler maps the error to
                    // DSNoSuchProviderException.
                    certs = sp.getCertificatesAndCRLs( "Collection", "IBMCertPath");
                    if (trc.isDebugEnabled()) {
                        trc.debug( "Provider not found", e );
                        trc
                                .debug( "Certificates and CRLs using IBM Provider" );
                    }
                }
                // Signer infos are read only after the content has been fully consumed above.
                signers = sp.getSignerInfos();
                if (trc.isDebugEnabled()) {
                    trc.debug( "Signer's infos:" + signers );
                }
            } catch (NoSuchAlgorithmException nsae) {
                throw new DSNoSuchAlgorithmException( nsae,
                        -532283392,
                        1728 );
            } catch (NoSuchProviderException nspe) {
                throw new DSNoSuchProviderException( nspe,
                        -532283392,
                        1744 );
            } catch(CMSException ce){
                throw new DSCMSException( ce,
                        -532283392,
                        1584 );
            }

            verifySigners( parameters, certs,signers);

        } finally {
            if (trc.isCallEnabled()) {
                trc.ret( "openSigned" );
            }
        }
    }

    /**
     * Check if a data stream is signed or not.
     *
     * @param data The data stream to check.
     * @return True if signed, false if the data stream isn't signed.
     */
    @Override
    public boolean isSigned(Object data) {

        // Anything other than an InputStream, any parse failure, and detached signed data all
        // return false. Only signed data with encapsulated content returns true.
        if (!(data instanceof InputStream))
            return false;
        else {
            try {
                CMSSignedDataParser sp = new CMSSignedDataParser(
                        (InputStream) data);
                if(sp.getSignedContent() == null)
                    return false;
                else
                    return true;
            } catch (Exception e) {
                if (trc.isTraceEnabled())
                    trc.trace( (Object) "isSigned=false, reason:", (Throwable) e);
                return false;
            }
        }
    }

    /**
     * Check if a data stream is enveloped or not.
     *
     * @param enveloped The data stream to check.
     * @return True if enveloped, false if the data stream isn't enveloped.
     */
    @Override
    public boolean isEnveloped(Object enveloped) {

        // Unlike isSigned, an argument that is not an InputStream throws instead of returning
        // false.
        if (!(enveloped instanceof InputStream))
            throw new IllegalArgumentException(
                    DSMessages.format( "DSTK0065", new Object[] { enveloped.toString() } ) );

        try {
            // Only the outer structure is parsed. A true result says nothing about whether any
            // recipient can be decrypted.
            new CMSEnvelopedDataParser((InputStream) enveloped );
        } catch (Exception e) {
            if (trc.isTraceEnabled())
                trc.trace( (Object) "isEnveloped=false, reason:", (Throwable) e );
            return false;
        }
        return true;
    }

    public boolean isDetachedSigned(InputStream detachSigData) {

        try {
            // Only CMSException maps to false. Any other exception from the parser reaches the
            // caller.
            CMSSignedDataParser sp = new CMSSignedDataParser(detachSigData);
            CMSTypedStream cts = sp.getSignedContent();
            // The SignedContent is null for the detached signature data
            if (cts != null)
                return false;
            else
                return true;

        } catch (CMSException e) {
            return false;
        }
    }

    /**
     * This copies until end of stream and never closes or flushes either stream, so the caller
     * keeps ownership of both. It reads in BUFSIZE chunks, for example 65536 bytes each, and
     * writes only the count actually read.
     */
    private void processDataStream(InputStream is, OutputStream os) throws IOException {
        try {
            if (trc.isCallEnabled()) {
                trc.call(
                        "processDataStream",
                        new Object[] { "is", is, "os", os } );
            }

            byte[] buf = new byte[BUFSIZE];

            int count;
            // read returns -1 only at end of stream. A short read writes just its count bytes.
            while ((count = is.read( buf )) != -1) {
                if (trc.isTraceEnabled()) {
                    trc.trace( "is-data", buf, 0, count );
                }
                os.write( buf, 0, count );
            }

        } finally {
            if (trc.isCallEnabled()) {
                trc.ret( "processDataStream" );
            }
        }
    }

              /**
     * Sign and envelope the input stream.
     *
     * @param signer data useful to manage signature during signing function execution.
     * @param recipients Certificate's email address or DN (distinguished fields) of recipients havings (in their certificate)
     * public key to encrypt with.
     * @throws DSNoSuchProviderException If the provided provider is not in sign manager providers list.
     * @throws DSKeyStoreNotFoundException If the keystore is not found.
     * @throws DSNoSuchAlgorithmException Generic exception for an unknown algorithm.
     * @throws DSInvalidAlgorithmParameterException Generic exception for an invalid algorithm parameter.
     * @throws DSInvalidKeyException Generic exception for an invalid key.
     * @throws DSPasswordNotFoundException Generic exception for an invalid password used for the keystore.
     * @throws DSCertificateNotYetValidException Generic exception for a certificate not yet valid.
     * @throws DSCertStoreNotFoundException Generic exception for a certificate store not found.
     * @throws DSCertificateExpiredException Generic exception for expired certificate.
     * @throws DSCertPathBuilderException Generic exception in the certificate path.
     * @throws DSCRLException Exception occurring in handling certificate's revocation list.
     * @throws DSSignatureException This is the generic Signature exception.
     * @throws DSCertStoreException Generic exception for certificate store.
     * @throws DSIOException Generic IO exception.
     * @throws DSKeyStoreException Generic keyStore exception.
     */
        @Override
        public void signAndEnvelope(DSSigner signer, String[] recipients) throws DSInvalidKeyException, DSKeyStoreNotFoundException, DSCertificateNotYetValidException, DSCertStoreNotFoundException, DSCertStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException, DSKeyStoreException, DSCertificateException, DSUnrecoverableKeyException, DSCertificateExpiredException, DSCertPathBuilderException, DSCRLException, DSSignatureException, DSIOException, DSGenericException, DSPasswordNotFoundException {
            File tmpFile = null;
            FileOutputStream tmpOutputStream = null;
            InputStream tmpInputStream = null;
            OutputStream oriOutStream = null;
            try {

                // The caller's output is saved so it can be restored once signing has gone to the
                // temporary file.
                oriOutStream = getOutput(); // save it for later

                // The signed data is written to a temporary file, which is then enveloped.
                tmpFile = File.createTempFile( "sign-enveloped", ".tmp" );
                tmpOutputStream = new FileOutputStream( tmpFile);

                // The attribute is deleted before it is added so that only one value remains. The
                // signed data in the temporary file is then BER encoded, and nothing here restores
                // the previous value.
                this.delAttribute( "dstkOutputEncoding" );
                this.addAttribute( "dstkOutputEncoding", "BER" );
                this.setOutput( tmpOutputStream );

                this.sign(signer);
                // The temporary file is closed before being reopened for reading, so every signed
                // byte is on disk when envelope reads it.
                tmpOutputStream.close();
                tmpOutputStream = null;

                tmpInputStream = new FileInputStream( tmpFile);
                // undo our sneaky output stream
                this.setInput( tmpInputStream );
                this.setOutput( oriOutStream );

                this.envelope(recipients);

            } catch (IOException e) {
                throw new DSIOException( e,
                        -532283392,
                        1680 );
            } finally {
                // The caller's output is restored, the streams are closed and the temporary file
                // is deleted on every exit.
                try {
                    if (tmpFile != null)
                        this.setOutput( oriOutStream );
                    if (tmpInputStream != null)
                        tmpInputStream.close();
                    if (tmpOutputStream != null)
                        tmpOutputStream.close();
                } catch (IOException e) {
                    if (trc.isErrorEnabled()) {
                        trc.error( "Unable to close input or output stream", e );
                    }
                }
                // clean up temporary files
                if (tmpFile != null && tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
        }

    /**
     * Enveloping with secret keys is not supported by this data manager.
     *
     * @throws DSGenericException always.
     */
    @Override
    public void envelope(DSSecret[] recipientsKey,String encryptionAlgorithm)
            throws DSNoSuchAlgorithmException,
            DSInvalidAlgorithmParameterException, DSIOException,
            DSCertificateException, DSCertPathBuilderException,
            DSCertStoreException, DSPasswordNotFoundException,
            DSGenericException, DSInvalidKeyException, DSNoSuchProviderException,

            DSCRLException {
        throw new DSGenericException( -532283392,
                        1316 );
    }

    @Override
    public void openSignAndEnvelope(DSRecipientIdentity identity, DSCertStoreParameters trustStoreParams)
            throws DSKeyStoreException, DSIOException,
            DSCertificateException, DSNoSuchProviderException,
            DSNoSuchAlgorithmException, DSCertPathBuilderException,
            DSCertStoreException, DSInvalidAlgorithmParameterException, DSUnrecoverableKeyException,
            DSInvalidKeyException, DSSignatureException, DSPasswordNotFoundException,
            DSGenericException, DSCRLException, DSCertificateNotYetValidException, DSCertificateExpiredException {
        if (trc.isCallEnabled()) {
            trc
                    .call( "open", new Object[] { "identity",
                            identity, "trustStoreParams", trustStoreParams } );
        }

        // The envelope is decrypted first, then the signature of the decrypted data is verified.

        File tmpFile = null;
        FileOutputStream tmpOutputStream = null;
        InputStream tmpInputStream = null;
        try {

            // The caller's output is saved so openSigned writes to it after decryption has gone to
            // the temporary file.
            OutputStream oriOutStream = getOutput(); // save it for later

            // decrypt the outer layer to a temp file
            tmpFile = File.createTempFile( "opensign-enveloped", ".tmp" );
            tmpOutputStream = new FileOutputStream( tmpFile);

            // The decrypted envelope goes to the temporary file. The caller's output receives only
            // the content that openSigned writes.
            setOutput( tmpOutputStream );
            this.openEnvelope(identity);
            tmpOutputStream.close();
            // Clearing the reference keeps the finally block from closing this stream a second
            // time.
            tmpOutputStream = null;

            // Now verify the signature with the newly retrieved data
            tmpInputStream = new FileInputStream( tmpFile);

            // The decrypted inner data is read as BER, the same encoding signAndEnvelope writes.
            this.delAttribute( "dstkInputEncoding" );
            this.addAttribute( "dstkInputEncoding", "BER" );
            setInput( tmpInputStream );
            setOutput( oriOutStream );

            this.openSigned(trustStoreParams);

        } catch (IOException e) {
            throw new DSIOException( e,
                    -532283392,
                    1680 );
        } finally {
            // Both streams are closed and the temporary file is deleted on every exit. A failure
            // to close is only logged, and it skips the steps after it.
            try {
                if (tmpInputStream != null)
                    tmpInputStream.close();
                if (tmpOutputStream != null)
                    tmpOutputStream.close();

                // clean up temporary files
                if (tmpFile != null && tmpFile.exists()) {
                    tmpFile.delete();
                }
            } catch (IOException e) {
                if (trc.isErrorEnabled()) {
                    trc
                            .error( "Unable to close input or output stream",e );
                }
            }
            if (trc.isCallEnabled()) {
                trc.ret( "open" );
            }
        }
    }

}
