/*
 * IDSSimmetricKeyBlock subclass whose constructor sets keyClass to 8.
 */
package com.evvador.dstk.ids.cryptoki;

class IDSAESKEYBlock extends IDSSimmetricKeyBlock
  {
    public IDSAESKEYBlock(IDSTokenIO sdbFileIo)
    {
      super( sdbFileIo);
      keyClass = 8;
    } 
  }
