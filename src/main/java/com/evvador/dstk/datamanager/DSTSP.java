package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCMSException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateExpiredException;
import com.evvador.dstk.DSCertificateNotFoundException;
import com.evvador.dstk.DSCertificateNotYetValidException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSErrorCodeException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSTSPException;
import com.evvador.dstk.DSTSPIOException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.impl.DSPasswordDatabaseManager;
import com.evvador.dstk.ssl.EasySSLProtocolSocketFactory;
import com.evvador.dstk.ssl.StrictSSLProtocolSocketFactory;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/** <b><i><code>DSTSP</code></i></b> class implements the Time Stamp Protocol: it builds time stamp
 * requests, sends them to a TSA over HTTP(S) or TCP and verifies time stamp responses and tokens.
 *
 */
public class DSTSP {
    static final String _RCSID = "$Id: DSTSP.java,v 1.35 2007-11-30 15:53:19 builder Exp $";

    /** DEFAULT_HASH_ALGORITHM **/
    public static String DEFAULT_HASH_ALGORITHM = "1.3.14.3.2.26";

    /** DEFAULT_REQUIRED_POLICY_OID **/
    public static String DEFAULT_REQUIRED_POLICY_OID = "";

    /** TSP_INPUT_DATA_BUFFER_SIZE **/
    public static final int TSP_INPUT_DATA_BUFFER_SIZE = 65536;

    /********************************
     * Class Variables
     ****************************/
    private static DSTrc trc = DSLogFactory.getTrc("F_DSTS", DSTSP.class);

    // Message types for TCP Handling
    private static final int tsaMsg = 0;

    private static final int finalMsgRep = 5;

    /** TSP statuses we consider as good **/
    private static final int granted = 0;

    private static final int grantedWithMods = 1;

    /** Path checker for the critical extended key usage (2.5.29.37) that RFC 3161 requires in a TSA
     * certificate, which the PKIX builder refuses as unsupported: TimeStampToken.validate has already
     * checked that it holds id-kp-timeStamping alone **/
    private static final PKIXCertPathChecker TSA_EKU_CHECKER = new PKIXCertPathChecker() {
        public void init(boolean forward) {
        }

        public boolean isForwardCheckingSupported() {
            return true;
        }

        public Set getSupportedExtensions() {
            return Collections.singleton("2.5.29.37");
        }

        public void check(Certificate cert, Collection unresolvedCritExts) {
            unresolvedCritExts.remove("2.5.29.37");
        }
    };

    /** Instances variables holding the TSA URI and its bits **/
    private String urlString = null;

    private URL url = null;

    private String hostname = "127.0.0.1";

    private int port = 318;

    /** Signed attribute **/
    private String reqPolicy = null;

    private String digestAlgorithm = DEFAULT_HASH_ALGORITHM;

    private DSCertStoreParameters parameters = null;

    /** Encoding: BER or MIME **/
    String encoding = "BER";

    /** HTTP connexion manager */
    private SimpleHttpConnectionManager httpConnMgr = new SimpleHttpConnectionManager();

    /** HTTP connection manager initialization state */
    private boolean httpInit = false;

    /** Configuration */
    private DSConfig conf = DSConfig.getInstance();

    /** Construct a DSTSP (Time StampProtocol) instance to handle TSQ building
     * and TSR validation, it uses the default TCP TSA address and the default
     * digest algorithm
     *
     * @param
     *            parameters the certstore parameters
     */
    public DSTSP(DSCertStoreParameters parameters) {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"parameters", parameters};
            trc.call(callparms);
        }

        try {
            this.parameters = parameters;
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret(this);
            }
        }

    }

    /** Construct a DSTSP (Time StampProtocol) instance to handle TSQ building
     * and TSR validation, it points to the specified TSA.
     * @param digestAlgorithm
     *            digest algorithm to be used to hash data if asked to do so
     * @param reqPolicy
     *            the policy ID for signer of ASN timestamps
     * @param uri
     *            the timestamp authority to contract for timestamping, a TCP URI is
     *            expected "tcp://address:port" or a HTTP(S) URL <br>
     *            supported syntaxes: tcp://designated.host[:port]<br>
     *            http(s)://url_prefix/url_path<br>
     *            http(s)://user[:password]@host[:port]/url_prefix/url_path
     * @param parameters the certstore parameters
     */
    public DSTSP(String digestAlgorithm, String reqPolicy, String uri, DSCertStoreParameters parameters)
            throws URISyntaxException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"digestAlgorithm", digestAlgorithm, "reqPolicy", reqPolicy, "uri", uri, "parameters", parameters};
            trc.call(callparms);
        }

        try {

            URI id = null;
            id = new URI(uri);

            String uriScheme = id.getScheme();

            if (uriScheme == null) {
                throw new URISyntaxException(uri, "Unrecognized URI scheme");
            }

            if (uriScheme.equalsIgnoreCase("http") || uriScheme.equalsIgnoreCase("https")) {
                // TSA URI is a HTTP URL
                urlString = uri;

                try {
                    url = new URL(uri);
                } catch (MalformedURLException e) {
                    throw new URISyntaxException(uri, e.toString());
                }
            } else if (id.getScheme().equalsIgnoreCase("tcp")) {
                // TSA URI is a TCP/IP address/port

                String host = id.getHost();

                if (host != null) {
                    this.hostname = host;
                }

                int port = id.getPort();

                if (port != -1) {
                    this.port = id.getPort();
                }
            } else {
                throw new URISyntaxException(uri, "Unrecognized URI scheme");
            }

            this.digestAlgorithm = digestAlgorithm;
            this.reqPolicy = reqPolicy;
            this.parameters = parameters;

        } finally {
            if (trc.isCallEnabled()) {
                trc.ret(this);
            }
        }

    }

    /** Build a TSP time stamp request using the given data and the configured digest algorithm <br>
     * It returns the encoded time stamp request
     *
     * @param data
     *            Data to digest
     * @return array of byte hold timeStampRequest the time stamp request
     */
    public byte[] buildRequest(byte[] data) throws DSIOException, DSNoSuchProviderException,
            DSNoSuchAlgorithmException {
        return buildRequest(new ByteArrayInputStream(data));
    }

    /** Build a TSP time stamp request using the given data and the configured digest algorithm <br>
     * It returns the encoded time stamp request
     *
     * @param data
     *            Data to digest
     * @return array of byte hold timeStampRequest the time stamp request
     */
    public byte[] buildRequest(InputStream data) throws DSIOException, DSNoSuchProviderException,
            DSNoSuchAlgorithmException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"data", data};
            trc.call("buildRequest", callparms);
        }

        byte[] request = null;

        try {
            request = buildRequestMD(generateMessageDigest(data, digestAlgorithm));
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("buildRequest", request);
            }
        }

        return request;
    }

    /** Build a TSP time stamp request using the given hashed bits<br>
     * It returns the encoded time stamp request
     *
     * @param digest
     *            Hashed data to put into the TSP
     * @return byte[] request
     */
    private byte[] buildRequestMD(byte[] digest) throws DSIOException, DSNoSuchProviderException,
            DSNoSuchAlgorithmException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"digest", digest};
            trc.call("buildRequestMD", callparms);
        }

        byte[] encoded = null;

        try {
            DSJCEProvider.init();

            TimeStampRequestGenerator tsg = new TimeStampRequestGenerator();
            tsg.setCertReq(true);

            if ((reqPolicy != null) && !"".equals(reqPolicy))
                tsg.setReqPolicy(reqPolicy);

            SecureRandom random = null;

            try {
                random = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException nsae) {
                throw new DSNoSuchAlgorithmException(nsae, -532348928, 1728);
            }

            // draw once so the generator seeds itself and the date only supplements that seed
            random.nextBytes(new byte[1]);
            random.setSeed(new Date().toString().getBytes());

            byte[] bytes = new byte[8];
            random.nextBytes(bytes);
            BigInteger nonce = new BigInteger(bytes);

            TimeStampRequest request = tsg.generate(digestAlgorithm, digest, nonce);

            try {
                encoded = request.getEncoded();
            } catch (IOException ioe) {
                throw new DSTSPIOException(ioe, -532348928, 1680);
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("buildRequestMD", encoded);
            }
        }

        return encoded;
    }

    /** Verify and validate the TSR matching the TSQ <br>
     * Raise exception if any defect prevent validation <br>
     * The message imprint of the Timestamp Query is used as the digest, so
     * the hash algorithm is the one given in the query
     *
     * @param tsq
     *            TimeStampRequest technique
     * @param tsr
     *            TimeStampResponse technique
     */
    public void validateTSRTSQ(byte[] tsq, byte[] tsr) throws DSCertificateNotYetValidException, DSCertStoreException,
            DSNoSuchProviderException, DSCMSException, DSTSPException, DSNoSuchAlgorithmException,
            DSCertificateExpiredException, DSCertPathBuilderException, DSPasswordNotFoundException, DSIOException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"digest", tsq, "tsr", tsr};
            trc.call("validateTSRTSQ", callparms);
        }

        if (trc.isTraceEnabled()) {
            trc.trace("TSP encoded response", tsq);
            trc.trace("TSP encoded response", tsr);
        }

        try {
            DSJCEProvider.init();

            if (tsq == null) {
                throw new DSTSPException(new IllegalArgumentException(), -532348928, 322);
            }

            if (tsr == null) {
                throw new DSTSPException(new IllegalArgumentException(), -532348928, 328);
            }

            TimeStampResponse resp = null;
            TimeStampRequest query = null;

            // If the response is MIME encoded, convert it to DER before the verification
            if (encoding.compareTo("MIME") == 0) {
                tsr = DSEncoder.mimeEncodedTimeStampToDer(tsr);
            }

            try {
                resp = new TimeStampResponse(tsr);
                query = new TimeStampRequest(tsq);
            } catch (TSPException te) {
                throw new DSTSPException(te, -532348928, 1792);
            } catch (IOException ioe) {
                throw new DSIOException(ioe, -532348928, 1680);
            }

            try {
                resp.validate(query);
            } catch (TSPException te) {
                throw new DSTSPException(te, -532348928, 1792);
            }

            DSSignerInfo info = validateTSRMD(tsr, query.getMessageImprintDigest());

            if (info.getStatus() == false) {
                DSErrorCodeException errorCode = info.getStatusException();

                if (errorCode != null) {
                    Exception exception = info.getException();

                    if (exception != null) {
                        throw new DSTSPException(exception, errorCode.getFacilityCode(), errorCode.getReasonCode());
                    } else {
                        throw new DSTSPException(new Exception(), errorCode.getFacilityCode(), errorCode.getReasonCode());
                    }
                } else {
                    throw new DSTSPException(new Exception(), -532348928, 1792);
                }
            } // end-if
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("validateTSRTSQ");
            }
        }
    }

    /** Verify and validate the TSR against the given data
     * <br>
     * The data is hashed with the message imprint algorithm found in the
     * time stamp token
     *
     * @param tsr
     *            encoded TimeStampResponse
     * @param data
     *            data to digest
     * @return DSSignerInfo status
     */
    public DSSignerInfo validateTSR(byte[] tsr, byte[] data) throws DSCertificateNotYetValidException,
            DSCMSException, DSTSPException, DSCertificateExpiredException, DSCertPathBuilderException,
            DSNoSuchAlgorithmException, DSNoSuchProviderException, DSCertStoreException,
            DSPasswordNotFoundException, DSIOException {
        return validateTSR(tsr, new ByteArrayInputStream(data));
    }

    /** Verify and validate the TSR against the given data <br>
     * The data is hashed with the message imprint algorithm found in the
     * time stamp token
     *
     * @param tsr
     *            encoded TimeStampResponse
     * @param data
     *            data to digest
     * @return DSSignerInfo status
     */
    public DSSignerInfo validateTSR(byte[] tsr, InputStream data) throws DSCertificateNotYetValidException,
            DSCMSException, DSTSPException, DSCertificateExpiredException, DSCertPathBuilderException,
            DSPasswordNotFoundException, DSIOException, DSNoSuchAlgorithmException, DSNoSuchProviderException,
            DSCertStoreException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"token", tsr, "data", data};
            trc.call("validateTSR", callparms);
        }

        DSSignerInfo info = null;

        try {
            DSJCEProvider.init();

            // If the response is MIME encoded, convert it to DER before the verification
            if (encoding.compareTo("MIME") == 0) {
                tsr = DSEncoder.mimeEncodedTimeStampToDer(tsr);
            }

            TimeStampResponse timeStampResponse = new TimeStampResponse(tsr);
            TimeStampToken tst = timeStampResponse.getTimeStampToken();

            if (tst == null) {
                throw new DSTSPException(
                        new TSPException(DSMessages.format("DSTK0154", timeStampResponse.getStatusString())),
                        -532348928, 328);
            }
            TimeStampTokenInfo tstInfo = tst.getTimeStampInfo();
            String digestAlgorithm = tstInfo.getMessageImprintAlgOID();

            info = validateTSRMD(tsr, generateMessageDigest(data, digestAlgorithm));
        } catch (TSPException te) {
            throw new DSTSPException(te, -532348928, 1792);
        } catch (IOException ioe) {
            throw new DSIOException(ioe, -532348928, 1680);
        } catch (NoSuchAlgorithmException nsae) {
            throw new DSNoSuchAlgorithmException(nsae, -532348928, 1728);
        } catch (NoSuchProviderException nspe) {
            throw new DSNoSuchProviderException(nspe, -532348928, 1744);
        } catch (CertStoreException cse) {
            throw new DSCertStoreException(cse, -532348928, 1568);
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("validateTSR", info);
            }
        }

        return info;
    }

    /** Sets the encoding type of the TSR
     * Possible values are "BER" encoding (DER actually), this is the default value,
     * or the MIME encoding, if MIME encoding is requested, the response is converted
     * into BER/DER before verification and validation
     *
     * @param encoding
     *            type of encoding of the response
     */
    public void setEncoding(String encoding) {
        if ((encoding != null) && ((encoding.compareTo("MIME") == 0) || (encoding.compareTo("BER") == 0))) {
            this.encoding = encoding;
            if (trc.isDebugEnabled()) {
                trc.debug("Using " + encoding + " encoding.");
            }

        } else {
            throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0152",
                    new Object[] {encoding, "CMS"})), -534380544, 1840);
        }
    }

    /** Verify and validate the TSR using the given message digest <br>
     * We must be sure the hashed bits are really computed with the digest
     * algorithm used by the TSA <br>
     * If not sure, call validateTSR
     *
     * @param tsr
     *            encoded TimeStampResponse
     * @param digest
     *            message digest
     * @return DSSignerInfo status
     */
    private DSSignerInfo validateTSRMD(byte[] tsr, byte[] digest) throws DSCertificateNotYetValidException,
            DSCertStoreException, DSNoSuchProviderException, DSCMSException, DSTSPException, DSNoSuchAlgorithmException,
            DSCertificateExpiredException, DSCertPathBuilderException, DSPasswordNotFoundException, DSIOException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"digest", digest, "tsr", tsr};
            trc.call("validateTSRMD", callparms);
        }

        DSSignerInfo info = null;

        try {
            DSJCEProvider.init();

            TimeStampResponse resp = null;

            try {
                resp = new TimeStampResponse(tsr);
            } catch (TSPException te) {
                throw new DSTSPException(te, -532348928, 1792);
            } catch (IOException ioe) {
                throw new DSIOException(ioe, -532348928, 1680);
            }

            int PKIStatus = resp.getStatus();

            if ((PKIStatus != granted) && (PKIStatus != grantedWithMods)) { // Error
                PKIFailureInfo failureInfo = resp.getFailInfo();

                StringBuilder s = new StringBuilder();
                s.append("PKIFailureInfo code : ").append(
                        ((failureInfo == null) ? "null" : new Integer(failureInfo.intValue()).toString())).append(
                        "\n");
                s.append("Status : ").append(resp.getStatusString());
                trc.debug(s.toString());

                throw new DSTSPException(
                        new TSPException(DSMessages.format("DSTK0154", resp.getStatusString())),
                        -532348928, 328);
            } // endif

            // The TSTInfo is valid. Validation of the time stamp token can start.
            try {
                byte[] token = resp.getTimeStampToken().getEncoded();
                info = verifyTSTMD(token, digest);
            } catch (IOException e) {
                throw new DSIOException(e, -532348928, 1680);
            }

            if (trc.isTraceEnabled()) {
                trc.trace("TSP request and response validated");
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("validateTSRMD", info);
            }
        }

        return info;
    }

    /** verifyTST validates the timestamp token from the TSA <br> The data is
     * hashed with the algorithm identified in the timestamp info, then the
     * timestamp is validated and the signature verified
     *
     * @param tst
     *            encoded timestamp token
     * @param
     *            data the data to digest
     * @return DSSignerInfo status
     */
    public DSSignerInfo verifyTST(byte[] tst, byte[] data) throws DSCertificateNotYetValidException, DSCMSException,
            DSTSPException, DSCertificateExpiredException, DSCertPathBuilderException, DSNoSuchAlgorithmException,
            DSNoSuchProviderException, DSCertStoreException, DSPasswordNotFoundException, DSIOException {
        return verifyTST(tst, new ByteArrayInputStream(data));
    }

    /** verifyTST validates the timestamp token from the TSA
     *
     * @param tst
     *            encoded timestamp token
     * @param
     *            data the data to digest
     * @return DSSignerInfo status
     */
    public DSSignerInfo verifyTST(byte[] tst, InputStream data) throws DSCertificateNotYetValidException,
            DSCMSException, DSTSPException, DSCertificateExpiredException, DSCertPathBuilderException,
            DSPasswordNotFoundException, DSIOException, DSNoSuchAlgorithmException, DSNoSuchProviderException,
            DSCertStoreException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"tst", tst, "data", data};
            trc.call("verifyTST", callparms);
        }

        DSSignerInfo info = null;

        try {
            DSJCEProvider.init();

            CMSSignedData cs = new CMSSignedData(tst);
            TimeStampToken tstoken = new TimeStampToken(cs);
            TimeStampTokenInfo tstInfo = tstoken.getTimeStampInfo();
            String digestAlgorithm = tstInfo.getMessageImprintAlgOID();

            info = verifyTSTMD(tst, generateMessageDigest(data, digestAlgorithm));
        } catch (TSPException te) {
            throw new DSTSPException(te, -532348928, 1792);
        } catch (IOException ioe) {
            throw new DSIOException(ioe, -532348928, 1680);
        } catch (NoSuchAlgorithmException nsae) {
            throw new DSNoSuchAlgorithmException(nsae, -532348928, 1728);
        } catch (NoSuchProviderException nspe) {
            throw new DSNoSuchProviderException(nspe, -532348928, 1744);
        } catch (CertStoreException cse) {
            throw new DSCertStoreException(cse, -532348928, 1568);
        } catch (CMSException e) {
            throw new DSCMSException(e, -532348928, 1584);
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("verifyTST", info);
            }
        }

        return info;
    }

    /** Validates the digest with the one provided in the timestamp token from
     * the TSA
     *
     * @param token
     *            encoded timestamp token
     * @param digest
     *            valid message digest
     * @return DSSignerInfo status
     */
    public DSSignerInfo verifyTSTMD(byte[] token, byte[] digest) throws DSCertStoreException,
            DSNoSuchProviderException, DSCMSException, DSTSPException, DSNoSuchAlgorithmException, DSIOException,
            DSCertificateExpiredException, DSCertificateNotYetValidException, DSPasswordNotFoundException,
            DSCertPathBuilderException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"token", token, "digest", digest};
            trc.call("verifyTSTMD", callparms);
        }

        DSSignerInfo info = null;

        try {
            DSJCEProvider.init();

            info = new DSSignerInfo();

            CMSSignedData cs = null;
            Collection certCollection = null;
            TimeStampToken tst = null;
            SignerId signer = null;

            try {
                cs = new CMSSignedData(token);
                tst = new TimeStampToken(cs);
                CertStore c = tst.getCertificatesAndCRLs("Collection", "BC");
                signer = tst.getSID();
                certCollection = c.getCertificates(signer);
            } catch (CMSException ce) {
                throw new DSCMSException(ce, -532348928, 1584);
            } catch (TSPException te) {
                throw new DSTSPException(te, -532348928, 1792);
            } catch (IOException ioe) {
                throw new DSIOException(ioe, -532348928, 1680);
            } catch (NoSuchAlgorithmException nsae) {
                throw new DSNoSuchAlgorithmException(nsae, -532348928, 1728);
            } catch (NoSuchProviderException nspe) {
                throw new DSNoSuchProviderException(nspe, -532348928, 1744);
            } catch (CertStoreException cse) {
                throw new DSCertStoreException(cse, -532348928, 1568);
            }

            X509Certificate[] tsaCertificateChain = null;
            Date signingTime = DSUtil.getSigningTime(tst.getSignedAttributes());

            if (signingTime == null) {
                signingTime = new Date();
            }

            if (certCollection.size() > 0) { // provided if the TSQ ask for it
                tsaCertificateChain = new X509Certificate[certCollection.size()];
                Iterator certIt = certCollection.iterator();
                int i = 0;

                while (certIt.hasNext()) {
                    tsaCertificateChain[i] = (X509Certificate)certIt.next();
                    i++;
                }
            } else {
                try {
                    // look the TSA certificate up in the certificate store
                    tsaCertificateChain = new X509Certificate[1];
                    DSCertStoreUtility certStrore = new DSCertStoreUtility(parameters);
                    tsaCertificateChain[0] = (X509Certificate)certStrore.getSignerCertificate(signer.getIssuerAsString(),
                            signer.getSerialNumber());
                } catch (DSCertificateNotFoundException e) {
                    info.setStatus(false, new DSCertificateException(e, -532348928, 92, e.getMessage()));
                } catch (DSCertificateException e) {
                    info.setStatus(false, e);
                } catch (DSInvalidAlgorithmParameterException e) {
                    info.setStatus(false, e);
                }

            } // end-if

            if ((tsaCertificateChain.length > 0) && (tsaCertificateChain[0] != null)) {
                try {
                    tst.validate(tsaCertificateChain[0], "BC");
                    new DSCertStoreUtility(parameters).buildCertificationPath(tsaCertificateChain, signingTime,
                            new PKIXCertPathChecker[] {TSA_EKU_CHECKER}, null);

                    // Should be fine if there has been no error set ...
                    info.setStatus(true);
                } catch (CertificateExpiredException cee) {
                    info.setStatus(false, new DSCertificateExpiredException(cee, -532348928, 1538));
                } catch (CertificateNotYetValidException cnyve) {
                    info.setStatus(false, new DSCertificateNotYetValidException(cnyve, -532348928, 1537));

                } catch (TSPValidationException te) {
                    info.setStatus(false, new DSTSPException(te, -532348928, 1792));
                } catch (NoSuchProviderException nspe) {
                    info.setStatus(false, new DSNoSuchProviderException(nspe, -532348928, 1744));
                } catch (TSPException te) {
                    info.setStatus(false, new DSTSPException(te, -532348928, 1792));
                } catch (CertPathBuilderException cpbe) {
                    info.setStatus(false, new DSCertPathBuilderException(cpbe, -532348928, 1552));
                } catch (CertStoreException cse) {
                    info.setStatus(false, new DSCertStoreException(cse, -532348928, 1568));
                }

            }

            TimeStampTokenInfo tsti = tst.getTimeStampInfo();
            byte[] messageImprint = tsti.getMessageImprintDigest();
            int i;

            if (digest.length != messageImprint.length) {
                throw new DSTSPException(new TSPException(DSMessages.getString("DSTK0155")), -532348928, 338);
            }

            for (i = 0; i < digest.length; i++) {
                if (digest[i] != messageImprint[i]) {
                    throw new DSTSPException(new TSPException(DSMessages.getString("DSTK0155")), -532348928, 338);
                }
            }

            Date timestamp = tsti.getGenTime();
            info.setTimestamp(timestamp);
            info.setSubject(signer.getIssuerAsString());
            info.setCertificate(tsaCertificateChain[0]);

            if (trc.isDebugEnabled()) {
                StringBuilder sbTSinfo = new StringBuilder();

                sbTSinfo.append("TimeStampToken information: ").append("\nStatus=").append(info.getStatus()).append(
                        "\nSubject=").append(signer.getIssuerAsString()).append("\nTimestamp=").append(timestamp);

                trc.debug(sbTSinfo.toString());
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("verifyTSTMD", new Object[0], info);
            }
        }

        return info;
    }

    /** Sends a timestamp request to the TSA and gets back the timestamp response
     * The TSP protocol is used to contact the TSA
     *
     * @param tsq
     *            encoded timestamp request
     * @return encoded timestamp response
     */
    public byte[] tspProtocolHandler(byte[] tsq) throws DSTSPException, DSIOException, DSPasswordNotFoundException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"tsq", tsq};
            trc.call("tspProtocolHandler", callparms);
        }

        byte[] response = null;

        try {
            try {
                DSJCEProvider.init();
            } catch (DSNoSuchProviderException e) {
                e.printStackTrace();
            }

            // Send request to the TSA server and get back the response

            // If URL, use HTTP(S)
            if (url != null) {
                response = httpProtocolHandler(tsq);
            } else {
                // No URL, use DS Home made TCP/IP protocol
                response = tcpProtocolHandler(tsq);
            }

            if (encoding.compareTo("MIME") == 0) {
                response = DSEncoder.derEncodedTimeStampToMime(response);
            }

            if (trc.isTraceEnabled()) {
                trc.trace("TSP encoded response", response);
            }

        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("tspProtocolHandler", response);
            }
        }

        return response;
    }

    /**
     * Initialisation du gestionnaire de connexions HTTP
     */
    private void initHttpConnectionManager() {
        if (httpInit == false) {
            synchronized (this) {
                if (httpInit == false) {
                    ProtocolSocketFactory sf = null;

                    if (conf.isSSLCertificateValidationEnabled()) {
                        sf = new StrictSSLProtocolSocketFactory(parameters, true);
                    } else {
                        sf = new EasySSLProtocolSocketFactory();
                    }

                    final Protocol httpsProto = new Protocol("https", sf, 443);
                    Protocol.registerProtocol("https", httpsProto);

                    // HTTP connexion timeout
                    HttpConnectionManagerParams connMgrParms = httpConnMgr.getParams();
                    connMgrParms.setConnectionTimeout(conf.getHttpTimeout() * 1000);

                    httpInit = true;
                }

            }

        }
    }

    /** Sends a timestamp request to the TSA and gets back the timestamp response
     * The TCP/IP protocol is used to contact the TSA It is a DS home protocol,
     * use only when there is no URL to call
     *
     * @param tsq
     *            encoded timestamp request
     */
    private byte[] tcpProtocolHandler(byte[] tsq) throws DSIOException, DSTSPException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"tsq", tsq};
            trc.call("tcpProtocolHandler", callparms);
        }

        if (trc.isTraceEnabled()) {
            trc.trace("tsq", tsq);
        }

        byte[] response = null;

        try {
            if ((tsq == null) || (tsq.length == 0)) {
                throw new DSIllegalArgumentException(new IllegalArgumentException("empty tsq"), -532348928, 1760);
            }

            Socket socket = null;
            OutputStream out = null;
            InputStream in = null;

            try {
                socket = new Socket(hostname, port);

                out = socket.getOutputStream();
                in = socket.getInputStream();

                // Message to send to the TSA consists in :
                // 4 bytes integer containing the size of the query (message type + query)
                // 1 byte containing the message type for the request : TimeStampQuery (0)
                // followed by the TSQ itself

                byte[] length = htonl(tsq.length + 1);
                out.write(length);
                out.write(new byte[] {tsaMsg});
                out.write(tsq);
                out.flush();

                byte[] len = new byte[4];
                int bytesLeft;
                int readBytes;

                for (bytesLeft = len.length; bytesLeft > 0; bytesLeft -= readBytes) {
                    readBytes = in.read(len, 4 - bytesLeft, bytesLeft);
                    if (readBytes < 0) {
                        throw new EOFException();
                    }
                }

                int responseLength = ntohl(len) - 1;

                if (responseLength < 0) {
                    throw new IOException("Invalid response length received from TSA server: " + responseLength);
                }

                byte[] flag = new byte[1];

                for (bytesLeft = flag.length; bytesLeft > 0; bytesLeft -= readBytes) {
                    readBytes = in.read(flag, 1 - bytesLeft, bytesLeft);
                    if (readBytes < 0) {
                        throw new EOFException();
                    }
                }
                // if we received the answer straight after sending the query
                if (flag[0] == finalMsgRep) {
                    // the response is read in chunks as it arrives rather than sized up front
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    byte[] chunk = new byte[Math.min(responseLength, TSP_INPUT_DATA_BUFFER_SIZE)];

                    for (bytesLeft = responseLength; bytesLeft > 0; bytesLeft -= readBytes) {
                        readBytes = in.read(chunk, 0, Math.min(bytesLeft, chunk.length));
                        if (readBytes < 0) {
                            throw new EOFException();
                        }
                        received.write(chunk, 0, readBytes);
                    }

                    response = received.toByteArray();

                    out.close();
                    in.close();
                    socket.close();

                    if ((response == null) || (response.length == 0)) {
                        throw new DSTSPException(new TSPException("No response received from TSA server"), -532348928,
                                1792);
                    } // endif
                } // endif
                else { // we received a polling answer
                    throw new DSTSPException(new TSPException("Received polling response from TSA server : not yet implemented."),
                            -532348928, 1792);
                }
            } catch (IOException ioe) {
                throw new DSIOException(ioe, -532348928, 1680);
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // nothing more can be done with this socket
                    }
                }
            }

            if (trc.isTraceEnabled()) {
                trc.trace("response", response);
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("tcpProtocolHandler", new Object[0], response);
            }
        }

        return response;
    }

    /**
     * Appel au serveur HTTP(S) d'horodatage TSP.
     *
     * @param tsq le fichier DER de la requête.
     * @return le jeton d'horodatage.
     * @exception DSPasswordNotFoundException
     * @exception DSTSPException
     */
    private byte[] httpProtocolHandler(byte[] tsq) throws DSPasswordNotFoundException, DSTSPException, DSIOException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"tsq", tsq};
            trc.call("httpProtocolHandler", callparms);
        }

        byte[] response = null;

        try {
            initHttpConnectionManager();

            HttpClient client = new HttpClient(httpConnMgr);

            String userInfo = url.getUserInfo();

            if ((userInfo != null) && (userInfo.trim().length() > 0)) {
                userInfo = userInfo.trim();

                String host = url.getHost();
                int port = url.getPort();

                String user = userInfo;
                String password = null;

                // au cas où le mot de passe est présent dans l'URL
                int colonPos = userInfo.indexOf(':');

                if (colonPos > 0) {
                    password = userInfo.substring(colonPos + 1);
                    user = userInfo.substring(0, colonPos);
                } else { // le mot de passe n'est pas dans l'URL

                    // On va le chercher dans la base des mots de passe
                    try {
                        password = new String(DSPasswordDatabaseManager.getInstance().getPassword(null, "URL", urlString));
                    } catch (Exception e) {

                        throw new DSPasswordNotFoundException(e, null, "URL", urlString,
                                DSPasswordDatabaseManager.getInstance().getFileName(), e.getMessage());
                    }

                }

                client.getParams().setAuthenticationPreemptive(true);
                client.getState().setCredentials(new AuthScope(host, port, AuthScope.ANY_REALM),
                        new UsernamePasswordCredentials(user, password));
            }

            PostMethod httppost = new PostMethod(urlString);

            httppost.setRequestEntity(new ByteArrayRequestEntity(tsq, "application/timestamp-query"));

            try {
                client.executeMethod(httppost);

                if (httppost.getStatusCode() != 200) {
                    trc.debug("Unexpected failure: " + httppost.getStatusLine().toString());

                    throw new DSTSPException(new TSPException("Unexpected failure: " + httppost.getStatusLine().toString()),
                            -532348928, 1792);
                }

                // read the response body
                response = httppost.getResponseBody();

                if ((response == null) || (response.length == 0)) {
                    throw new DSTSPException(new TSPException("No response received from TSA server"), -532348928,
                            1792);
                }
            } catch (HttpException he) {
                throw new DSTSPIOException(he, -532348928, 311);
            } catch (IOException ioe) {
                if ((ioe.getCause() != null) && (ioe.getCause() instanceof CertificateException)) {
                    throw new DSTSPException(ioe, -532348928, 1895, ioe.getCause().getMessage());
                } else {
                    throw new DSTSPIOException(ioe, -532348928, 1680);
                }

            } finally {
                httppost.releaseConnection();
            }

            if (trc.isTraceEnabled()) {
                trc.trace("response", response);
            }
        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("httpProtocolHandler", new Object[] {"response", response});
            }
        }

        return response;
    }

    /**
     * Generation of the message digest with data read in the InputStream
     * @param data input data
     * @param digestAlgorithm digest algorithm
     * @return message digest value
     * @throws DSNoSuchProviderException
     * @throws DSNoSuchAlgorithmException
     * @throws DSTSPIOException
     */
    private byte[] generateMessageDigest(InputStream data, String digestAlgorithm) throws DSNoSuchProviderException,
            DSNoSuchAlgorithmException, DSTSPIOException {
        if (trc.isCallEnabled()) {
            Object[] callparms = {"data", data, "digestAlgorithm", digestAlgorithm};
            trc.call("generateMessageDigest", callparms);
        }

        byte[] digest = null;

        try {
            DSJCEProvider.init();

            MessageDigest md = null;

            try {
                md = MessageDigest.getInstance(digestAlgorithm);
            } catch (NoSuchAlgorithmException nsae) {
                throw new DSNoSuchAlgorithmException(nsae, -532348928, 1728);
            }

            BufferedInputStream bIs = new BufferedInputStream(data, TSP_INPUT_DATA_BUFFER_SIZE);
            byte[] bufIn = new byte[TSP_INPUT_DATA_BUFFER_SIZE];
            int bufInRead = 0;

            try {
                while ((bufInRead = bIs.read(bufIn)) > 0) {
                    md.update(bufIn, 0, bufInRead);
                }
            } catch (IOException e) {
                throw new DSTSPIOException(e, -532348928, 1680, DSMessages.format("DSTK0029", data));
            }

            digest = md.digest();

        } finally {
            if (trc.isCallEnabled()) {
                trc.ret("generateMessageDigest", digest);
            }
        }

        return digest;
    }

    /** htonl - converts an int to 4 bytes in network byte order (big-endian)
     *
     * @param len
     * @return the 4 bytes holding the value
     */
    private byte[] htonl(int len) {
        byte[] b = new byte[4];
        b[0] = (byte)((len >> 24) & 0xFF);
        b[1] = (byte)((len >> 16) & 0xFF);
        b[2] = (byte)((len >> 8) & 0xFF);
        b[3] = (byte)((len) & 0xFF);

        return b;
    }

    /** ntohl - converts 4 bytes in network byte order (big-endian) to an int
     *
     * @param b
     * @return the int value
     */
    private int ntohl(byte[] b) {
        int out = 0;
        out += ((b[0]) & 0xFF) << 24;
        out += ((b[1]) & 0xFF) << 16;
        out += ((b[2]) & 0xFF) << 8;
        out += ((b[3]) & 0xFF);

        return out;
    }
}
