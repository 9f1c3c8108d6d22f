package com.evvador.dstk.tools;

import java.io.IOException;

public class ConsoleReader {
	
	public static String getPassword(String prompt, int maxColumns) 
														throws IOException {
		// The masking thread keeps redrawing the prompt and blanks while the main thread blocks on
		// the first byte. Anything already typed on the line is overwritten on each redraw.
		PasswordMaskingThread maskingthread = new PasswordMaskingThread(prompt, maxColumns);
		maskingthread.start();
		
		char c;
		String pwd = "";
		while(true) {
			// Reads one byte at a time from System.in and casts it to char, so each byte becomes
			// its own char.
			c = (char)System.in.read();   // This waits

			// Stop the masking thread
			maskingthread.quit();

			// If the user presses return, stop reading
			if (c=='\r') {
			  // This was CR, so either return or CRLF.
			  // Eat the LF.
			  c = (char)System.in.read(); 
			  // Both CRLF and a lone LF end the input. The terminator is never part of the result.
			  if (c=='\n') {	
				  break;
			  }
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
		String strInput = "";

		while(true) {
			c = (char)System.in.read();   // This waits
			if (c=='\r') {
			  // This was CR, so either return or CRLF.
			  // Eat the LF.
			  c = (char)System.in.read(); 
			  if (c=='\n') {	
				  break;
			  }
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
		    private boolean stop = false;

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

}
