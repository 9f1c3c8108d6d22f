/*
 * Signals that an HTML error page could not be parsed; it carries the underlying cause and, when
 * one was read, the raw page text.
 */
package com.evvador.dstk.http.client;

public class DSInvalidErrorPageException extends Exception {

	private static final long serialVersionUID = -2729044159638141308L;

	static final String _RCSID = "$Id: DSInvalidErrorPageException.java,v 1.1 2007-05-18 16:12:27 devuser Exp $";

	private String invalidHtmlPage;
	
	public DSInvalidErrorPageException(String page, Exception ex) {
		super("HTML Error Page is not valid", ex);
		this.invalidHtmlPage = page;
	}

	
	/**
	 * Null when the failure came from the parser or from the page encoding.
	 */
	public String getHtmlPage() {
		return invalidHtmlPage;
	}
}
