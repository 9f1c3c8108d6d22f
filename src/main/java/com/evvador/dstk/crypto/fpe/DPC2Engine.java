package com.evvador.dstk.crypto.fpe;

import java.util.Arrays;
import java.util.Comparator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DPC2 alphabet-agnostic block engine, the block cipher under CBCfpe.
 *
 * A block is a sequence of alphabet indices (each byte 0..n-1, n being the alphabet size) of
 * length 1, 2, 4, 6 or 8, and its ciphertext is a sequence of the same length over the same
 * indices. Blocks of even length go through a balanced Feistel network on their two halves:
 * each round adds, digit by digit modulo n, a round function of the right half to the left half
 * and swaps the halves. The round function encrypts (round, length, right half) with the key's
 * own algorithm in ECB mode. A single index is mapped through a keyed permutation of the
 * alphabet, made like the DPC1 tables by sorting the indices by their encryption.
 */
public class DPC2Engine {

	// block size and IV length in bytes
	private static final int BLOCK_SIZE = 8;
	// smallest block of more than one index
	private static final int MIN_BLOCK_SIZE = 2;

	private Alphabet alphabet;
	private int rounds;
	// the block cipher of the round function (the key's algorithm, ECB, no padding)
	private Cipher prf;
	// the keyed permutation of the alphabet for single indices, and its inverse
	private byte[] encTable1;
	private byte[] decTable1;

	/**
	 * init - initializes the engine. The engine keeps no chaining state, so encryption and
	 * decryption are both available whatever opmode is given.
	 *
	 * @param opmode
	 *            the operation mode (encrypt or decrypt)
	 * @param rounds
	 *            the number of Feistel rounds
	 * @param ranges
	 *            the ranges defining the alphabet
	 * @param key
	 *            the key, whose algorithm (e.g. DES or AES) also drives the round function
	 * @throws Exception
	 */
	public void init(
			int opmode,
			int rounds,
			char[] ranges,
			SecretKeySpec key) throws Exception {
		this.alphabet = new Alphabet(ranges);
		this.rounds = rounds;
		prf = Cipher.getInstance(key.getAlgorithm() + "/ECB/NoPadding");
		prf.init(
				Cipher.ENCRYPT_MODE,
				key);

		// keyed permutation: the indices sorted by the encryption of (0, 1, index)
		int n = alphabet.getSize();
		final long[] sortKey = new long[n];
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) {
			byte[] f = roundFunction(
					0,
					1,
					new byte[] { (byte) i });
			for (int j = 0; j < 8; j++) {
				sortKey[i] = (sortKey[i] << 8) | (f[j] & 0xff);
			}
			order[i] = i;
		}
		Arrays.sort(
				order,
				new Comparator<Integer>() {
					public int compare(
							Integer a,
							Integer b) {
						return Long.compare(
								sortKey[a],
								sortKey[b]);
					}
				});
		encTable1 = new byte[n];
		decTable1 = new byte[n];
		for (int i = 0; i < n; i++) {
			encTable1[i] = (byte) (int) order[i];
			decTable1[order[i]] = (byte) i;
		}
	}

	/**
	 * @return the algorithm name
	 */
	public String getAlgorithmName() {
		return "DPC2";
	}

	/**
	 * @return the block size (and IV length) in bytes
	 */
	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * @return the largest block the engine processes
	 */
	public int getMaxBlockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * @return the smallest block of more than one index the engine processes
	 */
	public int getMinBlockSize() {
		return MIN_BLOCK_SIZE;
	}

	/**
	 * @return the alphabet given to init
	 */
	public Alphabet getAlphabet() {
		return alphabet;
	}

	/**
	 * Encrypts len alphabet indices (1, 2, 4, 6 or 8) from in at off.
	 *
	 * @return the len enciphered indices
	 * @throws Exception
	 */
	public byte[] encrypt(
			byte[] in,
			int off,
			int len) throws Exception {
		if (len == 1) {
			return new byte[] { encTable1[in[off] & 0xff] };
		}
		int n = alphabet.getSize();
		int half = len / 2;
		byte[] left = Arrays.copyOfRange(in, off, off + half);
		byte[] right = Arrays.copyOfRange(in, off + half, off + len);
		for (int r = 0; r < rounds; r++) {
			byte[] f = roundFunction(r, len, right);
			for (int i = 0; i < half; i++) {
				left[i] = (byte) (((left[i] & 0xff) + (f[i] & 0xff) % n) % n);
			}
			byte[] tmp = left;
			left = right;
			right = tmp;
		}
		return concat(left, right);
	}

	/**
	 * Decrypts len alphabet indices (1, 2, 4, 6 or 8) from in at off.
	 *
	 * @return the len deciphered indices
	 * @throws Exception
	 */
	public byte[] decrypt(
			byte[] in,
			int off,
			int len) throws Exception {
		if (len == 1) {
			return new byte[] { decTable1[in[off] & 0xff] };
		}
		int n = alphabet.getSize();
		int half = len / 2;
		byte[] left = Arrays.copyOfRange(in, off, off + half);
		byte[] right = Arrays.copyOfRange(in, off + half, off + len);
		// the rounds in reverse order: undo the swap, then subtract the round function
		for (int r = rounds - 1; r >= 0; r--) {
			byte[] tmp = right;
			right = left;
			left = tmp;
			byte[] f = roundFunction(r, len, right);
			for (int i = 0; i < half; i++) {
				left[i] = (byte) (((left[i] & 0xff) - (f[i] & 0xff) % n + n) % n);
			}
		}
		return concat(left, right);
	}

	/**
	 * reset - the engine holds no state between blocks; the chaining lives in CBCfpe.
	 */
	public void reset() {
	}

	// - implementation -----------------------------------------

	private byte[] roundFunction(
			int round,
			int len,
			byte[] half) throws Exception {
		byte[] block = new byte[prf.getBlockSize()];
		block[0] = (byte) round;
		block[1] = (byte) len;
		System.arraycopy(half, 0, block, 2, half.length);
		return prf.doFinal(block);
	}

	private static byte[] concat(
			byte[] a,
			byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
