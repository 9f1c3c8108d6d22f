package com.evvador.dstk.http.client.mime;

import com.evvador.dstk.datamanager.DSCMSFactory;
import com.evvador.dstk.datamanager.DSCMSStream;
import com.evvador.dstk.datamanager.DSCMSStreamFactory;
import com.evvador.dstk.datamanager.DSSigner;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

/**
 * Create a signed multipart buffer using a DSSigner
 * The class sign all parts and appends two part at the end of the standard multipart parts:
 *  1. P7Signature: is the detached PEM encoded signature computed over the concatenated
 *     parts content
 *  2. P7FieldsOrder: is the comma separated list of the signed field names, in signing order
 *  
 */
public class DSSignedMultipartRequestEntity extends MultipartRequestEntity
  {
    /**
     * Partial P7Signature  field name  
     */
    private static final String FIELD_P7SIGNATURE = "P7Signature";
    /**
     * Fields order field name  
     */
    private static final String FIELD_P7FILEDS_ORDER = "P7FieldsOrder";
    private static final String FIELD_NAME_SEPARATOR = ",";

    /**
     * Multipart constructor
     * 
     * @param signer
     * @param parts
     * @param params
     * @throws Exception
     */
    public DSSignedMultipartRequestEntity(DSSigner signer, DSIPart parts[], HttpMethodParams params)
      throws Exception
    {
      super( signParts( signer, parts ), params );
    }

    protected static Part[] signParts(DSSigner signer, DSIPart parts[])
      throws Exception
    {
      Part signedParts[] = null;
      String fieldsOrder = "";
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DSIPart part;
      for (int i = 0; i < parts.length; i++)
        {
          part = parts[i];
          part.getContent( buffer );
          fieldsOrder += part.getName();
          if (i < parts.length - 1)// not the last one
            fieldsOrder += FIELD_NAME_SEPARATOR;
        }
      Properties properties = new Properties();
      properties.put( "dstkOutputEncoding", "PEM");
      properties.put( "dstkSignAttached", Boolean.FALSE.toString());
      DSCMSFactory mdFactory = new DSCMSStreamFactory(properties); 
      DSCMSStream mediation = (DSCMSStream) mdFactory.getInstance();
      mediation.setSignerKeyStore(signer);
      mediation.setActionId(1);
      ByteArrayInputStream postFieldsStream = new ByteArrayInputStream(buffer.toByteArray());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      mediation.exec(postFieldsStream, out);
      signedParts = new Part[parts.length + 2]; 
      System.arraycopy( parts, 0, signedParts, 0, parts.length );
      signedParts[parts.length] = new DSStringPart( FIELD_P7SIGNATURE, out.toString());
      signedParts[parts.length + 1] = new DSStringPart( FIELD_P7FILEDS_ORDER, fieldsOrder);
      return signedParts;
    }
  }
