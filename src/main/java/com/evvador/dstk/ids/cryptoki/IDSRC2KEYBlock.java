/*
 * A symmetric key block that differs from its parent only by setting key class 7.
 */
package com.evvador.dstk.ids.cryptoki;

class IDSRC2KEYBlock extends IDSSimmetricKeyBlock{
	public IDSRC2KEYBlock(IDSTokenIO sdbFileIo) {
		super(sdbFileIo);
		keyClass=7;
	}
}
