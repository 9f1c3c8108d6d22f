package com.evvador.dstk.datamanager;

import javax.crypto.SecretKey;

import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * Questa classe modella l'interfaccia della chiave segreta con i metodi di
 * lettura, in funzione del tipo di certificato:
 * 
 * <ul>
 * <li>PGP</li>
 * <li>PKI</li>
 * </ul>
 */
class DSSecretKey
{

   String storeType; // Tipo di KeyStore
   Object key; // Chiave segreta

   /**
    * Restituisce un'istanza DSSecretKey che modella una chiave segreta.
    * 
    * @param storeType tipo di KeyStore
    * @param key chiave segreta
    */
   public DSSecretKey(String storeType, Object key)
   {
      this.storeType = storeType;
      this.key = key;
   }

   /**
    * Legge il tipo di keystore.
    * 
    * @return String() tipo di certificato
    */
   public String getStoreType()
   {
      return storeType;
   }

   /**
    * Legge la chiave PKI.
    * 
    * @return SecretKey() chiave PKI
    */
   public SecretKey getPKI()
   {
      if (storeType.equalsIgnoreCase("JKS")
         || storeType.equalsIgnoreCase("I.D.S") || storeType.equalsIgnoreCase("TOKSOFT")
         || storeType.equalsIgnoreCase("PKCS12") || storeType.equalsIgnoreCase("JCEKS"))
      {
         return (SecretKey)key;
      }
      else
      {
         return null;
      }
   }

   /**
    * Legge la chiave PGP.
    * 
    * @return PGPSecretKey() chiave PGP
    */
   public PGPSecretKey getPGP()
   {
      if (storeType.equalsIgnoreCase("PGP"))
      {
         return (PGPSecretKey)key;
      }
      else
      {
         return null;
      }
   }
}
