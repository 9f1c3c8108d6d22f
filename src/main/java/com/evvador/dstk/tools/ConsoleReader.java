package com.evvador.dstk.tools;

import com.evvador.dstk.log.DSMessages;

import java.io.EOFException;
import java.io.IOException;

public class ConsoleReader {
	
	public static String getPassword(String prompt, int maxColumns) 
														throws IOException {
		// The masking thread keeps redrawing the prompt and blanks while the main thread blocks on
		// the first byte. Anything already typed on the line is overwritten on each redraw.
		PasswordMaskingThread maskingthread = new PasswordMaskingThread(prompt, maxColumns);
		maskingthread.start();
		
		char c;
		int b;
		String pwd = "";
		while(true) {
			// Reads one byte at a time from System.in and casts it to char, so each byte becomes
			// its own char.
			b = System.in.read();   // This waits

			// Stop the masking thread
			maskingthread.quit();

			// End of input ends the line; with nothing read there is no line left to return.
			if (b == -1) {
				endOfInput(pwd);
				break;
			}
			c = (char)b;

			// If the user presses return, stop reading
			if (c=='\r') {
			  // This was CR, so either return or CRLF.
			  // Eat the LF.
			  b = System.in.read(); 
			  // CRLF, a lone LF and CR at end of input end the input. The terminator is never part
			  // of the result.
			  if (b=='\n' || b == -1) {	
				  break;
			  }
			  pwd += (char)b;
			} else if (c=='\n') {
			break;
			} else {
			// Append the password character we just read
			pwd += c;
			}
		}
		
		return pwd;
	}

	public static String getString() throws IOException {
		char c;
		int b;
		String strInput = "";

		while(true) {
			b = System.in.read();   // This waits
			if (b == -1) {
				endOfInput(strInput);
				break;
			}
			c = (char)b;
			if (c=='\r') {
			  // This was CR, so either return or CRLF.
			  // Eat the LF.
			  b = System.in.read(); 
			  if (b=='\n' || b == -1) {	
				  break;
			  }
			  strInput += (char)b;
			} else if (c=='\n') {
			break;
			} else {
				strInput += c;
			}
		}
		
		return strInput;
	}

	 /**
	  * Redraws the prompt in a loop until quit() is called. The caller must call quit() once input
	  * starts.
	  */
	 private static class PasswordMaskingThread extends Thread {
		    private volatile boolean stop = false;

		    private String message = "Password: ";
		    
		    private int blankSize = 0;
		    
		    private String blankMessage = "";

		    /**
		     * Begins masking...repeatedly blanks out the input line after the prompt.
		     *
		     * @param prompt The prompt to display to the user.
		     */
		    public PasswordMaskingThread(String prompt, int blankSize) {
		    	this.message = prompt;
		    	setBlankSize(blankSize);
		    }

		    /**
		     * Keeps rewriting the prompt followed by blanks until stopped.
		     */
		    @Override
		    public void run() {
		    	while (stop == false) {
		    		try {
		    			Thread.sleep(1);
		    		} catch (InterruptedException ie) {
		    		}

		    		if (stop == false)
		    		System.out.print("\r" + message + blankMessage + "\r" + message);

		    			System.out.flush();
		    	}
		    }

		    /**
		     * Instruct the thread to stop masking.
		     */
		    public void quit() {
		    	stop = true;
		    }
		    
		    private void setBlankSize(int blankSize) {
		    	// blankSize must be at least prompt.length(), or the array size is negative. With
		    	// 79 columns and "Password: " (10 chars), this gives 69 blanks.
		    	char[] blankArr = new char[blankSize-message.length()];
		    	for (int i = 0; i < blankArr.length; i++) {
		    		blankArr[i] = ' ';
		    	}
		    	
		    	blankMessage = new String(blankArr);
		    }
		}

	public static String getSingleCharacter() throws IOException {
		  char c = (char)System.in.read(); 
		  return "" + c;
	}

	/**
	 * At end of input a partly read line is returned as it is; when nothing was read, the prompt
	 * cannot be answered any more, so callers that ask again stop instead of looping.
	 */
	private static void endOfInput(String read) throws EOFException {
		if (read.length() == 0) {
			throw new EOFException(DSMessages.getString("DSTK0003"));
		}
	}

}
