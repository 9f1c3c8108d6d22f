package com.evvador.dstk.esb;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The DSStreamMediation public interface.
 */
public interface DSStreamMediation extends DSMediation {

	/**
	 * Set mediation input.
	 * 
	 * @param is Input Object to process.
	 */
	public void setInput(InputStream is);

	/**
	 * Get mediation input.
	 * 
	 * @return Input stream.
	 */
	public InputStream getInput();

	/**
	 * Set mediation input.
	 * 
	 * @param is Input Object to process.
	 * @param position Index in array to set input.
	 */
	public void setInput(InputStream is, int position);

	/**
	 * Get mediation input at position index.
	 * 
	 * @param position Index in the array to extract the stream.
	 * @return Input stream.
	 */
	public InputStream getInput(int position);

	/**
	 * Set mediation output.
	 * 
	 * @param os Output Object to process.
	 */
	public void setOutput(OutputStream os);

	/**
	 * Get mediation output.
	 * 
	 * @return Output stream.
	 */
	public OutputStream getOutput();
	
	/**
	 * Execute the configured action(s) over the input's data.
	 * 
	 * @param is Input Object to process.
	 * @param os Mediation processing output.
	 * @exception Exception When an exception is thrown by the mediation class.
	 */
	public void exec(InputStream is, OutputStream os) throws Exception;
	
	/**
	 * Execute the configured action(s) over the input's data.
	 * 
	 * @param  is Input Object to process.
   * @param  os Mediation processing output.
	 * @exception Exception When an exception is thrown by the mediation class.
	 */
	public void exec(InputStream[] is, OutputStream os) throws Exception;
		
}
