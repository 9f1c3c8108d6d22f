package com.evvador.dstk.http.client;

import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateExpiredException;
import com.evvador.dstk.DSCertificateNotYetValidException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.DSUnsupportedMethodException;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.datamanager.DSDataManager;
import com.evvador.dstk.datamanager.DSJavaKeyStore;
import com.evvador.dstk.datamanager.DSRecipientIdentity;
import com.evvador.dstk.datamanager.DSSecret;
import com.evvador.dstk.datamanager.DSSigner;
import com.evvador.dstk.datamanager.DSTokenManager;
import com.evvador.dstk.esb.DSMediationAction;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.http.client.mime.DSStreamPartSource;
import com.evvador.dstk.http.client.mime.DSStringPart;
import com.evvador.dstk.http.client.ssl.DSClientProtocolSocketFactory;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.apache.commons.io.IOUtils;

/**
 * Implements a <code>DSRemoteMediation</code> over the HTTP protocol.
 */
public class DSRemoteManager extends DSDataManager implements DSRemoteMediation {

	static final String _RCSID = "$Id: DSRemoteManager.java,v 1.7 2007-11-23 20:36:16 devuser1 Exp $";

	static DSTrc trc = DSLogFactory.getTrc("F_HTTP", DSRemoteManager.class);

	/** Default HTTP connection timeout (seconds) */
	public static final int DEFAULT_HTTP_TIMEOUT = 60;

	/** Default servlet url for the remote DS executor. */
	private static final String SERVICE_URL = "/DSServlet";
	
	/** HTTP Client */
	protected HttpClient httpClient = null;

	/** Remote operation input data */
	protected InputStream inputData = null;
	
	/** Remote operation input data related to signed content when using detached signatures */
	protected InputStream signedContentData = null;

	/** Remote operation output data */
	protected OutputStream outputData = null;

	/** Encryption algorithms OID to a common format mapping */
	protected static Hashtable oidEncAlgToStringMap = null;
	/** Hash algorithms OID to a common format mapping */
	protected static Hashtable oidHashAlgToStringMap = null;

	private static String PROTOCOL_HTTP = "HTTP";

	/** Initialize static data */
	static {
		// encryption algorithms oid map
		oidEncAlgToStringMap = new Hashtable();
		oidEncAlgToStringMap.put("2.16.840.1.101.3.4.1.2", "aes128");
		oidEncAlgToStringMap.put("2.16.840.1.101.3.4.1.22", "aes192");
		oidEncAlgToStringMap.put("2.16.840.1.101.3.4.1.42", "aes256");
		oidEncAlgToStringMap.put("1.2.840.113549.3.2", "rc2");
		oidEncAlgToStringMap.put("1.3.14.3.2.7", "des");
		oidEncAlgToStringMap.put("1.2.840.113549.3.7", "3des");
		
		oidHashAlgToStringMap = new Hashtable();
		oidHashAlgToStringMap.put("1.2.840.113549.2.5", "md5");
		oidHashAlgToStringMap.put("1.3.14.3.2.26", "sha1");
		oidHashAlgToStringMap.put("2.16.840.1.101.3.4.2.1", "sha256");
		oidHashAlgToStringMap.put("2.16.840.1.101.3.4.2.2", "sha384");
		oidHashAlgToStringMap.put("2.16.840.1.101.3.4.2.3", "sha512");
	}

	/**
	 * Create a new DSRemoteManager
	 */
	public DSRemoteManager() {
		// Passes a null factory to the superclass.
		this(null);
	}

	/**
	 * Create a new DSRemoteManager bound to a mediation factory.
	 * @param factory Mediation factory
	 */
	protected DSRemoteManager(DSMediationFactory factory) {
		// The license path and password are read from attributes right after super(factory), so
		// they must be available at construction time; setting them later does not re-register
		// https.
		super(factory);

		// Enable https
		URL licenseUrl = null;
		try {
			// Only MalformedURLException is caught: then https is left unregistered, the error is
			// logged and construction goes on, so https requests fail later rather than here.
			licenseUrl = new File(getLicensePath()).toURL();
			ProtocolSocketFactory sf = new DSClientProtocolSocketFactory(licenseUrl, getLicensePassword(), licenseUrl, getLicensePassword());
			Protocol httpsProto = new Protocol(PROTOCOL_HTTPS, (ProtocolSocketFactory)sf, 443);
			// Protocol.registerProtocol writes to the JVM-wide protocol registry, so each new
			// manager replaces the https handler for every HttpClient in the process, on default
			// port 443.
			Protocol.registerProtocol(PROTOCOL_HTTPS, httpsProto);
		}
		catch (MalformedURLException mue) {
			// Log the error
			if (trc.isErrorEnabled()) {
				trc.error("Unable to find client license", mue);
			}
		}
		// These parameters go to the connection manager, so they apply to every connection this
		// client opens. Only the connection timeout is set (in milliseconds), so the read timeout
		// stays at the library default.
		HttpConnectionManagerParams connParams = new HttpConnectionManagerParams();
		connParams.setConnectionTimeout(DEFAULT_HTTP_TIMEOUT * 1000);
		httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().setParams(connParams);
	}

	/**
	 * Initializes an '<code>action id -&gt; method</code>' map used to dispatch the
	 * execution to the correct method according to the
	 * required action.<br>
	 * Every child class should overwrite
	 * this method and invoke <code>super.initActions()</code> as follows:<br/>
	 * <code>
	 * protected void initActions() {
	 *   super.initActions();
	 *   
	 *   Class mediationClass = DSMixedMicrod.class;
	 *
	 *   try {
	 *     addAction(new DSMediationAction(ACTION_MYCUSTOMACTION, mediationClass,
	 *                                     "myCustomAction"));
	 *   }
	 *   catch(Exception e) {
	 *     trc.fatal("Cannot init Mediation actions",e);
	 *   }
	 * }
	 * </code>
	 */
	protected void initActions() {
		super.initActions();
		
		// Uses the runtime class, so the method names below are looked up on the subclass and its
		// overrides are dispatched.
		Class mediationClass = this.getClass();

		try {
			// Add the new actions
			addAction(new DSMediationAction(ACTION_VERIFY_SIGNED, mediationClass,"verifySigned"));
			addAction(new DSMediationAction(ACTION_OPEN_SIGNED_ENVELOPED, mediationClass, "openSignedAndEveloped"));
		}
		catch (Exception e) {
			// Failures are logged, not thrown; if the first addAction fails, the second is never
			// attempted.
			trc.fatal("Cannot init Mediation actions", e);
		}
	}
	
	/**
	 * Creates an "<i>enveloped data</i>" using a list of recipients'
	 * certificates and an encryption algorithm. The operation is
	 * executed remotely via HTTP transport.
	 * @param recipients The list of recipient certificates' URL
	 * @param encryptionAlgorithm Encryption algorithm
	 * @exception DSIOException If a generic I/O error occurs
	 * @exception DSRemoteActionException if a remote exception occurs
	 */
	public void envelope(String[] recipients, DSCertStoreParameters certStoreParams, String encryptionAlgorithm)
    	throws DSIOException, DSRemoteActionException
    {
		if (trc.isCallEnabled()) {
			trc.call("envelope", new Object[] {
				"recipients", recipients,
				"certStoreParams", certStoreParams,
				"encryptionAlgorithm", encryptionAlgorithm
			});
		}

		try {
			// Layout is 4 fixed parts, one part per recipient, then the file. With 2 recipients
			// there are 7 parts: recipient1 at 4, recipient2 at 5, file at 6. A null recipients
			// array throws NullPointerException before anything is sent.
			Part[] parts = new Part[5 + recipients.length];
			parts[0] = new DSStringPart("cmd", "envelope");
			parts[1] = new DSStringPart("format", getFormat());
			// Holds null when the OID is not in oidEncAlgToStringMap.
			parts[2] = new DSStringPart("encryptionAlgorithm", getOidEncAlgToString(encryptionAlgorithm));
			parts[3] = new DSStringPart("encoding", isOutputASCIIArmor() ? "base64" : "binary");

			for (int i=0;i<recipients.length;i++) {
				// Recipient part names are 1-based: recipient1, recipient2, and so on.
				parts[4 + i] = new DSStringPart("recipient" + (i+1), recipients[i]);
			}
			parts[4+recipients.length] = new FilePart("file", new DSStreamPartSource(getInputData()));
			
			executeRequest(parts);
		}
		finally {
			if (trc.isCallEnabled()) {
				trc.callRet(null);
			}
		}
    }
	
	/**
	 * Not supported by this manager type.
	 * @param identity DSRecipientIdentity object
	 * @param trustStoreParams DSCertStoreParameters object
	 * @exception DSIOException If a generic I/O error occurs
	 * @exception DSRemoteActionException if a remote exception occurs
	 */
	public void open(DSRecipientIdentity identity, DSCertStoreParameters trustStoreParams)
		throws DSIOException, DSRemoteActionException 
	{
		// Always throws; identity-based open is available through openEnvelope or
		// openSignedAndEveloped.
		throw new DSUnsupportedMethodException(-534380544, getClass(), "open(DSRecipientIdentity, DSCertStoreParameters)");
	}
	
	/**
	 * Open a signed and eveloped data object.
	 * @exception DSIOException If a generic I/O error occurs
	 * @exception DSRemoteActionException if a remote exception occurs
	 */
	public void openSignedAndEveloped()
		throws DSIOException, DSRemoteActionException 
	{
		openSignedAndEveloped(getRecipiendParameters(), getCertStoreParameters());
	}
	
	/**
	 * Get logged user's credentials
	 * @return DSRecipientIdentity object for logged user
	 */
	protected DSRecipientIdentity getRecipiendParameters() {
		// All four values are attributes; any that is unset reaches DSRecipientIdentity as null.
		return new DSRecipientIdentity(
			(String)getAttribute("dstkMyTokenType"),
			(String)getAttribute("dstkMyTokenName"),
			(String)getAttribute(PROP_REMOTE_TOKEN_PASSWORD),
			(String)getAttribute("dstkCryptosystemJCEProvider")
		);
	}
	
	/**
	 * Open a signed and eveloped data object.
	 * @param identity DSRecipientIdentity object
	 * @param trustStoreParams DSCertStoreParameters object
	 * @exception DSIOException If a generic I/O error occurs
	 * @exception DSRemoteActionException if a remote exception occurs
	 */
	public void openSignedAndEveloped(DSRecipientIdentity identity, DSCertStoreParameters trustStoreParams) 
		throws DSIOException, DSRemoteActionException 
	{
		if (trc.isCallEnabled()) {
			trc.call("openSignedAndEveloped", new Object[] {
				"identity", identity,
				"trustStoreParams", trustStoreParams
			});
		}

		try {
			// Fixed size 7: three header parts, three keystore parts for the single identity
			// (suffix 1), then the file.
			Part[] parts = new Part[7];
			parts[0] = new DSStringPart("cmd", "opensignenvelope");
			parts[1] = new DSStringPart("format", getFormat());
			parts[2] = new DSStringPart("encoding", isOutputASCIIArmor() ? "base64" : "binary");

			DSTokenManager token = new DSJavaKeyStore(identity);
				parts[3] = new DSStringPart("keystorealias1", token.getKeyAlias());
				parts[4] = new DSStringPart("keystorepath1", token.getStoreName());
				try {
					parts[5] = new DSStringPart("keystorepassword1", new String(token.getStorePassword()));
				}
				catch(DSPasswordNotFoundException e) {
					// Possible cause the remote server is capable to
					// check passwords itself. Set a null password
					if (trc.isDebugEnabled()) {
						trc.debug("Null password set: remote server will look throw password database");
					}
					// A missing password does not stop the request; the part is sent with a null
					// value.
					parts[5] = new DSStringPart("keystorepassword1", null);
				}
			
			parts[6] = new FilePart("file", new DSStreamPartSource(getInputData()));
			executeRequest(parts);
		}
		finally {
			if (trc.isCallEnabled()) {
				trc.callRet(null);
			}
		}
	}

	/**
	 * Opens an eveloped data object.
	 * @exception DSIOException If a generic I/O error occurs
	 * @exception DSRemoteActionException if a remote exception occurs
	 */
	public void openEnvelope() throws DSIOException, DSRemoteActionException {
		openEnvelope(getRecipiendParameters());
	}
		
	/**
	 * Opens an eveloped data object.
	 * @param identity DSRecipientIdentity object
	 * @exception DSIOException If a generic I/O error occurs
	 * @exception DSRemoteActionException if a remote exception occurs
	 */
	public void openEnvelope(DSRecipientIdentity identity) throws DSIOException, DSRemoteActionException {
		if (trc.isCallEnabled()) {
			trc.call("openEnvelope", new Object[] {
				"identity", identity
			});
		}

		try {
			// Same 7-part layout as openSignedAndEveloped, differing only in the cmd value.
			Part[] parts = new Part[7];
			parts[0] = new DSStringPart("cmd", "openenvelope");
			parts[1] = new DSStringPart("format", getFormat());
			parts[2] = new DSStringPart("encoding", isOutputASCIIArmor() ? "base64" : "binary");

				DSTokenManager token = new DSJavaKeyStore(identity);
				parts[3] = new DSStringPart("keystorealias1", token.getKeyAlias());
				parts[4] = new DSStringPart("keystorepath1", token.getStoreName());
				try {
					parts[5] = new DSStringPart("keystorepassword1", new String(token.getStorePassword()));
				}
				catch(DSPasswordNotFoundException e) {
					// Possible cause the remote server is capable to
					// check passwords itself. Set a null password
					if (trc.isDebugEnabled()) {
						trc.debug("Null password set: remote server will look throw password database");
					}
					parts[5] = new DSStringPart("keystorepassword1", null);
				}
			
			parts[6] = new FilePart("file", new DSStreamPartSource(getInputData()));
			executeRequest(parts);
		}
		finally {
			if (trc.isCallEnabled()) {
				trc.callRet(null);
			}
		}
	}

	/**
	 * Open a signed data object.
	 * @exception DSIOException If a generic I/O error occurs
	 * @exception DSRemoteActionException if a remote exception occurs
	 */
	public void openSigned(DSCertStoreParameters parameters) throws DSIOException, DSRemoteActionException {
		if (trc.isCallEnabled()) {
			trc.call("openSigned", new Object[] {
				"parameters", parameters
			});
		}

		try {
			// Four parts only; the parameters are traced but not sent.
			Part[] parts = new Part[4];
			parts[0] = new DSStringPart("cmd", "opensigned");
			parts[1] = new DSStringPart("format", getFormat());
			parts[2] = new DSStringPart("encoding", isOutputASCIIArmor() ? "base64" : "binary");

			parts[3] = new FilePart("file", new DSStreamPartSource(getInputData()));
			executeRequest(parts);
		}
		finally {
			if (trc.isCallEnabled()) {
				trc.callRet(null);
			}
		}
	}
	
	/**
	 * Verifies a signed data object.
	 * @exception DSIOException If a generic I/O error occurs
	 * @exception DSRemoteActionException if a remote exception occurs
	 */
	public void verifySigned() throws DSIOException, DSRemoteActionException {
		verifySigned(getCertStoreParameters());
	}
	
	/**
	 * Verifies a signed data object against a provided list of
	 * local trusted certificates list.
	 * @param parameters DSCertStoreParameters instance (used for setting the additional certificate list)
	 * @exception DSIOException If a generic I/O error occurs
	 * @exception DSRemoteActionException if a remote exception occurs
	 */
	public void verifySigned(DSCertStoreParameters parameters) throws DSIOException, DSRemoteActionException {
		if (trc.isCallEnabled()) {
			trc.call("verifySign", new Object[] {
				"parameters", parameters
			});
		}

		try {
			// Attached is the default when the attribute is unset. Detached adds a fifth part
			// built from input stream 1.
			boolean attached = getBooleanAttribute("dstkSignAttached", true);
			Part[] parts = (attached) ? new Part[4] : new Part[5]; 
			parts[0] = new DSStringPart("cmd", "verifysigned");
			parts[1] = new DSStringPart("format", getFormat());
			parts[2] = new DSStringPart("encoding", isOutputASCIIArmor() ? "base64" : "binary");

			parts[3] = new FilePart("file", new DSStreamPartSource(getInputData()));
			if (!attached) {
				// Stream index 1 is signedContentData; if it was never set, the part source gets a
				// null stream.
				parts[4] = new FilePart("filesignature", new DSStreamPartSource(getInputData(1)));
			}
			executeRequest(parts);
		}
		finally {
			if (trc.isCallEnabled()) {
				trc.callRet(null);
			}
		}
	}
 
	/**
	 * Creates a <i>signature on data object</i> using an array of <code>DSSigner</code> objects.
	 * @param signers The <code>DSSigner</code> array
	 * @param encapsulate Parameter which indicates if the data is included in the signature
	 * or not
	 * @exception DSIOException If a generic I/O error occurs
	 * @exception DSRemoteActionException if a remote exception occurs
	 */
	public void sign(DSSigner[] signers, boolean encapsulate)
		throws DSIOException, DSRemoteActionException 
	{
		if (trc.isCallEnabled()) {
			trc.call("sign", new Object[] {
				"signers", signers
			});
		}
		
		
		try {
			// Layout is 5 header parts, 3 per signer, then the file. With 2 signers there are 12
			// parts: signer 1 at 5-7, signer 2 at 8-10, file at 11. An empty array sends only the
			// header and the file.
			Part[] parts = new Part[6+3*signers.length];
			parts[0] = new DSStringPart("cmd", "sign");
			parts[1] = new DSStringPart("signtype", (encapsulate) ? "attached" : "detached");
			// Hashtable.get throws NullPointerException if the dstkSignDigestAlgorithm attribute
			// is unset; an unlisted OID yields null.
			parts[2] = new DSStringPart("hashingalgorithm", getOidHashAlgToString((String)getAttribute("dstkSignDigestAlgorithm")));
			parts[3] = new DSStringPart("format", getFormat());
			parts[4] = new DSStringPart("encoding", isOutputASCIIArmor() ? "base64" : "binary");

			DSTokenManager tokenMgr = null;
			for (int i=0;i<signers.length;i++) {
				tokenMgr = new DSJavaKeyStore(signers[i]);
				parts[5 + i*3] = new DSStringPart("keystorealias"+(i+1), tokenMgr.getKeyAlias());
				parts[6 + i*3] = new DSStringPart("keystorepath"+(i+1), tokenMgr.getStoreName());
				try {
					parts[7 + i*3] = new DSStringPart("keystorepassword"+(i+1), new String(tokenMgr.getStorePassword()));
				}
				catch(DSPasswordNotFoundException e) {
					// Possible cause the remote server is capable to
					// check passwords itself. Set a null password
					if (trc.isDebugEnabled()) {
						trc.debug("Null password set: remote server will look throw password database");
					}
					parts[7 + i*3] = new DSStringPart("keystorepassword"+(i+1), null);
				}
			}
			parts[5 + 3*signers.length] = new FilePart("file", new DSStreamPartSource(getInputData()));
			
			executeRequest(parts);
		}
		finally {
			if (trc.isCallEnabled()) {
				trc.callRet(null);
			}
		}
	}
	
	/**
	 * Signs and envelopes data.
	 * @param signer <code>DSSigner</code> object
	 * @param recipients Recipients certificate urls
	 * @exception DSIOException If a generic I/O error occurs
	 * @exception DSRemoteActionException if a remote exception occurs
	 */
	public void signAndEnvelope(DSSigner signer, String[] recipients)
		throws DSIOException, DSRemoteActionException 
	{
		if (trc.isCallEnabled()) {
			trc.call("signAndEnvelope", new Object[] {
				"signer", signer,
				"recipients", recipients
			});
		}
		
		
		try {
			// Layout is 6 header parts, 3 keystore parts for the single signer, the recipients,
			// then the file. With 2 recipients there are 12 parts: recipients at 9-10, file at 11.
			Part[] parts = new Part[10+recipients.length];
			parts[0] = new DSStringPart("cmd", "signenvelope");
			// The signature is always attached here, whatever dstkSignAttached says.
			parts[1] = new DSStringPart("signtype", "attached");
			parts[2] = new DSStringPart("hashingalgorithm", getOidHashAlgToString((String)getAttribute("dstkSignDigestAlgorithm")));
			parts[3] = new DSStringPart("format", getFormat());
			parts[4] = new DSStringPart("encoding", isOutputASCIIArmor() ? "base64" : "binary");
			parts[5] = new DSStringPart("encryptionAlgorithm", getOidEncAlgToString(getEncryptionAlgorithm()));

			DSTokenManager tokenMgr = null;
			tokenMgr = new DSJavaKeyStore(signer);
			parts[6] = new DSStringPart("keystorealias1", tokenMgr.getKeyAlias());
			parts[7] = new DSStringPart("keystorepath1", tokenMgr.getStoreName());
			try {
				parts[8] = new DSStringPart("keystorepassword1", new String(tokenMgr.getStorePassword()));
			}
			catch(DSPasswordNotFoundException e) {
				// Possible cause the remote server is capable to
				// check passwords itself. Set a null password
				if (trc.isDebugEnabled()) {
					trc.debug("Null password set: remote server will look throw password database");
				}
				parts[8] = new DSStringPart("keystorepassword1", null);
			}
			for(int i=0;i<recipients.length;i++) {
				parts[9+i] = new DSStringPart("recipient"+(i+1), recipients[i]);
			}
			parts[9+recipients.length] = new FilePart("file", new DSStreamPartSource(getInputData()));
			
			executeRequest(parts);
		}
		finally {
			if (trc.isCallEnabled()) {
				trc.callRet(null);
			}
		}
	}
	
	/**
	 * Convert encryption algorithm OID to a standard representation.
	 * @param encAlgo Algorithm OID
	 * @return Algorithm desription
	 */
	protected String getOidEncAlgToString(String encAlgo) {
		// Returns null for OIDs not in the map; a null argument throws NullPointerException
		// because the map is a Hashtable.
		return (String)oidEncAlgToStringMap.get(encAlgo);
	}
	
	/**
	 * Convert hash algorithm OID to a standard representation.
	 * @param hashAlgo Algorithm OID
	 * @return Algorithm desription
	 */
	protected String getOidHashAlgToString(String hashAlgo) {
		return (String)oidHashAlgToStringMap.get(hashAlgo);
	}
	
	/**
	 * @see com.evvador.dstk.datamanager.DSDataManager#isEnveloped(java.lang.Object)
	 * 
	 * Note: This operation is not permitted by this manager type
	 */
	public boolean isEnveloped(Object data) {
		// Always false, whatever the data.
		return false;
	}
	
	/**
	 * @see com.evvador.dstk.datamanager.DSDataManager#isSigned(java.lang.Object)
	 * 
	 * Note: This operation is not permitted by this manager type
	 */
	public boolean isSigned(Object data) {
		return false;
	}
	
	/**
	 * Get the path of the licence file
	 * @return License file path
	 */
	public String getLicensePath() {
		return (String)getAttribute(PROP_CLIENT_LICENSE_PATH);
	}
	
	/**
	 * Get the password of the licence file
	 * @return License file password
	 */
	protected String getLicensePassword() {
		return (String)getAttribute(PROP_CLIENT_LICENSE_PASSWORD);
	}

	/**
	 * Get the remote host name/IP address
	 * @return Remote host name/IP address
	 */	
	public String getRemoteHost() {
		return (String)getAttribute(PROP_REMOTE_IP_ADDRESS);
	}
	
	/**
	 * Get the remote port number
	 * @return Remote port number
	 */
	public int getRemotePort() {
		// Throws NumberFormatException when the attribute is unset or not numeric.
		return Integer.parseInt((String)getAttribute(PROP_REMOTE_PORT));
	}
	
	/**
	 * Get the remote communication protocol.
	 * @return Communication protocol
	 */
	public String getRemoteProtocol() {
		return (String)getAttribute(PROP_REMOTE_PROTOCOL);
	}
	
	public String getFormat() {
		return (String)getAttribute(PROP_FORMAT);
	}

	public void setFormat(String format) {
		setAttribute(PROP_FORMAT,format);
	}

	/**
	 * Indicates if R64 is enabled for the input data
	 * For compatibility purposes: inputData==true <=> (inputEncoding==ASCIIARMOR)
	 * @return R64 flag for the input data
	 */
	public boolean isInputASCIIArmor() {
		// Unset, or any value other than ASCIIARMOR in any case, means false; the setter writes
		// BIN for false.
		String inputEncoding = (String)getAttribute("dstkInputEncoding");
		if (inputEncoding == null) { return false; }
		return inputEncoding.equalsIgnoreCase("ASCIIARMOR");
	}
	
	/**
	 * Set the R64 flag for the input data.
	 * For compatibility purposes: inputData==true <=> (inputEncoding==ASCIIARMOR)
	 * @param r64Enable R64 flag for the input data
	 */
	public void setInputASCIIArmor(boolean r64Enable) {
		setAttribute("dstkInputEncoding",(r64Enable) ? "ASCIIARMOR" : "BIN");
	}

	/**
	 * Indicates if R64 is enabled for the output data
	 * For compatibility purposes: outputData==true <=> (outputEncoding==ASCIIARMOR)
	 * @return R64 flag for the output data
	 */
	public boolean isOutputASCIIArmor() {
		String outputEncoding = (String)getAttribute("dstkOutputEncoding");
		if (outputEncoding == null) { return false; }
		return outputEncoding.equalsIgnoreCase("ASCIIARMOR");
	}
	
	/**
	 * Set the R64 flag for the output data.
	 * For compatibility purposes: outputData==true <=> (outputEncoding==ASCIIARMOR)
	 * @param r64Enable R64 flag for the output data
	 */
	public void setOutputASCIIArmor(boolean r64Enable) {
		setAttribute("dstkOutputEncoding",(r64Enable) ? "ASCIIARMOR" : "BIN");
	}

	protected void setInputData(InputStream inStream) {
		inputData = inStream;
	}
	
	protected void setOutputData(OutputStream outStream) {
		outputData = outStream;
	}
	
	/**
	 * Only indexes 0 and 1 are accepted. The getter returns null for other indexes instead of
	 * throwing.
	 */
	protected void setInputData(InputStream inStream, int idx) {
		switch(idx) {
		case 0:
			inputData = inStream;
			break;
		case 1:
			signedContentData = inStream;
			break;
		default:
			throw new IndexOutOfBoundsException(DSMessages.format("DSTK0063", new Integer(idx)));
		}
	}
	
	protected InputStream getInputData() {
		return inputData;
	}

	protected InputStream getInputData(int idx) {
		InputStream ret = null;
		switch(idx) {
		case 0:
			ret = inputData;
			break;
		case 1:
			ret = signedContentData;
			break;
		default:
			ret = null;
		}
		return ret;
	}
	
	protected OutputStream getOutputData() {
		return outputData;
	}
	
	protected void executeRequest(Part[] parts) throws DSIOException, DSRemoteActionException {
		// The URL is rebuilt from attributes on every request, so host, port and protocol changes
		// apply to the next call.
		PostMethod request = new PostMethod(getRemoteServer());

		MultipartRequestEntity reqEntity = new MultipartRequestEntity(parts, request.getParams());
		request.setRequestEntity(reqEntity);
		
		try {
			// Only status 200 counts as success; every other code, other 2xx included, goes to
			// mapException, which always throws.
			int retCode = httpClient.executeMethod(request);
			if (200 == retCode) {
				// IOUtils.copy closes neither stream, so closing outputData stays with whoever set
				// it.
				IOUtils.copy(request.getResponseBodyAsStream(), outputData);
			}
			else {
				if (trc.isErrorEnabled()) {
					trc.error("Remote request failure. Return code: "+retCode);
				}
				mapException(request.getResponseBodyAsStream());
			}
		}
		catch (IOException ioe) {
			if (trc.isErrorEnabled()) {
				trc.error("Unable to copy response stream", ioe);
			}
			// This catches failures from sending the request as well as from copying the response,
			// despite the log wording.
			throw new DSIOException(ioe, -534380544, 1680);
		}
		finally {
			request.releaseConnection();
		}
	}
	
	protected void mapException(InputStream errorStream) throws DSRemoteActionException {
		DSErrorPage errPage = null;
		// These defaults, with a null message, are used when the error body cannot be parsed.
		int facility = -534380544; // Default facility
		int reasonCode = 311;  // Default return code
		String message = null;
		try {
			errPage = new DSErrorPage(errorStream);
			facility = errPage.getFacility();
			reasonCode = errPage.getReasonCode();
			message = errPage.getMessage();
		}
		catch (DSInvalidErrorPageException iepe) {
			if (trc.isErrorEnabled()) {
				trc.error("Unable to parse remote error stream", iepe);
			}
		}
		// Always throws; this method never returns normally.
		throw new DSRemoteActionException(facility, reasonCode, message);
	}
	
	protected String getRemoteServer() {
		StringBuffer remoteServerUrl = new StringBuffer();
		remoteServerUrl.append(getRemoteProtocol()).append("://");
		remoteServerUrl.append(getRemoteHost()).append(":");
		remoteServerUrl.append(getRemotePort());
		remoteServerUrl.append(SERVICE_URL);
		
		return remoteServerUrl.toString();
	}

	public void envelope(DSSecret[] recipients, String encryptionAlgorithm)
			throws DSUnsupportedMethodException {
		// Always throws; this manager type does not support secret-based enveloping.
		throw new DSUnsupportedMethodException(-534380544, getClass(), "envelope(DSSecret[], String)");
		
	}

	public void envelope(URL[] recipients, DSCertStoreParameters localTrustStore, String encryptionAlgorithm)
			throws DSUnsupportedMethodException {
		// Always throws; certificate URLs are not accepted here, only recipient strings.
		throw new DSUnsupportedMethodException(-534380544, getClass(), "envelope(URL[], DSCertStoreParameters, String)");
		
	}

	public void openSignAndEnvelope(DSRecipientIdentity identity,
			DSCertStoreParameters trustStoreParams)
			throws DSKeyStoreException, DSIOException, DSCertificateException,
			DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSCertPathBuilderException, DSCertStoreException,
			DSInvalidAlgorithmParameterException,
			DSUnrecoverableKeyException, DSInvalidKeyException,
			DSSignatureException, DSPasswordNotFoundException,
			DSGenericException, DSCRLException,
			DSCertificateNotYetValidException, DSCertificateExpiredException {
		
		// Delegates entirely; the long throws list is inherited from the overridden signature.
		openSignedAndEveloped(identity, trustStoreParams);
	}
}
