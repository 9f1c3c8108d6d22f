/*
 * Reads the six-byte header of the next block from the token accessor and returns the matching
 * block from the caller's entries list, creating and appending one when none matches. The header
 * is two big-endian bytes of block type, one object code byte, one handle byte and two big-endian
 * bytes of length; only those six bytes are consumed here. The entries list is shared state:
 * existing blocks get their type and length refreshed, new ones get their list index.
 */
package com.evvador.dstk.ids.cryptoki;

import java.io.IOException;
import java.util.List;

class IDSBlockFactory {

	public static IDSBlock getNextSDBBlockInstance(IDSTokenIO sdbFileIo, List entries)throws IOException{

		IDSBlock result = null;

		//block start
		byte[] buffer =
			sdbFileIo.read(6);//type/object/handle/length
		int currentBufferPosition = 0;

		// Big-endian: header bytes 0x01 0x02 give 0x0102, which is 258; the block length below is
		// built the same way.
		long blockType = (long) (CryptoEngine.unsignedByteToInt (buffer[currentBufferPosition]) << 8)|
				(CryptoEngine.unsignedByteToInt (buffer[currentBufferPosition+1]));
		currentBufferPosition+=2;

		byte blockObj = buffer[currentBufferPosition];
		currentBufferPosition++;

		byte blockHandle = buffer[currentBufferPosition];
		currentBufferPosition++;

		long blockLen = (long) (CryptoEngine.unsignedByteToInt (buffer[currentBufferPosition]) << 8)|
				(CryptoEngine.unsignedByteToInt (buffer[currentBufferPosition+1]));

		// A block with the same handle and object code is reused, keeping its index and only
		// taking the new type and length.
		for(int i = 0; i<entries.size(); i++){
			IDSBlock block = (IDSBlock)entries.get(i);
			if(block.blockHandle == blockHandle && block.blockObj == blockObj){
				block.blockType = blockType;
				block.blockLen = blockLen;
				result = block;
				break;
			}
		}

		if (result == null) {
			// Picks the block class from the object code; a code that matches no case leaves
			// result null, and the next line then throws NullPointerException.
			switch (blockObj) {
			case IDSConstants.O_DATA:
				result = new IDSDataBlock (sdbFileIo);
				break;
			case IDSConstants.O_X509_CERT:
				result = new IDSX509CertBlock (sdbFileIo);
				break;
			case IDSConstants.O_RSA_PK:
				result = new IDSRSAPKBlock (sdbFileIo);
				break;
			case IDSConstants.O_RSA_SK:
				result = new IDSRSASKBlock (sdbFileIo);
				break;
			case IDSConstants.O_DES_KEY:
				result = new IDSDESKEYBlock (sdbFileIo);
				break;
			case IDSConstants.O_DES3_KEY:
				result = new IDSDES3KEYBlock (sdbFileIo);
				break;
			case IDSConstants.O_RC2_KEY:
				result = new IDSRC2KEYBlock (sdbFileIo);
				break;
			case IDSConstants.O_AES_KEY:
				result = new IDSAESKEYBlock (sdbFileIo);
				break;
			}
			result.blockType = blockType;
			result.blockObj = blockObj;
			result.blockHandle = blockHandle;
			result.blockLen = blockLen;
			result.blockIndex = entries.size();
			entries.add (result);
		}
		return result;
	}

}
