package com.evvador.dstk.http.client.mime;

import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements a {@link PartSource} wrapper for an InputStream
 *  
 */
public class DSStreamPartSource
  implements PartSource
  {
    static final String _RCSID = "$Id: DSStreamPartSource.java,v 1.3 2007-12-13 15:35:24 dev Exp $";

    /** Our stream */
    protected InputStream iStream;

    /** The name our data will be reported to have */
    protected String name;

    /** The number of bytes from the stream we'll return, -1 when unknown (the part goes chunked). */
    protected long length = 0;

    /**
     * Create a new {@link DSStreamPartSource}, with name optional.
     * 
     * @param name the name of the data we point to.
     * @param iStream the InputStream from which we read data.
     */
    public DSStreamPartSource(String name, InputStream iStream)
    {
      this.name = name;
      this.iStream = iStream;

      assert (iStream != null);
      try
        {
          // available() is only what can be read now: a stream that can be reset is read through
          // and counted; any other has no known length.
          length = -1;
          if( iStream.markSupported())
            {
              iStream.mark(Integer.MAX_VALUE);
              length = IOUtils.skip(iStream, Long.MAX_VALUE);
              iStream.reset();
            }
        }
      catch (IOException e)
        {
          e.printStackTrace();
          throw new RuntimeException(e);
        }
    }

    /**
     * Constructor for a DSStreamPartSource with no name
     * 
     * @param iStream
     */
    public DSStreamPartSource(InputStream iStream)
    {
      this( null, iStream);
    }

    /**
     * Returns the contained stream&mdash;if it supports 'mark'ing,
     * it is reset first, otherwise it is returned as it is.
     * 
     * @throws IOException if the stream fails to be reset.
     * @see org.apache.commons.httpclient.methods.multipart.PartSource#createInputStream()
     */
    public InputStream createInputStream()
      throws IOException
    {
      if( iStream.markSupported())
        iStream.reset();

      return iStream;
    }

    /**
     * @see org.apache.commons.httpclient.methods.multipart.PartSource#getFileName()
     */
    public String getFileName()
    {

      return name == null ? "no-name" : name;
    }

    /**
     * @see org.apache.commons.httpclient.methods.multipart.PartSource#getLength()
     */
    public long getLength()
    {
      return length;
    }

  }
