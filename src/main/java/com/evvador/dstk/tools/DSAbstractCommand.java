package com.evvador.dstk.tools;

import com.evvador.dstk.DSIOException;
import com.evvador.dstk.log.DSMessages;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Holds the I/O streams for a command. Commands read from in and write to out and err. The string*
 * fields are set only when the matching stream wraps a StringReader or StringWriter, so callers
 * can read captured output back.
 */
public class DSAbstractCommand {
	protected PrintWriter out;
	protected PrintWriter err;
	protected Reader in; // Input reader

	protected StringWriter stringOut; // if out PrintWriter wraps a StringWriter 
    								  // it's put here for special use case
	protected StringWriter stringErr; // if err PrintWriter wraps a StringWriter 
    								  // it's put here for special use case
	protected StringReader stringIn;  // if in Reader wraps a String 
									  // it's put here for special use case
	
	public static int CURRENT_CONSOLE_COLUMNS = 79;
	
	
	public DSAbstractCommand() {
		this((Reader) null, null, null);
	}
	
	public DSAbstractCommand(Reader in, PrintWriter out, PrintWriter err) {
		// Any null stream falls back to the matching System stream.
		this.in = in == null ? new InputStreamReader(System.in) : in;
		this.out = out == null ? new PrintWriter(System.out) : out;
		this.err = err == null ? new PrintWriter(System.err) : err;
	}
	
	/**
	 * Keeps both the raw string objects and the wrappers made from them, so output written through
	 * out or err can be read back with getStringOut() and getStringErr().
	 */
	public DSAbstractCommand(StringReader strIn, StringWriter strOut, StringWriter strErr) {
		this(strIn, new PrintWriter(strOut), new PrintWriter(strErr));
		this.stringIn = strIn;
		this.stringOut = strOut;
		this.stringErr = strErr;
	}
	
	/**
	 * @return Returns the out.
	 */
	public PrintWriter getOut() {
		return out;
	}
	/**
	 * @param out The out to set.
	 */
	public void setOut(PrintWriter out) {
		this.out = out;
	}
	/**
	 * @return Returns the err.
	 */
	public PrintWriter getErr() {
		return err;
	}
	/**
	 * @param err The err to set.
	 */
	public void setErr(PrintWriter err) {
		this.err = err;
	}
	/**
	 * @return Returns the in.
	 */
	public Reader getIn() {
		return in;
	}
	/**
	 * @param in The in to set.
	 */
	public void setIn(Reader in) {
		this.in = in;
	}
	/**
	 * @return Returns the stringOut.
	 */
	public StringWriter getStringOut() {
		return stringOut;
	}
	/**
	 * @param stringOut The stringOut to set.
	 */
	public void setStringOut(StringWriter stringOut) {
		this.stringOut = stringOut;
		// Also replaces out, so later printout() calls write into this StringWriter.
		this.out = new PrintWriter(stringOut);
	}
	/**
	 * @return Returns the stringErr.
	 */
	public StringWriter getStringErr() {
		return stringErr;
	}
	/**
	 * @param stringErr The stringErr to set.
	 */
	public void setStringErr(StringWriter stringErr) {
		this.stringErr = stringErr;
		this.err = new PrintWriter(stringErr);
	}
	/**
	 * @return Returns the stringIn.
	 */
	public StringReader getStringIn() {
		return stringIn;
	}
	/**
	 * @param stringIn The stringIn to set.
	 */
	public void setStringIn(StringReader stringIn) {
		this.stringIn = stringIn;
		this.in = stringIn;
	}

	/**
	 * Asks for the password once, with no confirmation prompt.
	 */
	protected String enterMaskedPasswordInteractive(String enterPwdId)
										throws DSIOException {
		return enterMaskedPasswordInteractive(enterPwdId, null, null);
	}

	/**
	 * Prompts are read with ConsoleReader from System.in, not from this object's in reader. When
	 * enterPwdTwiceId is non-null, the prompt repeats until both entries match. errorPwdId is then
	 * printed to out after each mismatch, so it must name a valid message.
	 */
	protected String enterMaskedPasswordInteractive(String enterPwdId, 
																									String enterPwdTwiceId,
																									String errorPwdId)
										throws DSIOException {
		String password = null;
		try {
			while (true) // this will be interrupted w\ break 
				// (enter password, enter password twice, compare, break)
			{
				password =  ConsoleReader.getPassword(DSMessages.getString(enterPwdId, false), CURRENT_CONSOLE_COLUMNS);
				if (enterPwdTwiceId != null) {
					String checkPassword =  ConsoleReader.getPassword(DSMessages.getString(enterPwdTwiceId, false), CURRENT_CONSOLE_COLUMNS);
					// Two empty entries are accepted and return an empty string.
					if (password.length() == 0 && checkPassword.length() == 0) {
						password = "";
						break;
					}
					if (password.compareTo(checkPassword) == 0) {
						break;
					}
					out.println(DSMessages.getString(errorPwdId, false));
					out.flush();
				}
				else break;
			}
		}
		catch (IOException e) {
			throw new DSIOException(e, -534183936, 1680);
		}
		return password;
	}

	protected void printout()
	{
		printout("");
	}

	protected void printout(String str) 
	{
		out.println(str);
		out.flush();
	}

}
