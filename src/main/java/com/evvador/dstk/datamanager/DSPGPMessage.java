/*
 * Runs PGP signing, verification, enveloping and opening on whole messages held in memory, as byte
 * arrays or Strings. Input is turned into bytes by getInput, which reads the encoding and charset
 * attributes and converts text to CRLF line endings when asked. Output is collected in the
 * outputByteA buffer: an openOutput call creates it, and closeOutput reads it back, so the two
 * must be called in that order for each output. isSigned and isEnveloped classify a message by its
 * first PGP packet. signAndEnvelope chains an unarmored signature into enveloping by using the
 * signed bytes as the next input.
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
import com.evvador.dstk.esb.DSMessageMediation;
import com.evvador.dstk.esb.DSMixedMediation;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;

/**
 * Message Helper class.
 * 
 */
public class DSPGPMessage extends DSPGP implements DSMessageMediation, DSMixedMediation {

    static final String _RCSID = "$Id: DSPGPMessage.java,v 1.33 2007-02-13 11:27:45 dev01 Exp $";
    /**
     * Trace channel; the no-argument constructor logs through it when call tracing is enabled.
     */
    static DSTrc trc = DSLogFactory.getTrc("F_OPENPGP",DSPGPMessage.class);

    /**
     * Each openOutput call replaces this buffer and closeOutput reads it, so one instance builds
     * only one output at a time.
     */
    private ByteArrayOutputStream outputByteA;
    
    /**
     * Construct new helper class.
     */
    public DSPGPMessage() {
	if(trc.isCallEnabled()) trc.call("DSPGPMessage constructor");
        initActions();
    };

    /**
     * Construct new helper class from data manager factory
     * @param factory data manager factory
     */
    public DSPGPMessage(DSDataManagerFactory factory) {
        // The parent handles the factory, then actions are set up as in the no-argument
        // constructor.
        super(factory);
        initActions();
    }

    /**
     * Determines if PGP message is a signature.
     * 
     * @return true if PGP message is a signature
     */
    @Override
    public boolean isSigned(Object pgpMessage) {
        // Read failures count as not signed instead of being thrown, and a null from armor that
        // cannot be opened fails every instanceof test below.
        Object obj = null;
        try {
            obj=getFirstPGPObject(pgpMessage);
        } catch (IOException e) {
            return false;
        } catch (DSPGPException e) {
            return false;
        }
        // Only the first packet decides; for example, an encrypted message starts with a
        // PGPEncryptedDataList and gives false.
        return (obj instanceof PGPSignature || obj instanceof PGPSignatureList || obj instanceof PGPOnePassSignatureList);
    }

    
    /**
     * Reads the first PGP object of the message.
     * 
     * @param pgpMessage PGP message
     * @return first PGP object, or null if the ASCII Armor cannot be opened
     */
    private Object getFirstPGPObject(Object pgpMessage) throws IOException, DSPGPException {
        // The message is read without canonical conversion, because changing line endings would
        // corrupt the packet bytes.
        byte[] pgpMsg=getInput(pgpMessage,false);
        PGPObjectFactory pgpFact = null;
        // Armor handling follows the instance setting, not the bytes, so armored text read with
        // the setting off is parsed as raw packets.
        if(isInputASCIIArmor()) {
            try {
                pgpFact = new PGPObjectFactory(new ArmoredInputStream(new ByteArrayInputStream(pgpMsg)));
            } catch (IOException e) {
                return null;
            }
        } else {
            pgpFact = new PGPObjectFactory(pgpMsg);
        }
        return pgpFact.nextObject();
    }

    
    /**
     * Determines if PGP message is enveloped
     * 
     * @return true if PGP message is enveloped
     */
    @Override
    public boolean isEnveloped(Object pgpMessage) {
        Object obj = null;
        try {
            obj=getFirstPGPObject(pgpMessage);
        } catch (IOException e) {
            return false;
        } catch (DSPGPException e) {
            return false;
        }
        return (obj instanceof PGPEncryptedDataList);
    }

    @Override
    protected void putInputData(PGPSignatureGenerator gen, OutputStream out) throws DSPGPException, SignatureException, IOException {
        // Canonical CRLF text is produced only when the data is also embedded (out not null); for
        // a detached signature a String is hashed as encoded, without line-ending conversion.
        byte[] input=getInput(out != null);
        gen.update(input);
        if(out != null) {
            PGPLiteralDataGenerator lGen=new PGPLiteralDataGenerator();
            OutputStream lOut = null;
            // The literal packet gets an empty file name, the exact byte count and the current
            // time; it holds the same bytes that were just hashed.
            lOut=lGen.open(out, getInputPGPLiteralType(), "", input.length,new Date());
            lOut.write(input);
            // This ends the literal packet only; the caller still owns and closes out.
            lGen.close();
        }
    }


    
    @Override
    protected void putInputData(PGPSignature sig) throws DSPGPException, SignatureException, DSIOException {
        // Verification hashes the canonical form of text input, matching what attached signing
        // wrote.
        byte[] input=getInput(true);
        sig.update(input);
    }

    @Override
    protected void putInputData(OutputStream output, boolean literal) throws DSPGPException, IOException {
        byte[] input=getInput(true);
        if(literal) {
            this.writeInputToLiteralData(output,getInputPGPLiteralType(),input);
        } else {
            output.write(input);
        }
    }
    

    /**
     * Convenience method: sets the input message, runs the operation and returns the output message.
     * 
     * @param inputMessage input message
     */
    public Object exec(Object inputMessage) throws Exception {
        setInputMessage(inputMessage);
        exec();
        return getOutputMessage();
    }

    
    /**
     * Convenience method: sets the input messages by index, runs the operation and returns the output message.
     * 
     * @param inputMessages input messages
     */
    public Object exec(Object inputMessages[]) throws Exception {
        for(int i=0; i<inputMessages.length; i++) setInputMessage(inputMessages[i],i);
        exec();
        return getOutputMessage();
    }
    

    
    /**
     * Open output for signature/encryption
     * @param asciiArmor true if use ASCII Armor
     * @param compress true if output is compressed
     */
    @Override
    protected OutputStream openOutput(boolean asciiArmor,boolean compress) throws IOException {
        // A fresh buffer is created for each call, so the stream returned here must reach
        // closeOutput before openOutput is called again.
        OutputStream out = outputByteA=new ByteArrayOutputStream();
        return openOutput(out,asciiArmor,compress);
    }

    
    /**
     * Close PGP output (ASCII Armor) 
     * @param out output stream to close
     * @param outputFormat format of the returned output
     */
    @Override
    protected Object closeOutput(OutputStream out,String outputFormat) throws IOException, DSPGPException {
        // Closing the outer stream first flushes its compression, encryption and armor layers into
        // outputByteA; reading the buffer earlier would give truncated data.
        out.close();
        
        outputByteA.close();
        return getOutput(outputByteA.toByteArray(), outputFormat, true);
    }

    @Override
    protected OutputStream openOutput(PGPEncryptedDataGenerator encGen,boolean asciiArmor, boolean compress) throws IOException, PGPException {        
        // The layers go from the inside out: buffer, optional armor, encryption with a 65536-byte
        // buffer, then optional compression. Data written to the result is therefore compressed,
        // encrypted and armored, in that order.
        OutputStream out = outputByteA=new ByteArrayOutputStream();
        out = openOutputArmor(out,asciiArmor);
        out = new DSCompositeOutputStream(encGen, out, new byte[65536]);
        out = openOutputCompress(out,compress);        
        return out;
    }

    private byte[] getInputPGP(boolean canonicalText) throws DSPGPException, DSIOException {
        // Detached signed content takes precedence over the input message and is always read
        // without canonical conversion.
        if(signedContent != null) {
            return getInput(signedContent,false);
        } else {
            return getInput(input,canonicalText);
        }
    }

    private byte[] getInput(boolean canonicalText) throws DSPGPException, DSIOException {
	return getInput(input,canonicalText);
    }

    private byte[] getInput(Object input,boolean canonicalText) throws DSPGPException, DSIOException {
        // Binary input (encoding unset or BIN, with byte data) is returned untouched; checkInput
        // enforces the byte[] type.
        if(isBinaryInput()) {
            checkInput(input,byte[].class);
            return (byte[])input;
        }
        byte[] inputBytes = null;
       // Non-binary byte data passes through unchanged unless canonical text is requested; past
       // this point the input must be a String.
       if(!canonicalText && input instanceof byte[]) return (byte[])input;
        checkInput(input, String.class);
        String inputString = (String) input;
	// Canonicalization is skipped when detached content is present. For example, "a\nb" becomes
	// "a\r\nb\r\n" before encoding.
	if(canonicalText && signedContent == null) inputString = getCanonicalString(inputString);
	String inputCharset = (String) getAttribute("dstkInputCharset");
	try {
	    // With no dstkInputCharset attribute, the platform default charset is used.
	    inputBytes = inputCharset == null ? inputString.getBytes() : inputString.getBytes(inputCharset);
	} catch (UnsupportedEncodingException e) {
	    // An unknown charset name becomes a DSIOException that carries the name.
	    throw new DSIOException(e,-532217856,1874,DSMessages.format("DSTK0075",inputCharset));	    
	}
	return inputBytes;
    }

    @Override
    protected InputStream openInput() throws DSIOException, DSPGPException {
        InputStream in = null;
        // Detached content or the input is read raw, and armor decoding is then wrapped on
        // according to the input armor setting.
        byte[] input = getInputPGP(false);
	in = new ByteArrayInputStream(input);
        in = openInputArmor(in, isInputASCIIArmor());
        return in;
    }

    private String getCanonicalString(String inputString) {
	BufferedReader reader = new BufferedReader(new StringReader(inputString));
	StringBuffer out = new StringBuffer(inputString.length());
	String line = null;
	try {
	    // readLine splits on \n, \r or \r\n, and every line, including the last, gets CRLF. For
	    // example, "x\ry" gives "x\r\ny\r\n".
	    while((line = reader.readLine()) != null) {
		out.append(line);
		out.append("\r\n");
	    }	
	    reader.close();
	} catch (IOException e) {}
	return out.toString();
    }

    private boolean isBinaryInput() {
	Object input = signedContent == null ? this.input : signedContent; 
	String inputEncoding = (String) getAttribute("dstkInputEncoding");
	// Binary needs both byte data and an encoding that is unset or BIN; byte data with encoding
	// TEXT is not binary.
	return ((inputEncoding == null || inputEncoding.equalsIgnoreCase("BIN")) && (input instanceof byte[]));
    }

    private boolean isTextInput() {
	Object input = signedContent == null ? this.input : signedContent; 
	String inputEncoding = (String) getAttribute("dstkInputEncoding");
	return (inputEncoding != null && inputEncoding.equalsIgnoreCase("TEXT") && (input instanceof String));
    }
    @Override
    public void signAndEnvelope(DSSigner signer, String[] recipients) throws DSInvalidKeyException, DSKeyStoreNotFoundException, DSCertificateNotYetValidException, DSCertStoreNotFoundException, DSCertStoreException, DSNoSuchProviderException, DSNoSuchAlgorithmException, DSInvalidAlgorithmParameterException, DSKeyStoreException, DSCertificateException, DSUnrecoverableKeyException, DSCertificateExpiredException, DSCertPathBuilderException, DSCRLException, DSSignatureException, DSIOException, DSGenericException, DSPasswordNotFoundException {
	DSJCEProvider.init();
	boolean radix64 = isOutputASCIIArmor();
	String inputEncoding = (String) getAttribute("dstkInputEncoding");
	// Signing runs unarmored so that its binary packets can be encrypted; the caller's armor
	// setting is restored before enveloping, so the final output uses it.
	setOutputASCIIArmor(false);
	try {
	    signImpl(new DSSigner[] { signer }, true, false, false);
	    // The signature output becomes the input to the enveloping step.
	    input = output;
	} finally {
	    setOutputASCIIArmor(radix64);
	}
	try {
	    // Forcing BIN makes getInput pass the signed bytes through untouched; the caller's
	    // encoding is restored even if enveloping fails.
	    setAttribute("dstkInputEncoding","BIN");
	    envelope(recipients, this.getCertStoreParameters(), getEncryptionAlgorithm(),true);
	} finally {
	    setAttribute("dstkInputEncoding",inputEncoding);
	}
    }

    public void setInputMessage(Object input,int idx) {
	setInputObject(input,idx);
    }
    
    public Object getInputMessage(int idx) {
	return getInputObject(idx);
    }
    
    public Object getInputMessage() {
	return input;
    }

    public Object getOutputMessage() {
	return output;
    }
    
    public void setInputMessage(Object input) {
	this.input=input;
    }
    
    @Override
    public void openSignAndEnvelope(DSRecipientIdentity identity, DSCertStoreParameters trustStoreParams)
	    throws DSKeyStoreException, DSIOException, DSCertificateException, DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertPathBuilderException,
	     DSCertStoreException, DSInvalidAlgorithmParameterException, DSUnrecoverableKeyException, DSInvalidKeyException, DSSignatureException,
	    DSPasswordNotFoundException, DSGenericException, DSCRLException, DSCertificateNotYetValidException, DSCertificateExpiredException
    {
	open(identity,trustStoreParams);
    }
}
