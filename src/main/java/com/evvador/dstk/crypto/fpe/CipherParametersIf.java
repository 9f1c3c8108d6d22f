package com.evvador.dstk.crypto.fpe;

/**
 * Supplies the round count, IV bytes and alphabet ranges used when initialising a cipher.
 */
public interface CipherParametersIf {

	/**
	 * Gets the rounds of the cipher
	 *
	 * @return the rounds
	 */
	int getRounds();

	/**
	 * Gets the byte vector IV.
	 *
	 * @return the IV as a byte vector
	 */
	byte[] getByteIv();

	/**
	 * Gets the ranges of the alphabet.
	 *
	 * @return the ranges
	 */
	char[] getRanges();

}
