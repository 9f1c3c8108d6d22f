/*
 * Static helpers for bit counting and random test data; hammingDistance sums countSetBits over the
 * XOR of each byte pair, and all four generators build a new SHA1PRNG SecureRandom on every call,
 * so no state is shared between calls.
 */
package com.evvador.dstk.crypto.fpe;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CryptoUtils {

	public static int countSetBits(
			int i) {
		// Counts bits in parallel, first per pair, then per nibble, then the multiply adds all
		// byte counts into the top byte; 0xFF gives 0xAA, 0x44, 0x08, then 8.
		i = i - ((i >> 1) & 0x55555555);
		i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
		return (((i + (i >> 4)) & 0x0F0F0F0F) * 0x01010101) >> 24;
	}

	public static int hammingDistance(
			byte[] block1,
			byte[] block2) throws Exception {
		int bsize = block2.length;
		int prevbsize = block1.length;
		if (bsize != prevbsize) {
			throw new Exception(
					"Different block length.");
		}
		int counter = 0;
		for (int i = 0; i < block2.length; i++) {
			// The 0xff mask drops the sign extension, so only the eight XOR bits are counted.
			int h = ((int) ((block1[i] ^ block2[i])) & 0xff);
			counter += countSetBits(h);
		}
		return counter;
	}

	public static byte[] generateTestIV() {
		byte[] iv = new byte[8];
		SecureRandom prng = null;
		try {
			if (prng == null) {
				prng = SecureRandom.getInstance("SHA1PRNG");
			}
			prng.nextBytes(iv);

		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return iv;
	}

	public static byte[] generateRandomBytes(
			int howmany) throws NoSuchAlgorithmException {

		byte[] result = new byte[howmany];
		SecureRandom prng = null;

		if (prng == null) {
			prng = SecureRandom.getInstance("SHA1PRNG");
		}
		prng.nextBytes(result);
		return result;

	}

	public static String generateRandomText(
			int howmany,
			Alphabet alpha) throws NoSuchAlgorithmException {
		byte[] rand = new byte[2];
		StringBuffer strBuf = new StringBuffer();
		SecureRandom prng = null;

		if (prng == null) {
			prng = SecureRandom.getInstance("SHA1PRNG");
		}
		for (int i = 0; i < howmany; i++) {
			prng.nextBytes(rand);
			// intToChar walks the ranges; with ranges {'a','c','x','z'}, 3 maps to 'x'.
			int a = prng.nextInt(alpha.getSize());
			strBuf.append(alpha.intToChar(a));
		}
		return strBuf.toString();
	}

	public static int generateRandomInt(
			int max) throws NoSuchAlgorithmException {

		SecureRandom prng = null;

		if (prng == null) {
			prng = SecureRandom.getInstance("SHA1PRNG");
		}

		// nextInt throws IllegalArgumentException unless max is positive.
		return prng.nextInt(max);
	}

}
