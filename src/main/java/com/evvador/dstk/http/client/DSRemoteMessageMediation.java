/*
 * Runs mediation actions on in-memory byte arrays by sending them as multipart requests through
 * DSRemoteManager. initActions registers action codes 9 and 10, bound by method name to
 * symmetricEnvelope and openSymmetricEnvelope, which assemble command, format, encoding, keystore
 * and message parts and pass them to executeRequest. Callers supply bytes through exec or
 * setInputMessage. Slot 0 also installs a fresh output buffer, so getOutputMessage returns what
 * was written since the last slot-0 input.
 */
package com.evvador.dstk.http.client;

import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.datamanager.DSJavaKeyStore;
import com.evvador.dstk.datamanager.DSRecipientIdentity;
import com.evvador.dstk.datamanager.DSSigner;
import com.evvador.dstk.datamanager.DSTokenManager;
import com.evvador.dstk.esb.DSMediationAction;
import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSMessageMediation;
import com.evvador.dstk.http.client.mime.DSStringPart;
import org.apache.commons.httpclient.methods.multipart.Part;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class DSRemoteMessageMediation extends DSRemoteManager implements DSMessageMediation
{
    static final String _RCSID = "$Id: DSRemoteMessageMediation.java,v 1.6 2007-11-23 17:37:49 dev01 Exp $";

    /**
     * Slot 0, the bytes sent as the "message" part of both requests.
     */
    protected byte[] inputBytes;
    /**
     * Slot 1, stored here and passed on as input stream 1.
     */
    protected byte[] signedContentBytes;

    protected DSRemoteMessageMediation (DSMediationFactory factory)
    {
        super (factory);
    }

    protected void initActions()
    {
        // Base actions are registered first; the two envelope actions are added after them.
        super.initActions ();
        
        // getClass gives the runtime class, so the action names resolve against a subclass when
        // one is instantiated.
        Class mediationClass = getClass();
        
        try
        {
            addAction (new DSMediationAction (9 , mediationClass, "symmetricEnvelope"     ) );
            addAction (new DSMediationAction (10, mediationClass, "openSymmetricEnvelope") );

        }
        catch (Exception ex)
        {
            // The exception is only logged and not rethrown; if the first addAction fails, neither
            // envelope action is registered.
            trc.fatal ("Cannot init Mediation actions", ex);
        }
    }


    public void symmetricEnvelope ()
        throws  DSIOException,
                DSRemoteActionException
    {
        // Uses the signer and recipients already set on this manager, such as those applied by
        // DSRemoteMediationFactory.getInstance.
        symmetricEnvelope (getSignerKeyStore(), (String[]) getRecipients());
    }        

    public void symmetricEnvelope (DSSigner signer, String[] recipients)
        throws  DSIOException,
                DSRemoteActionException
    {
        if (trc.isCallEnabled())
            trc.call ("symmetricEnvelope", null);

        try
        {
            // Six leading parts, one per recipient, then the message: with two recipients the
            // array has 9 entries, recipients at 6 and 7 and the message at 8. A null recipients
            // array throws NullPointerException here.
            Part[] parts = new Part[7 + recipients.length];
        
            parts[0] = new DSStringPart     ("cmd", "envelope");
            parts[1] = new DSStringPart     ("format", getFormat());
            parts[2] = new DSStringPart     ("encoding", isOutputASCIIArmor ()?"base64":"binary");
            parts[3] = new DSStringPart     ("encryptionAlgorithm", getOidEncAlgToString(getEncryptionAlgorithm()));

            // The keystore path and password sent to the server come from a DSJavaKeyStore built
            // around the signer.
            DSTokenManager tokenMgr = new DSJavaKeyStore(signer);

            parts[4] = new DSStringPart     ("keystorepath1", tokenMgr.getStoreName());

            try
            {
                parts[5] = new DSStringPart ("keystorepassword1", new String (tokenMgr.getStorePassword()));
            }
            catch (DSPasswordNotFoundException ex)  
            {
                // no password: the remote server looks it up itself
                if (trc.isDebugEnabled())
                    trc.debug ("Null password set: remote server will look throw password database");

                // With no password found, the part is sent with a null value instead of aborting
                // the request.
                parts[5] = new DSStringPart     ("keystorepassword1", null);
            }
            
            for (int i=0; i<recipients.length; i++)
                parts[6+i] = new DSStringPart ("recipient" + (i+1), recipients[i]);
            
            // new String(byte[]) decodes the input with the platform default charset.
            parts[6+recipients.length] = new DSStringPart ("message", new String ((byte[]) getInputMessage ()));
        
            executeRequest (parts);
        }
        finally
        {
            // Runs in finally so the trace return is logged even when a part or the request
            // throws.
            if (trc.isCallEnabled())
                trc.callRet (null);
        }
    }


    public void openSymmetricEnvelope () throws  DSIOException,
                                                                                                        DSRemoteActionException
    {
        // Uses the identity returned by getRecipiendParameters.
        openSymmetricEnvelope (getRecipiendParameters ());
    }

    public void openSymmetricEnvelope (DSRecipientIdentity identity) throws  DSIOException,
                                                                         DSRemoteActionException
    {
        if (trc.isCallEnabled())
            trc.call ("openSymmetricEnvelope", new Object[] {"identity", identity});

        try
        {   
            // Exactly seven parts: unlike symmetricEnvelope this sends the identity's key alias in
            // keystorealias1 and no recipient parts.
            Part[] parts = new Part[7];
        
            parts[0] = new DSStringPart ("cmd", "openenvelope");
            parts[1] = new DSStringPart ("format", getFormat());
            parts[2] = new DSStringPart ("encoding", isOutputASCIIArmor ()?"base64":"binary");

            DSTokenManager token = new DSJavaKeyStore (identity);
            parts[3] = new DSStringPart ("keystorealias1", token.getKeyAlias());
            parts[4] = new DSStringPart ("keystorepath1", token.getStoreName());

            try
            {
                parts[5] = new DSStringPart ("keystorepassword1", new String (token.getStorePassword()));
            }
            catch (DSPasswordNotFoundException ex)  
            {
                // no password: the remote server looks it up itself
                if (trc.isDebugEnabled())
                    trc.debug ("Null password set: remote server will look throw password database");

                parts[5] = new DSStringPart     ("keystorepassword1", null);
            }

            parts[6] = new DSStringPart ("message", new String ((byte[]) getInputMessage ()));
        
            executeRequest (parts);
        }
        finally
        {
            if (trc.isCallEnabled())
                trc.callRet (null);
        }
    }


    public Object exec(Object inputMessage) throws Exception
    {
        // Setting slot 0 first installs the fresh output buffer that getOutputMessage reads after
        // exec.
        setInputMessage (inputMessage);

        exec();

        return getOutputMessage();
    }

    public Object exec (Object[] inputMessages) throws Exception
    {
        // Element i goes to slot i; only slots 0 and 1 are kept as fields, but every element
        // becomes an input stream in the base.
        for (int i=0; i<inputMessages.length; i++)
            setInputMessage (inputMessages[i], i);

        exec();

        return getOutputMessage();
    }


    public Object getInputMessage()
    {
        return getInputMessage (0);
    }

    public Object getInputMessage(int idx)
    {
        Object ret = null;
        
        switch (idx)
        {
        case 0: ret = inputBytes; break;
        case 1: ret = signedContentBytes; break;
        // Any index other than 0 or 1 gives null.
        default: ret = null;
        }

        return ret;
    }

    public Object getOutputMessage()
    {
        // Requires the output data to be the ByteArrayOutputStream installed by setInputMessage
        // slot 0; any other stream type set through setOutputData throws ClassCastException here.
        return  ((ByteArrayOutputStream) getOutputData()).toByteArray ();
    }

    public void setInputMessage (Object input)
    {
        setInputMessage (input, 0);
    }

    public void setInputMessage(Object input, int idx)
    {
        switch (idx)
        {
        case 0:
            inputBytes = (byte[]) input;
            // Replacing slot 0 discards any output buffered for the previous message.
            super.setOutputData(new ByteArrayOutputStream());
            break;
            
        case 1:
            signedContentBytes = (byte[]) input;
            break;
        }

        // For every index, including ones the switch ignores, the bytes are also wrapped in a
        // stream for the base; input that is not a byte array throws ClassCastException.
        ByteArrayInputStream iStream = new ByteArrayInputStream ((byte[]) input);
        super.setInputData (iStream, idx);
    }

    public boolean isOutputASCIIArmor()
    {
        // Always true, so both requests ask the server for base64 encoding.
        return true;
    }


}
