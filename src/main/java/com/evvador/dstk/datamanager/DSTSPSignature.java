package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCMSException;
import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateExpiredException;
import com.evvador.dstk.DSCertificateNotYetValidException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSMIMEException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSTSPException;
import com.evvador.dstk.DSTSPIOException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.esb.DSMediationAction;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSSignatureMediation;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;

/**
 * Handler for (un)signing data with TSP protocol (See <a href="http://www.ietf.org/rfc/rfc3161.txt">RFC 3161</a>).
 * Data is transferred using a pair of InputStream/OutputStream.
 * <p><b>List of supported {@link DSManager#exec exec} methods:</b><br>
 *        <table border="1">
 *              <tr>
 *                    <th>Name:</th>
 *                    <th>Input object:</th>
 *                    <th>Output object:</th>
 *                    <th>Description:</th>
 *              </tr>
 *              <tr valign="top">
 *		    <td>{@linkplain DSTSPSignature#sign() sign}</td>
 *		    <td><b>N/A</b> (use getter/setter methods to set inputs)</td>
 *		    <td><b>N/A</b> (use getter/setter methods to set outputs)</td>
 *		    <td>Make TSP signatures</td>
 *	      </tr>
 *	      <tr valign="top">
 *		    <td>{@linkplain DSTSPSignature#openSigned() openSigned}</td>
 *		    <td><b>N/A</b> (use getter/setter methods to set inputs)</td>
 *		    <td><b>N/A</b> (use getter/setter methods to set outputs)</td>
 *		    <td>Verify TSP timestamp/signatures</td>
 *	      </tr>
 *	</table>
 *
 * </p><p>Supported property set:
 * <table border="0">
 *	<tr>
 *	      <td><b>Name:</b></td><td><b>Attr. type:</b></td><td><b>Used by:</b></td><td><b>Description:</b></td>
 *		  <td><b>Default value (if not specified):</b></td>
 *	</tr>
 *	<tr valign="top">
 *		 <td><b><a href="#dstkSignDigestAlgorithm">dstkSignDigestAlgorithm</a></b></td><td><i>String</i></td>
 *		    <td>{@linkplain DSTSPSignature#sign sign}</td>
 * 		    <td>Set the hashing algorithm to be used for timestamping.</td>
 * 		    <td>the default hash algorithm of DSTSP</td>
 *		</tr>
 *	<tr valign="top">
 *		 <td><b><a href="#dstkSignInfo">dstkSignInfo</a></b></td><td><i>DSSignerInfo</i></td>
 *		    <td>{@linkplain DSTSPSignature#openSigned openSigned}</td>
 * 		    <td>The TimeStamp Information Object (Timestamped Data), set after verification.</td>
 * 		    <td>&nbsp;</td>
 *		</tr>
 *	<tr valign="top">
 *		  <td><b><a href="#dstkInputEncoding">dstkInputEncoding</a></b></td><td><i>String</i></td>
 *	      <td>{@linkplain DSTSPSignature#openSigned openSigned}</td>
 * 		    <td>The encoding scheme of the incoming Timestamped Data.</td>
 *		    <td>&nbsp;</td>
 *		</tr>
 *	<tr valign="top">
 *		  <td><b><a href="#dstkOutputEncoding">dstkOutputEncoding</a></b></td><td><i>String</i></td>
 *	      <td>{@linkplain DSTSPSignature#sign sign}</td>
 * 		    <td>The encoding scheme for the TSR.</td>
 *		    <td>&nbsp;</td>
 *		</tr>
 *	<tr valign="top">
 *		 <td><b><a href="#tsaServerAddress">dstkTsaServerAddress</a></b></td><td><i>String</i></td>
 *		    <td>{@linkplain DSTSPSignature#sign sign}</td>
 * 		    <td>Address of the TSA server that will timestamp the hash</td>
 * 		    <td>fetched from {@linkplain DSConfig configuration properties}</td>
 *		</tr>
 *		<tr valign="top">
 *		 <td><b><a href="#tspPolicyOID">dstkTspPolicyOID</a></b></td><td><i>String</i></td>
 *		    <td>{@linkplain DSTSPSignature#sign sign}</td>
 * 		    <td>The identifier of the timestamping policy which the TSA must adhere.</td>
 * 		    <td>the default required policy of DSTSP</td>
 *		</tr>
 *	</table> 
 *
 */
public class DSTSPSignature extends DSManager implements DSSignatureMediation {
	
	    /**
      * Actions currently supported by DSTSPSignature
      */
    static final String[] ACTION_NAMES  = { "sign", "openSigned" };

      /**
      * Action identifiers matching ACTION_NAMES
      */
    static final int[] ACTION_IDS    = { 1, 2 };

    /** Holds value of property 'dstkCertStoreParameters'. */
    private DSCertStoreParameters certStoreParameters = null;
    
    /**
     * The identifier of the policy for the TSP protocol 
     * @see <a href="http://www.ietf.org/rfc/rfc3161.txt">RFC 3161</a> 
     */
    public static final String PROP_TSP_POLICY_OID = "dstkTspPolicyOID";
    
    /**
     * The Address of the TSA server 
     */
    public static final String PROP_TSA_SERVER_ADDRESS = "dstkTsaServerAddress";
    
    /** 
     * Certificate store parameter for the TSA
     */
    public static final String PROP_TSA_CERT_STORE_PARAMETER = "dstkTsaCertStoreParameter";
    
    /**
     * Whether the data is signed
     */
    boolean signed = false;
    
    /**
     * Incoming data stream
     */
    private InputStream      input  = null;

    /**
     * Outgoing timestamped data stream
     */
    private OutputStream     output = null;

	/**
	 * Pointer to content to be timestamped
	 */
	private InputStream 	signedContent = null;
             
    /**
     * Pointer to a structure holding signature information 
     */
    private DSSignerInfo[] signerInfos = null;

    /** Trace */
    static DSTrc trc = DSLogFactory.getTrc("F_DSTS", DSTSPSignature.class);

    /** Creates a DSTSPSignature object */
    protected DSTSPSignature(DSMediationFactory factory) {
       super(factory);
    }

    /** {@inheritDoc} */
    protected void initActions() {
       // Actions are registered against the runtime class, so a subclass instance registers its
       // own class with each action name.
       Class mediationClass = this.getClass();
       
       // ACTION_IDS and ACTION_NAMES are paired by index (1 with "sign", 2 with "openSigned"), so
       // both arrays must keep the same length and order.
       for ( int i=0; i<ACTION_IDS.length; i++ ) {
           // A failure for one action is only logged, and the loop goes on. The other actions
           // still get registered, and no exception leaves this method.
           try {
               addAction(new DSMediationAction(ACTION_IDS[i], mediationClass, ACTION_NAMES[i]));
           } catch (Exception e) {
               trc.fatal("Cannot init Mediation actions", e);
           }
       }
    }
    
    /**
     * Returns the information available for signer.
     * 
     * @return  it could be null if openSigned has not been called (or has failed)
     * 			or if you are calling it before verification action.
     */
    public DSSignerInfo[] getSignerInfo() {
    	// Holds the one-element array set by the last successful openSigned, or null if none has
    	// succeeded yet.
    	return signerInfos;
    }
    
    /** {@inheritDoc} */
    public boolean isSigned(Object data) {
    	// The data argument is not examined; the answer comes only from the field.
    	return signed;
    }
    
    /**
     * Parses the input as a TSR <b>(contained in DSTSPSignature object)</b>.
     * <p>It calls DSTSP module to validate the timestamp.</p>
     * 
     * <p>Once the timestamp is successfully validated this method adds
     * an attribute named <tt>dstkSignInfo</tt> associated with a
     * {@link DSSignerInfo DSSignerInfo} object holding the timestamp information.</p>
	 * @param parameters
     * @throws DSNoSuchProviderException
     * @throws DSNoSuchAlgorithmException
     * @throws DSCertStoreException
     * @throws DSKeyStoreException
     * @throws DSInvalidAlgorithmParameterException
     * @throws DSCertificateException
     * @throws DSIOException
     * @throws DSCertPathBuilderException
     * @throws DSGenericException
     * @throws DSInvalidKeyException
     * @throws DSSignatureException
     * @throws DSPasswordNotFoundException
     * @throws DSCRLException
     * @throws DSCertificateNotYetValidException
     * @throws DSCertificateExpiredException
     * @see com.evvador.dstk.datamanager.DSSignerInfo
     * @see com.evvador.dstk.datamanager.DSTSPSignature#signerInfos
     */
    public void openSigned( DSCertStoreParameters parameters )
    throws  DSNoSuchProviderException, DSNoSuchAlgorithmException,
			DSCertStoreException, DSKeyStoreException, DSInvalidAlgorithmParameterException,
			DSCertificateException, DSIOException, DSCertPathBuilderException,DSGenericException, DSInvalidKeyException,
			DSSignatureException, DSPasswordNotFoundException, DSCRLException, DSCertificateNotYetValidException, 
			DSCertificateExpiredException {

        if ( trc.isCallEnabled() )
            trc.call( "openSigned", new Object[] { "parameters", parameters } );

        try {
			// Verification uses the given store parameters. Through openSigned() these are the
			// ones set by the factory or by setCertStoreParameters.
			DSTSP tsp = new DSTSP(parameters);
			// The encoding is passed on unchanged and may be null when the attribute is not set.
			String enc = (String)getAttribute("dstkInputEncoding");
			tsp.setEncoding(enc);
			
			/** Time stamp verification */
			DSSignerInfo info = null;
			try {
			    // read it
			    ByteArrayOutputStream tsrStream = new ByteArrayOutputStream();
			    // The whole TSR is read into memory before validation. The input stream (index 0)
			    // must be set, and it is read to its end but not closed here.
			    InputStream is = input;
			    // The buffer size only changes how many reads are made, not the bytes collected.
			    byte[] bufIn = new byte[65536];
			    int read;
			    // The loop ends when read returns -1 at end of stream.
			    while ((read = is.read(bufIn)) > 0)
			    	tsrStream.write(bufIn, 0, read);
			
			    byte[] tsr = tsrStream.toByteArray();
				// The signed content (stream index 1) is passed as is, null included when it was
				// never set.
				info = tsp.validateTSR(tsr,signedContent);
			} catch (IOException e) {
				// Only IOExceptions thrown while reading or validating are wrapped here. Every
				// other exception propagates unchanged.
				throw new DSTSPIOException(e, -532348928, 1680,
						DSMessages.format("DSTK0029", "input"));
			}

            // The attribute and signerInfos are set only after validation returns. After any
            // exception both keep their previous values.
            addAttribute("dstkSignInfo", info);
			signerInfos = new DSSignerInfo[] { info };
			signed = true;

        } finally {
            // The return is traced in finally, so it is also logged when an exception leaves the
            // method.
            if ( trc.isCallEnabled() )
                trc.ret( "openSigned" );
        }
    }

    /**
     * Make a TSP signature. Generates a TSQ and sends it to TSA getting back a TSR.
     * <p>This module optionally uses a stored context policy to make parameterized TSQ.</p>
     * @see <a href="http://www.ietf.org/rfc/rfc3161.txt">RFC 3161</a>
     * @param encapsulate  (don't care)
     * @param signers      (don't care)
     * @throws DSCertStoreException
     * @throws DSNoSuchProviderException
     * @throws DSNoSuchAlgorithmException
     * @throws DSInvalidAlgorithmParameterException
     * @throws DSIOException
     * @throws DSKeyStoreException
     * @throws DSCertificateException
     * @throws DSUnrecoverableKeyException
     * @throws DSInvalidKeyException
     * @throws DSCertificateExpiredException
     * @throws DSCertPathBuilderException
     * @throws DSGenericException
     * @throws DSPasswordNotFoundException
     * @throws DSKeyStoreNotFoundException
     * @throws DSCertificateNotYetValidException
     * @throws DSCertStoreNotFoundException
     * @throws DSCRLException
     * @throws DSSignatureException
     * @see com.evvador.dstk.datamanager.DSTSPSignature#setInputData(InputStream)
     * @see com.evvador.dstk.datamanager.DSTSPSignature#setOutputData(OutputStream)
     */
    public void sign(DSSigner[] signers, boolean encapsulate) throws DSCertStoreException,
    DSNoSuchProviderException,
    DSNoSuchAlgorithmException,
    DSInvalidAlgorithmParameterException,
    DSIOException,
    DSKeyStoreException,
    DSCertificateException,
    DSUnrecoverableKeyException,
    DSInvalidKeyException,
    DSCertificateExpiredException,
    DSCertPathBuilderException,
    DSGenericException,
    DSPasswordNotFoundException,
    DSKeyStoreNotFoundException,
    DSCertificateNotYetValidException,
    DSCertStoreNotFoundException,
    DSCRLException,
    DSSignatureException {

        if ( trc.isCallEnabled() )
            trc.call( "sign", new Object[] { "signers", signers,
                                             "encapsulate", new Boolean( encapsulate ) } );
        
        try {
    	
	    	// An attribute always wins. Otherwise the TSA address comes from configuration section
	    	// TSA, key ServerAddress, and the policy and hash from the DSTSP defaults.
	    	String algorithm = (String) getAttribute("dstkSignDigestAlgorithm");
	    	String reqPolicy = (String)getAttribute(PROP_TSP_POLICY_OID);
	    	String uri = (String)getAttribute(PROP_TSA_SERVER_ADDRESS);
	    	if ( uri == null )
	    		uri = DSConfig.getInstance().getProperty( "TSA", "ServerAddress" );
	    	
	    	if (reqPolicy == null)
	    		reqPolicy = DSTSP.DEFAULT_REQUIRED_POLICY_OID;
	    	
	    	if (algorithm == null)
	    		algorithm = DSTSP.DEFAULT_HASH_ALGORITHM;

	    	/** Time stamp Request */
	    	byte[] tsq=null, tsr=null;
	    	try {
		    	// Building the handler with the TSA address can throw the URISyntaxException
		    	// handled below.
		    	DSTSP tsp = new DSTSP(algorithm, reqPolicy, uri,
		    			certStoreParameters);
				String enc = (String)getAttribute("dstkOutputEncoding");
				tsp.setEncoding(enc);
				// The request is built from the input stream, which is consumed by this call.
				tsq = tsp.buildRequest(input);
				// The TSQ is sent to the TSA and the TSR comes back as raw bytes. The pair is
				// checked against each other before anything is written.
				tsr = tsp.tspProtocolHandler(tsq);
				
				/** Time stamp verification */
				tsp.validateTSRTSQ(tsq, tsr);
				
		    	/** Write output file */
		        if (output==null)
		        	output = new ByteArrayOutputStream();
		        // Without a caller stream, a ByteArrayOutputStream is created and kept in the
		        // field, so getOutputData returns the TSR afterwards.
		        try {
		            // Only the raw TSR bytes are written, and only after validation passed. The
		            // stream is neither flushed nor closed.
		            output.write(tsr);
		            signed = true;
				} catch (IOException e) {
					throw new DSTSPIOException(e, -532348928, 1680,
							DSMessages.format("DSTK0029", "output stream"));
				}
				
				
				
	    	} catch (URISyntaxException e) {
				// A malformed TSA address becomes a DSGenericException whose message includes the
				// address.
				if (trc.isErrorEnabled())
					trc.error(DSMessages.format("DSTK0157",uri), e);
				throw new DSGenericException(e, -532348928, 1891,
						DSMessages.format("DSTK0157", uri));
			}
    	
        } finally {
            if ( trc.isCallEnabled() )
                trc.ret( "sign" );
        }
        
    }
    
    /**
     * Wraps the single signer in an array and delegates.
     */
    public void sign( DSSigner signer, boolean encapsulate )
                throws DSCertStoreException,
                       DSNoSuchProviderException,
                       DSNoSuchAlgorithmException,
                       DSInvalidAlgorithmParameterException,
                       DSIOException,
                       DSKeyStoreException,
                       DSCertificateException,
                       DSUnrecoverableKeyException,
                       DSInvalidKeyException,
                       DSCertificateExpiredException,
                       DSCertPathBuilderException,
                       DSGenericException,
                       DSPasswordNotFoundException,
                       DSKeyStoreNotFoundException,
                       DSCertificateNotYetValidException,
                       DSCertStoreNotFoundException,
                       DSCRLException,
                       DSSignatureException {

        sign(new DSSigner[] { signer }, encapsulate);
    }
    
    public void sign( DSSigner signer )
        throws CertStoreException,
                   NoSuchProviderException,
                   NoSuchAlgorithmException,
                   InvalidAlgorithmParameterException,
               IOException,
               KeyStoreException,
                   CertificateException,
                   UnrecoverableKeyException,
               InvalidKeyException,
               NullPointerException,
               IllegalArgumentException,
               CertificateExpiredException,
                   CertPathBuilderException,
               DSGenericException,
               SignatureException,
               DSCMSException,
               DSTSPException,
               DSPasswordNotFoundException,
               DSCRLException {
                   
        // This overload always uses a non-encapsulated signature.
        sign(new DSSigner[] { signer }, false);
    }

    public void sign()
            throws DSKeyStoreException,
                   DSCertificateException,
                   DSUnrecoverableKeyException,
                   DSNoSuchProviderException,
                   DSNoSuchAlgorithmException,
                   DSInvalidAlgorithmParameterException,
                   DSCertStoreException,
                   DSIOException,
                   DSSMIMEException,
                   DSGenericException,
                   DSPasswordNotFoundException,
                   DSInvalidKeyException,
                   DSCertificateNotYetValidException,
                   DSCertificateExpiredException,
                   DSCertPathBuilderException,
                   DSCRLException,
                   DSSignatureException {
                   
        // Passes a single null signer. The encapsulate flag comes from dstkSignAttached, which
        // defaults to true.
        sign(new DSSigner[] { null },
               getBooleanAttribute("dstkSignAttached",
                                   true
                                   )
               );

    }
    
    public void openSigned()
        throws DSInvalidKeyException,
                   DSCertificateNotYetValidException,
                   DSNoSuchProviderException,
                   DSNoSuchAlgorithmException,
                   DSCertStoreException,
                   DSKeyStoreException,
                   DSInvalidAlgorithmParameterException,
               DSCertificateException,
                   DSCertPathBuilderException,
               DSSignatureException,
                   DSCRLException,
                   DSCertificateExpiredException,
               DSIOException,
               DSGenericException,
               DSPasswordNotFoundException {

        // Uses the stored cert store parameters, which the factory sets when it creates the
        // instance.
        openSigned(getCertStoreParameters());
    }
    
    /** Getter for property certStoreParameters.
    * @return Value of property certStoreParameters.
    *
    */
    public DSCertStoreParameters getCertStoreParameters() {

       return certStoreParameters;
    }

    /** Setter for property certStoreParameters.
    * @param certStoreParameters New value of property certStoreParameters.
    *
    */
    public void setCertStoreParameters(DSCertStoreParameters certStoreParameters) {

       this.certStoreParameters = certStoreParameters;
    }

    protected InputStream getInputData() {
    	return input;
    }
    
    protected void setInputData(InputStream input) {
    	// Same slot as setInputData(input, 0).
    	this.input = input;
    }
    
    protected OutputStream getOutputData() {
    	return output;
    }
    
    protected void setOutputData(OutputStream output) {
    	this.output = output;
    }

	/**
	 * Returns the input stream at the given index: 0 is the input data,
	 * 1 is the signed content; any other index gives null.
	 */
	protected InputStream getInputData(int idx) {
		
	    InputStream ret = null;

	    switch (idx) {
			case 0:
				ret = this.input;
				break;
			case 1:
				ret = this.signedContent;
				break;
			default:
			    ret = null;
		}

	    return ret;
	}

	protected void setInputData(InputStream inStream, int idx) {
        // Only indexes 0 and 1 are accepted. Unlike the getter, any other index throws
        // IndexOutOfBoundsException.
        switch ( idx ) {
        case 0:
        	input = inStream;
            break;
        case 1:
        	signedContent = inStream;
            break;
        default:
            throw new IndexOutOfBoundsException(DSMessages.format("DSTK0063", new Integer(idx)));
        }

	}

}
