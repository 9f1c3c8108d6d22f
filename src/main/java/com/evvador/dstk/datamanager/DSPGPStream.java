/*
 * Adapts the OpenPGP mediation base to streams: the input and output fields hold an InputStream
 * and an OutputStream, set directly or through the exec overloads. The base's hooks (putInputData,
 * openOutput, closeOutput, openInput) read the input in chunks into signature objects,
 * literal-data packets or layered output streams. Output layers run armor, then encryption, then
 * compression. signAndEnvelope swaps the output for the envelope stream while signing and restores
 * it afterwards. isEnveloped and isSigned return false for every argument.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateExpiredException;
import com.evvador.dstk.DSCertificateNotYetValidException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPGPException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSMixedMediation;
import com.evvador.dstk.esb.DSStreamMediation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SignatureException;
import java.util.Date;

import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;

/**
 * DSPGPStream applies OpenPGP services to stream-type content: the data is
 * read from an InputStream and the result is written to an OutputStream.
 * <p>
 * Use <i>setInput(InputStream)</i> and <i>setOutput(OutputStream)</i> and then
 * <i>exec()</i>, or one of the <i>exec</i> methods taking the streams directly.
 */
public class DSPGPStream extends DSPGP implements DSStreamMediation, DSMixedMediation {
    
    /**
     * Constructs a DSPGPStream object.
     */
    public DSPGPStream() {
        super();
        initActions();
    }

    /**
     * Constructs a DSPGPStream object.
     *
     * @param factory DSPGPStreamFactory instance used to create this object
     */
    DSPGPStream(DSMediationFactory factory) {
        super(factory);
        initActions();
    }

    /**
     * The argument is never inspected, so stream content is never reported as enveloped; isSigned
     * below behaves the same way.
     */
    public boolean isEnveloped(Object data) {
        return false;
    }

    public boolean isSigned(Object data) {
        return false;
    }

    public void setInput(InputStream is) {
        input = is;
    }

    public void setOutput(OutputStream os) {
        output = os;
    }

    /**
     * Goes through setInputObject instead of assigning the input field, which is how the array
     * form of exec registers each stream by position.
     */
    public void setInput(InputStream is, int idx) {
        setInputObject(is, idx);
    }
    
    public InputStream getInput() {
        return (InputStream)input;
    }

    public InputStream getInput(int idx) {
        return (InputStream)getInputObject(idx);
    }

    public OutputStream getOutput() {
        return (OutputStream)output;
    }

    protected void putInputData(
    	PGPSignatureGenerator gen, OutputStream out)
    	throws DSPGPException, SignatureException, IOException {
    	// The type check runs before the cast below, so a non-stream input is caught by checkInput
    	// rather than failing at the cast.
    	checkInput(input, InputStream.class);
        InputStream is = (InputStream)input;
    	int read = 0;
        byte[] buff = new byte[256];
        PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator();
    	OutputStream lOut = null;
        // The literal packet is opened only when out is non-null; otherwise the bytes only feed
        // the signature generator. The name is empty, the time is now, and the 1024-byte buffer
        // makes BouncyCastle write partial-length packets.
        if (out!=null)
            lOut = lGen.open(
                out, getInputPGPLiteralType(), "", new Date(), new byte[1024]);
        // The loop ends when read returns 0 or -1. Each chunk of up to 256 bytes updates the
        // signature and, if opened, the literal stream; a 600-byte input goes through as 256, 256
        // and 88 bytes.
        while ((read = is.read(buff)) > 0) {
            gen.update(buff, 0, read);
            if (lOut!=null) lOut.write(buff, 0, read);
        }
        // Closing the generator finishes the literal packet but leaves out open, so the caller's
        // outer layers can still be finished.
        if (lGen!=null) lGen.close();
    }

    /**
     * Verification variant: input bytes are only fed into the signature, and nothing is written
     * anywhere.
     */
    protected void putInputData(PGPSignature sig)
        throws DSPGPException, SignatureException, IOException {
        checkInput(input, InputStream.class);
        InputStream is = (InputStream)input;
        int read = 0;
        byte[] buff = new byte[256];
        while ((read = is.read(buff)) > 0) {
            sig.update(buff, 0, read);
        }
    }

    /**
     * Executes a PGP media over the provided input and output
     * streams.
     */
    public void exec(InputStream input, OutputStream output)
        throws Exception {
        setInput(input);
        setOutput(output);
        exec();
    }

    /**
     * Executes an OpenPGP media transformation on the provided Input
     * message object array, one by one.
     */
    public void exec(InputStream[] input, OutputStream output)
        throws Exception {
        // Each stream is registered at its array index before a single exec, and every stream
        // shares the one output.
        for (int i=0; i < input.length; i++) setInput(input[i], i);
        setOutput(output);
        exec();
    }

    protected OutputStream openOutput(boolean forcePush, boolean forceZip)
        throws IOException {
        return openOutput((OutputStream)output, forcePush, forceZip);
    }

    /**
     * outEnc is ignored; closing out shuts down the wrapper chain, and the caller's original
     * output object is returned as the result.
     */
    protected Object closeOutput(OutputStream out, String outEnc) throws IOException {
        out.close();
        return output;
    }

    protected OutputStream openOutput(
    	PGPEncryptedDataGenerator encGen, boolean forcePush, boolean forceZip)
    	throws IOException, PGPException {
        // Layers are added from the outside in: armor next to the real output, then encryption,
        // then compression, so data is compressed before it is encrypted.
        OutputStream out = (OutputStream)output;
        out = openOutputArmor(out, forcePush);
        // The encryption layer gets a 65536-byte (1<<16) buffer.
        out = new DSCompositeOutputStream(encGen, out, new byte[1<<16]);
        out = openOutputCompress(out, forceZip);

        return out;
    }

    protected void putInputData(OutputStream output, boolean forceLiteral)
    	throws DSPGPException, IOException {
    	OutputStream out = output;
        PGPLiteralDataGenerator lData = null;
        checkInput(input, InputStream.class);

        // With forceLiteral the bytes are wrapped in a literal packet, again with partial-length
        // packets of 1024 bytes; without it they are copied raw into the given stream.
        if (forceLiteral) {
            lData = new PGPLiteralDataGenerator();
            out = lData.open(
            	out, getInputPGPLiteralType(),
	            "", new java.util.Date(), new byte[1024]);
        }

        byte[] buf = new byte[1024];
        int len;
        while ((len = ((InputStream)input).read(buf)) > 0) {
        	out.write(buf, 0, len);
        }
        // Only the literal packet is finished here; the stream passed in stays open for
        // closeOutput.
        if (lData!=null) lData.close();
    }

    protected InputStream openInput() throws DSIOException, DSPGPException {
        checkInput(input, InputStream.class);
        InputStream in = null;
        in = (InputStream)(signedContent == null ? input : signedContent);
        in = openInputArmor(in, isInputASCIIArmor());
        return in;
    }

    /**
     * The envelope stream temporarily replaces output, so the signing step writes into it. Armor
     * is turned off only for that nested signing step. openOutputEnvelope has already run under
     * the caller's armor setting. Both the output and the armor flag are restored afterwards, also
     * when signImpl throws.
     */
    public void signAndEnvelope(
    	DSSigner signer, String[] recipients)
    	throws DSInvalidKeyException,
    		DSKeyStoreNotFoundException, DSCertificateNotYetValidException,
		    DSCertStoreNotFoundException, DSNoSuchProviderException, 
            DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException,
    		DSCertStoreException, DSKeyStoreException, DSCertificateException,
    		DSUnrecoverableKeyException, DSCertificateExpiredException,
    		DSCertPathBuilderException, DSCRLException,
    		DSSignatureException, DSIOException, DSGenericException,
            DSPasswordNotFoundException {
        // Provider setup runs before any key, certificate or cipher work below.
        DSJCEProvider.init();
        checkInput(input, InputStream.class);
        checkOutput(OutputStream.class);
        // The caller's armor choice is captured before it is switched off for the nested signing
        // step.
        boolean radix64 = isOutputASCIIArmor();
        OutputStream origOutput = (OutputStream)output;
        output = openOutputEnvelope(recipients,
            getCertStoreParameters(), getEncryptionAlgorithm(), true);
        try {
            setOutputASCIIArmor(false);
            signImpl(new DSSigner[]{signer}, true, false, false);
        } finally {
            setOutputASCIIArmor(radix64);
            output = origOutput;
        }
    }

    public void openSignAndEnvelope(
        DSRecipientIdentity recipientIdentity, DSCertStoreParameters certStoreParams) 
        throws DSKeyStoreException, DSIOException, DSCertificateException,
        DSNoSuchProviderException, DSNoSuchAlgorithmException, 
        DSCertPathBuilderException, DSCertStoreException, 
        DSInvalidAlgorithmParameterException, DSUnrecoverableKeyException, 
        DSInvalidKeyException, DSSignatureException, 
        DSPasswordNotFoundException, DSGenericException, DSCRLException,
        DSCertificateNotYetValidException, DSCertificateExpiredException {
            // Delegates to open with the same recipient identity and certificate store parameters.
            open(recipientIdentity, certStoreParams);
    }
}
