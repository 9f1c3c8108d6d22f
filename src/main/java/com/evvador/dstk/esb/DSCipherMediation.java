package com.evvador.dstk.esb;

/**
 * The DSCipherMediation public interface.
 * Cipher/decipher mediation
 */
public interface DSCipherMediation extends DSMediation {

	/** Action modes/IDs. Action ID=7. Encipher data. */
	public static final int		ACTION_ENCIPHER = 0x07;
	/** Action modes/IDs. Action ID=8. Decipher data. */
	public static final int		ACTION_DECIPHER = 0x08;
	
	/** Encipher data.
	 */
	void encipher();
	
	/** Decipher data.
	 */
	void decipher();
}
