/*
 * Holds the message state for a CMS operation and exposes it through an object-based mediation
 * interface. That state is the input (bytes, a String or another object), optional detached signed
 * content, and the output. Callers set the input, run the no-argument exec, and then read the
 * output. The exec overloads perform these three steps in order. open repeatedly unwraps signed or
 * enveloped layers, feeding each step's output back in as the next input, and restores the
 * original input when it finishes.
 */
package com.evvador.dstk.datamanager;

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
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSMessageMediation;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

public abstract class DSMessageManager extends DSCMSDataManager implements DSMessageMediation {
    static final String _RCSID = "$Id: DSMessageManager.java,v 1.18 2007-06-06 15:44:06 user01 Exp $";

    private static DSTrc trc = DSLogFactory.getTrc("F_CMS", DSCMSMessage.class); //$NON-NLS-1$

    /**
     * setInputMessage(Object) turns Strings into bytes, but the indexed setter stores any object
     * here unchanged.
     */
    protected Object/* byte[] or String or DOM */input = null;

    /**
     * This is the detached content that goes with a signature held in input; the indexed accessors
     * reach it at index 1.
     */
    protected byte[] signedContent = null;

    protected Object/* byte[] or String or DOM */output = null;

    public DSMessageManager() {
    }

    protected DSMessageManager(DSMediationFactory factory) {
	super(factory);
    }

    public void setInputMessage(Object message) {
	// Strings are encoded with the platform default charset. Null passes through as a null byte
	// array, and any other type throws ClassCastException.
	if (message instanceof String)
	    setInput(((String) message).getBytes());
	else
	    setInput((byte[]) message);
    }

    public void setInput(byte[] input) {
	try {
	    if (trc.isCallEnabled()) {
		trc.call("setInput", new Object[] { "input", input }); //$NON-NLS-1$
	    }

	    if (trc.isTraceEnabled()) {
		trc.trace("input", input); //$NON-NLS-1$
	    }

	    this.input = input;
	} finally {
	    if (trc.isCallEnabled()) {
		trc.ret("setInput"); //$NON-NLS-1$
	    }
	}
    }

    public void setInput(byte[] signedContent, byte[] signed) {
	try {
	    if (trc.isCallEnabled()) {
		trc.call("setInput", new Object[] { "signedContent", signedContent, "signed", signed }); //$NON-NLS-1$
	    }

	    // The argument order is content first and signature second, while the fields store them
	    // the other way round: the signature goes into input.
	    input = signed;
	    this.signedContent = signedContent;
	} finally {
	    if (trc.isCallEnabled()) {
		trc.ret("setInput"); //$NON-NLS-1$
	    }
	}
    }

    public byte[] getOutput() {
	byte[] out = null;
	try {
	    if (trc.isCallEnabled()) {
		trc.call("getOutput", new Object[] {}); //$NON-NLS-1$
	    }

	    if (trc.isTraceEnabled()) {
		trc.trace("output", output); //$NON-NLS-1$
	    }

	    // The assignment inside the return lets the finally block trace the exact value returned;
	    // output must be a byte array or null, or the cast throws.
	    return out = (byte[]) output;
	} finally {
	    if (trc.isCallEnabled()) {
		trc.ret("getOutput", out); //$NON-NLS-1$
	    }
	}
    }

    public Object getOutputMessage() {
	Object output = getOutput();
	if (output instanceof byte[]) {
	    // If dstkOutputEncoding is set to anything other than BIN or BER (case-insensitive), the
	    // bytes are decoded with the default charset and returned as a String. If it is unset, the
	    // raw bytes are returned.
	    String outputEnco = (String) getAttribute("dstkOutputEncoding");
	    if (outputEnco != null) {
		if (!outputEnco.equalsIgnoreCase("BIN") && !outputEnco.equalsIgnoreCase("BER"))
		    return new String(((byte[]) output));
	    }
	    return output;
	} else {
	    return output;
	}
    }

    public Object getInputMessage() {
	return input;
    }

    public Object getInputMessage(int idx) {
	// Out-of-range indexes return null here, whereas the indexed setter throws.
	switch (idx) {
	case 0:
	    return input;
	case 1:
	    return signedContent;
	default:
	    return null;
	}
    }

    public void setInputMessage(Object input, int idx) {
	switch (idx) {
	case 0:
	    this.input = input;
	    break;
	case 1:
	    // Index 1 accepts only byte arrays; any other object throws ClassCastException.
	    signedContent = (byte[]) input;
	    break;
	default:
	    throw new IndexOutOfBoundsException(DSMessages.format("DSTK0063", new Integer(idx)));
	}
    }

    @Override
    public void open(DSRecipientIdentity identity, DSCertStoreParameters parameters)
	    throws DSCertStoreException, DSCertPathBuilderException, DSCertificateException,
	    DSNoSuchProviderException, DSNoSuchAlgorithmException, DSIOException, DSGenericException,
	    DSPasswordNotFoundException, DSKeyStoreException, DSInvalidAlgorithmParameterException,
	    DSUnrecoverableKeyException, DSInvalidKeyException, DSCertificateNotYetValidException,
	    DSSignatureException, DSCRLException, DSCertificateExpiredException 
    {
	boolean stopParsing = false;
	// The input is saved so the finally block can put it back, even if an unwrap step throws
	// partway through.
	Object origInputMessage = input;
	if (trc.isCallEnabled()) {
	    trc.call("open", new Object[] { "identity", identity, "parameters", parameters }); //$NON-NLS-1$
	}

	try {
	// unwrap signed and enveloped layers until a plain message remains
	while (!stopParsing) {
	    if (isSigned(input)) {
		openSigned(parameters);
		input = output;
	    } else if (isEnveloped(input)) {
		openEnvelope(identity);
		input = output;
	    } else
		stopParsing = true;
	}
	
	} finally {
	// Restore the original input message
	input = origInputMessage;
	if (trc.isCallEnabled()) {
	    trc.ret("open"); //$NON-NLS-1$
	}
	}
    }

    public Object exec(Object inputMessage) throws Exception {
	setInputMessage(inputMessage);
	exec();
	return getOutputMessage();
    }

    public Object exec(Object[] inputMessage) throws Exception {
	// Element i is stored at index i, so an array longer than two throws at index 2 after the
	// first two elements have already been stored.
	for (int i = 0; i < inputMessage.length; i++)
	    setInputMessage(inputMessage[i], i);

	exec();
	return getOutputMessage();
    }
}
