/*
 * Streaming counterpart of DSRemoteMessageMediation: caller streams go directly into
 * DSRemoteManager's input and output slots and exec runs on them. The getters and setters are thin
 * views of that base-class data, so a stream set through setInput is the one exec reads.
 */
package com.evvador.dstk.http.client;

import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSStreamMediation;

import java.io.InputStream;
import java.io.OutputStream;

public class DSRemoteStreamMediation extends DSRemoteManager implements DSStreamMediation
{
    static final String _RCSID = "$Id: DSRemoteStreamMediation.java,v 1.2 2007-10-31 15:54:22 dev02 Exp $";

    protected DSRemoteStreamMediation (DSMediationFactory factory)
    {
        super (factory);
    }


    public void exec (InputStream input, OutputStream output) throws Exception
    {
        // Both streams are set before exec; the single-stream call uses the base's default input
        // slot.
        setInputData (input);
        setOutputData (output);

        exec();
    }

    public void exec (InputStream[] input, OutputStream output) throws Exception
    {
        // Stream i goes to input slot i, and all inputs share the one output stream.
        for (int i=0; i<input.length; i++)
            setInputData (input[i], i);

        setOutputData (output);

        exec();
    }

    public InputStream getInput()
    {
        return getInputData ();
    }

    public InputStream getInput(int idx)
    {
        return getInputData (idx);
    }

    public OutputStream getOutput()
    {
        return getOutputData();
    }

    public void setInput(InputStream inStream, int idx)
    {
        setInputData (inStream, idx);
    }

    public void setInput(InputStream inStream)
    {
        setInputData (inStream);
    }

    public void setOutput(OutputStream outStream)
    {
        setOutputData (outStream);
    }

}
