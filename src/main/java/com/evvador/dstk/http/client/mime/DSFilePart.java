/*
 * Adapts the HttpClient FilePart so it can join the signed multipart entity through DSIPart. Each
 * constructor passes its arguments unchanged to the matching FilePart constructor. getContent
 * exposes the part's body bytes to the signer.
 */
package com.evvador.dstk.http.client.mime;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.PartSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Same functionalities as FilePart, but with the addition of a getContent method
 *  
 */
public class DSFilePart extends FilePart implements DSIPart
  {

    /**
     * Constructors taking a File propagate the FileNotFoundException that FilePart raises when it
     * cannot use the file as a source.
     */
    public DSFilePart(String name, File file, String contentType, String charset)
      throws FileNotFoundException
    {
      super( name, file, contentType, charset);
    }

    public DSFilePart(String name, File file)
      throws FileNotFoundException
    {
      super( name, file );
    }

    public DSFilePart(String name, PartSource partSource, String contentType, String charset)
    {
      super( name, partSource, contentType, charset);
    }

    public DSFilePart(String name, PartSource partSource)
    {
      super( name, partSource );
    }

    public DSFilePart(String name, String fileName, File file, String contentType, String charset)
      throws FileNotFoundException
    {
      super( name, fileName, file, contentType, charset);
    }

    public DSFilePart(String name, String fileName, File file)
      throws FileNotFoundException
    {
      super( name, fileName, file );
    }

    public void getContent(OutputStream out)
      throws IOException
    {
      // sendData writes only the file body, not the boundary or part headers, so the signature
      // covers the raw content alone.
      sendData( out );
    }
  }
