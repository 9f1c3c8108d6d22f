package com.evvador.dstk.crypto.fpe;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CBCfpe is a Cipher Wrapper. It implements the CBC mode for the underlying Cipher.
 *
 * preconditions: The cipher has been previously init properly in the corresponding opmode.
 *
 */
public class CBCfpe implements CipherIf {

	// Stuff for CBC mode
	// the current iv
	private int ivLength;
	/**
	 * Both arrays are replaced in the constructor. IV keeps the value reset() restores, and cbcV
	 * carries the running chain value.
	 */
	private byte[] IV = new byte[8];
	// the current cbc vector
	private byte[] cbcV = new byte[8];
	// the length of the byte array to be encrypted
	private final int blockSize = 8;
	// the underlying cipher
	private DPC2Engine cipher = null;
	// opmode
	private int opmode;

	/**
	 * Instantiates a new CBCfpe.
	 *
	 * @param cipher
	 *            the underlying cipher to be wrapped
	 */
	public CBCfpe(
			DPC2Engine cipher) {
		this.cipher = cipher;
		IV = new byte[blockSize];
		cbcV = new byte[blockSize];
	}

	/**
	 * @return the underlying cipher
	 */
	public DPC2Engine getUnderlyingCipher() {
		return cipher;
	}

	/**
	 * init - initializes the cipher / data.
	 *
	 * @param opmode
	 *            the operation mode (encrypt or decrypt)
	 * @param iv
	 *            initialization vector. Must be of same size as cipher (64Bits or 8 Bytes).
	 * @throws Exception
	 * @postconditions the cipher has been properly initialized
	 */
	protected final void init(
			int opmode,
			int rounds,
			char[] ranges,
			SecretKeySpec key,
			byte[] iv) throws Exception {
		// The IV must match the 8-byte chain buffers allocated in the constructor.
		if (iv.length != 8) {
			throw new IllegalArgumentException(
					"The length of the initialisation vector must be of 8 bytes when using DPC2.");
		}
		// IV and cbcV both start from the IV, so reset() can later copy IV back into cbcV.
		System.arraycopy(
				iv,
				0,
				IV,
				0,
				iv.length);
		System.arraycopy(
				iv,
				0,
				cbcV,
				0,
				iv.length);
		// processBlock encrypts only for ENCRYPT_MODE; any other value decrypts.
		this.opmode = opmode;

		cipher.init(
				opmode,
				rounds,
				ranges,
				key);
	}

	/**
	 * init - initializes the cipher / data, taking the IV from the parameters.
	 *
	 * @param opmode
	 *            the operation mode (encrypt or decrypt)
	 * @throws Exception
	 * @postconditions the cipher has been properly initialized
	 */
	public void init(
			int opmode,
			SecretKeySpec key,
			AlgorithmParameterSpec params) throws Exception {
		if (!(params instanceof DPC2CBCParameterSpec)) {
			throw new InvalidParameterException(
					"The specified AlgorithmParameters is not an instance of DPC2CBCFPParameterSpec.");
		}
		DPC2CBCParameterSpec paramsSpec = (DPC2CBCParameterSpec) params;
		// ivLength is set only by this overload. The SecureRandom overload leaves it unchanged.
		ivLength = this.getBlockSize();
		IV = paramsSpec.getByteIv();
		init(
				opmode,
				paramsSpec.getRounds(),
				paramsSpec.getRanges(),
				key,
				paramsSpec.getByteIv());
	}

	/**
	 * init - initializes the cipher / data. A random IV drawn from srandom is used for the
	 * session.
	 *
	 * @param opmode
	 *            the operation mode (encrypt or decrypt)
	 * @throws Exception
	 * @postconditions the cipher has been properly initialized
	 */
	public void init(
			int opmode,
			SecretKeySpec key,
			AlgorithmParameterSpec params,
			SecureRandom srandom) throws Exception {
		if (!(params instanceof DPC2CBCParameterSpec)) {
			throw new InvalidParameterException(
					"The specified AlgorithmParameters is not an instance of DPC2CBCFPParameterSpec.");
		}
		DPC2CBCParameterSpec paramsSpec = (DPC2CBCParameterSpec) params;
		// The random IV is sized by the engine's block size, and the five-argument init rejects
		// anything but 8. The caller must read it back with getIV() to decrypt.
		byte[] iv = new byte[this.getBlockSize()];
		srandom.nextBytes(iv);
		init(
				opmode,
				paramsSpec.getRounds(),
				paramsSpec.getRanges(),
				key,
				iv);
	}

	/**
	 * Return the name of the algorithm the cipher implements.
	 *
	 * @return the algorithm name
	 */
	public String getAlgorithmName() {
		return cipher.getAlgorithmName() + "/CBC";
	}

	/**
	 * return the size of the cipher blocks in bytes
	 *
	 * @return blocksize of cipher in bytes.
	 */
	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	/**
	 * processBlock - process some data
	 *
	 * @param in
	 *            data to process
	 * @param inOff
	 *            start index in the data array
	 * @param out
	 *            buffer for processed data
	 * @param outOff
	 *            start index in the output buffer
	 * @return length of processed data
	 * @throws Exception
	 * @preconditions The Cipher must be properly initialized for the processing buffer
	 */
	public int processBlock(
			byte[] in,
			int inOff,
			byte[] out,
			int outOff) throws Exception {
		return opmode == Cipher.ENCRYPT_MODE
				? encBlock(
						in,
						inOff,
						out,
						outOff)
				: decBlock(
						in,
						inOff,
						out,
						outOff);
	}

	/**
	 * reset - resets the cipher to the state after init(...)
	 *
	 * @preconditions The Cipher will only be considered reset if the cipher was instantiated
	 *            properly before reset
	 */
	public void reset() {
		// Restores the chain value, so the next message starts from the IV given to init.
		System.arraycopy(
				IV,
				0,
				cbcV,
				0,
				IV.length);
		cipher.reset();
	}

	// - implementation -----------------------------------------

	private int encBlock(
			byte[] in,
			int inOff,
			byte[] out,
			int outOff) throws Exception {
		byte[] enc = null;

		// Preconditions:
		// 1. minBlockSize must be > 0
		// 2. maxBlockSize must be bigger than minBlockSize

		/*
		 * if len >= maxBlockSize: choose maxBlockSize elseif len >= maxBlockSizePrev1: choose
		 * maxBlockSizePrev1 elseif len >= maxBlockSizePrev2: choose maxBlockSizePrev2 elseif len >=
		 * minBlockSize: choose minBlockSize elseif len == 1: choose 1
		 */
		int maxBlockSize = cipher.getMaxBlockSize();
		int minBlockSize = cipher.getMinBlockSize();
		int maxBlockSizePrev1 = cipher.getMaxBlockSize() - 2;
		int maxBlockSizePrev2 = cipher.getMaxBlockSize() - 4;
		int blockSize = 0;
		// len counts everything from inOff to the end of the array, so the array must end where
		// the data ends.
		int len = in.length - inOff;

		if (len > 0) {

			// determine block size to process
			if (len >= maxBlockSize) {
				blockSize = 8;
				len -= blockSize;
			}
			else if (len >= maxBlockSizePrev1) {
				blockSize = 6;
				len -= blockSize;
			}
			else if (len >= maxBlockSizePrev2) {
				blockSize = 4;
				len -= blockSize;
			}
			else if (len >= minBlockSize) {
				blockSize = 2;
				len -= blockSize;
			}
			else if (len == 1) {
				blockSize = 1;
				len -= blockSize;
			}
			else {
				// Reached when 1 < len < minBlockSize. Nothing is processed and 0 is returned.
				blockSize = 0;
			}

			// chain the input with the cbc vector (addition modulo the alphabet size)
			Alphabet alphabet = cipher.getAlphabet();
			short n = (short) alphabet.getSize();
			for (int i = 0; i < blockSize; i++) {
				// Masking reads both bytes as unsigned 0..255 before adding. With n = 26, a = 20
				// and b = 10, the sum 30 % 26 gives 4.
				short a = (short) (in[i + inOff] & 0xff);
				short b = (short) (cbcV[i] & 0xff);
				byte c = (byte) ((a + b) % n);
				cbcV[i] = (byte) (c & 0xff);
			}

			// Only the first blockSize entries of cbcV are chained and encrypted. A shorter block
			// reuses the leading bytes of the previous ciphertext.
			enc = this.cipher.encrypt(
					cbcV,
					0,
					blockSize);

			// The ciphertext becomes the chain value for the next block.
			System.arraycopy(
					enc,
					0,
					cbcV,
					0,
					blockSize);

			System.arraycopy(
					enc,
					0,
					out,
					outOff,
					blockSize);
		}
		return blockSize;
	}

	private int decBlock(
			byte[] in,
			int inOff,
			byte[] out,
			int outOff) throws Exception, IllegalStateException {
		int maxBlockSize = cipher.getMaxBlockSize();
		int minBlockSize = cipher.getMinBlockSize();
		int maxBlockSizePrev1 = cipher.getMaxBlockSize() - 2;
		int maxBlockSizePrev2 = cipher.getMaxBlockSize() - 4;
		int blockSize = 0;
		int len = in.length - inOff;
		if (len > 0) {
			// determine block size to process
			if (len >= maxBlockSize) {
				blockSize = 8;
				len -= blockSize;
			}
			else if (len >= maxBlockSizePrev1) {
				blockSize = 6;
				len -= blockSize;
			}
			else if (len >= maxBlockSizePrev2) {
				blockSize = 4;
				len -= blockSize;
			}
			else if (len >= minBlockSize) {
				blockSize = 2;
				len -= blockSize;
			}
			else if (len == 1) {
				blockSize = 1;
				len -= blockSize;
			}
			else {
				blockSize = 0;
			}

			byte[] dec = null;

			// The order is the reverse of encBlock: decrypt first, then remove the chaining.
			dec = this.cipher.decrypt(
					in,
					inOff,
					blockSize);

			// undo the chaining (subtraction modulo the alphabet size)
			Alphabet alphabet = this.cipher.getAlphabet();
			int n = alphabet.getSize();
			short a = 0;
			short b = 0;
			byte c = 0;
			for (int i = 0; i < blockSize; i++) {
				a = (short) (dec[i] & 0xff);
				b = (short) (cbcV[i] & 0xff);
				// Reducing b first keeps a - b%n + n non-negative. With n = 26, a = 4 and b = 10,
				// (4 - 10 + 26) % 26 = 20, which inverts the encrypt example.
				c = (byte) ((a - (short) (b % n) + n) % n);
				// The received ciphertext is saved as the chain value before out is written. This
				// keeps decryption correct when in and out are the same array.
				cbcV[i] = in[i + inOff];
				out[i + outOff] = (byte) (c & 0xff);
			}
		}
		return blockSize;
	}

	/**
	 * Gets the ivLength
	 *
	 * @return the ivLength
	 */
	public int getIvLength() {
		return ivLength;
	}

	/***
	 * getIV
	 *
	 * @return initialization vector
	 */
	public byte[] getIV() {
		// A copy is returned, so callers cannot change the value reset() restores.
		return IV.clone();
	}

	/**
	 * Gets the cipher.
	 *
	 * @return the cipher
	 */
	public DPC2Engine getCipher() {
		return cipher;
	}

	/**
	 * Gets the opmode
	 *
	 * @return the opmode
	 */
	public int getOpmode() {
		return opmode;
	}

}
