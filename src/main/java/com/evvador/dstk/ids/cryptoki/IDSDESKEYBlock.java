/*
 * Symmetric key block whose keyClass is 5, the O_DES_KEY code.
 */
package com.evvador.dstk.ids.cryptoki;

class IDSDESKEYBlock extends IDSSimmetricKeyBlock {

	public IDSDESKEYBlock(IDSTokenIO sdbFileIo) {
		super (sdbFileIo);
		keyClass = 5;//see O_DES_KEY
		}

}
