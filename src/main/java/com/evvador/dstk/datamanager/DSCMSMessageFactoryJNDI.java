package com.evvador.dstk.datamanager;

import java.net.URI;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.directory.Attributes;
import javax.naming.spi.DirObjectFactory;

/**
 * DSCMSMessageFactoryJNDI is used in LDAP to store and instantiate {@link DSCMSMessageFactory} objects  
 *
 * ex:
 * {
 * 		dn: dstkCMSMsgFactory=abc,o=dst,ou=dstk
 * 		objectClass : top
 * 		objectClass : dstkFactory
 * 		objectClass : dstkJavaContainer
 * 		objectClass : dstkJavaObject
 * 		dstkFactoryClass : com.evvador.dstk.datamanager.DSCMSMessageFactory
 * 		javaClassName : com.evvador.dstk.datamanager.DSCMSMessageFactoryJNDI
 * 		javaFactory : com.evvador.dstk.datamanager.DSCMSMessageFactoryJNDI
 *		javaClassNames : com.evvador.dstk.datamanager.DSCMSFactory
 *		javaClassNames : com.evvador.dstk.datamanager.DSCMSMessageFactory
 * 		dstkCMSMsgFactory : abc
 * }
 * 
 */
public class DSCMSMessageFactoryJNDI  implements DirObjectFactory {

  final static String        _RCSID = "$Id$";
  
  public DSCMSMessageFactoryJNDI() {
  }

  /* (non-Javadoc)
   * @see javax.naming.spi.DirObjectFactory#getObjectInstance(java.lang.Object, javax.naming.Name, javax.naming.Context, java.util.Hashtable, javax.naming.directory.Attributes)
   */
  public Object getObjectInstance(Object obj,
                                  Name name,
                                  Context ctx,
                                  Hashtable env,
                                  Attributes inAttrs)
                           throws Exception {
    // Builds the factory from the directory entry's attributes alone; obj, name, ctx and env are
    // ignored.
    return new DSCMSMessageFactory(inAttrs);
  }

  /* (non-Javadoc)
   * @see javax.naming.spi.ObjectFactory#getObjectInstance(java.lang.Object, javax.naming.Name, javax.naming.Context, java.util.Hashtable)
   */
  public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) throws Exception {
    if (obj instanceof Reference) {
      // Only a Reference with a "URI" address is handled. Its content is expected to be a URI
      // string that configures the factory.
      RefAddr refAddr = ((Reference)obj).get("URI");
      return new DSCMSMessageFactory(new URI((String)refAddr.getContent()));
    }
      // Not a reference: this factory cannot create the object
      return null;
    }
}
