package com.evvador.dstk.datamanager;

import com.evvador.dstk.esb.DSMediationFactory;
import com.evvador.dstk.esb.DSStreamMediation;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Streaming module for signing data with TSP protocol.
 * 
 * <H2>List of supported {@linkplain DSManager#exec exec()} methods</H2>
 * <table border="1">
 *	<tr>
 *		<th>Name:</th>
 *		<th>Input object:</th>
 *		<th>Output object:</th>
 *		<th>Description:</th>
 *	</tr>
 *	<tr valign="top">
 *		    <td>{@linkplain DSTSPStreamSignature#sign() sign}</td>
 *		    <td><b>Input stream</b></td>
 *		    <td><b>Output stream</b></td>
 *		    <td>Make TSP signatures</td>
 *	</tr>
 *	<tr>
 *                    <td>{@linkplain DSTSPStreamSignature#openSigned() openSigned}</td>
 *                    <td><b>Input stream[0] (TSR), input stream[1] (signed content)</b></td>
 *                    <td>&nbsp;</td>
 *		    <td>Verify TSP signatures</td>
 *	</tr>
 *</table>
 *
 */
public class DSTSPStreamSignature extends DSTSPSignature implements DSStreamMediation {
    
    static final String _RCSID =
        "$Id $";

    protected DSTSPStreamSignature(DSMediationFactory factory) {
        super(factory);
    }

    /**
     * @see com.evvador.dstk.esb.DSStreamMediation#exec(InputStream, OutputStream)
     * @see com.evvador.dstk.datamanager.DSTSPSignature
     */
    public void exec( InputStream input, OutputStream output )
                          throws Exception {

        // The streams are stored first because the action reads them from the fields, not from
        // arguments.
        setInputData(input);
        setOutputData(output);

        exec();
    }
    
    /**
     * @see com.evvador.dstk.esb.DSStreamMediation#exec(InputStream[], OutputStream)
     */
    public void exec( InputStream[] input, OutputStream output )
        throws Exception {

        // The array index is the stream slot: 0 is the TSR or the data, 1 is the signed content. A
        // third stream throws IndexOutOfBoundsException before exec runs, and slots not covered
        // keep their previous streams.
        for ( int i=0; i< input.length; i++ ) {
            setInputData(input[i], i);
        }
        setOutputData(output);
        
        exec();
    }
    /**
     * @see com.evvador.dstk.datamanager.DSTSPSignature
     */
    public InputStream getInput() {
        return getInputData();
    }

    /**
     * @see com.evvador.dstk.esb.DSStreamMediation#getInput(int)
     */
    public InputStream getInput( int idx ) {
        // Any index other than 0 or 1 returns null rather than throwing.
        return getInputData(idx);
    }

    /**
     * @see com.evvador.dstk.datamanager.DSTSPSignature
     */
    public OutputStream getOutput() {
        return getOutputData();
    }

    /**
     * @see com.evvador.dstk.esb.DSStreamMediation#setInput(InputStream, int)
     */
    public void setInput( InputStream inStream, int idx ) {
        setInputData(inStream, idx);
    }

    /**
     * @see com.evvador.dstk.datamanager.DSTSPSignature
     */
    public void setInput( InputStream inStream ) {
        setInputData(inStream);
    }
    
    /**
     * @see com.evvador.dstk.datamanager.DSTSPSignature
     * @see com.evvador.dstk.esb.DSStreamMediation#setOutput(OutputStream)
     */
    public void setOutput( OutputStream outStream ) {
        setOutputData(outStream);
    }
}
