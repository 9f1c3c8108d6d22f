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
 * <P>
 * 		JNDI ObjectFactory for automatic creation of DSCipherMessageFactory instances.
 * </P>
 */
public class DSCipherMessageFactoryJNDI implements DirObjectFactory {

  static final String _RCSID = "$Id$";

  /**
   * <P>
   * 		Get an ObjectFactory instance.
   * <P>
   * @param 	java.lang.Object        obj
   * @param 	javax.naming.Name       name
   * @param 	javax.naming.Context    nameCtx
   * @param 	java.util.Hashtable     environment
   * @param 	javax.naming.directory.Attributes inAttrs
   * @return	java.lang.Object
   * @exception 	java.lang.Exception
   */
  public Object getObjectInstance(Object obj, Name name, Context nameCtx,
      Hashtable environment, Attributes inAttrs)  throws Exception {
    return new DSCipherMessageFactory(inAttrs);
  }

  /**
   * <P>
   *		Get an ObjectFactory instance (parameters from an URI resource).
   * <P>
   * @param 	java.lang.Object    obj
   * @param 	javax.naming.Name   name
   * @param 	javax.naming.Context    ctx
   * @param 	java.util.Hashtable     env
   * @return	java.lang.Object
   * @exception 	java.lang.Exception
   */
  public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
    throws Exception {
      if(obj instanceof Reference) {
         Reference ref = (Reference) obj;
         RefAddr uriAddr = ref.get("URI");
         URI uri = new URI((String)uriAddr.getContent());
         return new DSCipherMessageFactory(uri);
      } else {
         // Not a reference: this factory cannot create the object
         return null;
      }
   }

}
