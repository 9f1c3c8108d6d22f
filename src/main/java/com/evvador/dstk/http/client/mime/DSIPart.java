package com.evvador.dstk.http.client.mime;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Classes that wants to participate to a DSSignedMultipartRequestEntity
 * must implement this interface
 *  
 */
public interface DSIPart
{
  /**
   * Returns the name of this entity part
   *  
   */
  public String getName();

  /**
   * Returns an entity content in <code>partContent</code>
   * 
   * @param partContent
   * @throws IOException
   */
  public void getContent(OutputStream partContent)
    throws IOException;
}
