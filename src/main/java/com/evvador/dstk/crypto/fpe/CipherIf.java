package com.evvador.dstk.crypto.fpe;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Interface for a packing cipher for datastreams. In contrast to stream cipher, a packing cipher
 * utilises a datablock of specific length for processing. The block length is defined by the cipher
 * implementation.
 * 
 * The typical sceneario for utilising the cipher is as follows: - cipher.init(); - call processBlock
 * with data chunks until the whole data is processed (maybe loop like: while(processed <
 * datalen)). For each call the input data BLOCK pointer and offset must be increased if the length
 * of the input data is bigger than the block length used by the cipher.
 * 
 */
public interface CipherIf {

	/**
	 * 
	 * Initializing of the cipher if not set in constructor.
	 * 
	 * @param opmode
	 *            specifies the operation mode for the cipher (ENCRYPTMODE or DECRYPTMODE)
	 * @param key
	 *            cipher key for initialising the cipher
	 * @param params
	 *            the AlgorithmParameterSpec implementation with specific parameters for the cipher
	 *            before initialisation.
	 * @throws Exception
	 */
	void init(
			int opmode,
			SecretKeySpec key,
			AlgorithmParameterSpec params) throws Exception;

	/**
	 * Processes a block of data.
	 * 
	 * The length must be between 0 and the length returned by getBlockSize.
	 * 
	 * @param in
	 *            input block
	 * @param inOff
	 *            input offset
	 * @param out
	 *            block for output data
	 * @param outOff
	 *            output offset
	 * @return processed bytes <= block length of the block cipher
	 * @throws ShortBufferException
	 * @throws IllegalStateException
	 * @throws Exception
	 */
	int processBlock(
			byte[] in,
			int inOff,
			byte[] out,
			int outOff) throws ShortBufferException, IllegalStateException, Exception;

	/**
	 * Resets the cipher to the initial state.
	 */
	void reset();

	/**
	 * 
	 * @return name of the algorithm the cipher implements.
	 */
	String getAlgorithmName();

	/**
	 * Returns the size of the cipher blocks processed by the continuous update method.
	 * 
	 * It is important to note that the blocksize can be different from the blocksize used for the
	 * final block.
	 * 
	 * @return blocksize in bytes used by the cipher.
	 */
	int getBlockSize();
}
