/*
 * Adapts the HttpClient StringPart to DSIPart, so text fields can be signed and sent in a signed
 * multipart entity.
 */
package com.evvador.dstk.http.client.mime;

import org.apache.commons.httpclient.methods.multipart.StringPart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Same functionalities as StringPart, but with the addition of a getContent method
 *  
 */
public class DSStringPart extends StringPart implements DSIPart
  {
    public DSStringPart(String name, String value)
    {
      // A null value is replaced by the empty string, so the part always has a value and
      // getContent writes zero bytes.
      super( name, (value == null) ? "" : value);
    }
    public DSStringPart(String name, String value, String charset)
    {
      super(name, (value == null) ? "" : value, charset);
    }

    public void getContent(OutputStream out)
      throws IOException
    {
      sendData( out );
    }
  }
