/*
 * Symmetric key block whose keyClass is 6, the O_DES3_KEY code.
 */
package com.evvador.dstk.ids.cryptoki;

class IDSDES3KEYBlock extends IDSSimmetricKeyBlock {
	
	public IDSDES3KEYBlock(IDSTokenIO sdbFileIo) {
		super (sdbFileIo);
		keyClass = 6;//see O_DES3_KEY
		}

}
