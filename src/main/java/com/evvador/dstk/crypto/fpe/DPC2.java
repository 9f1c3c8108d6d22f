package com.evvador.dstk.crypto.fpe;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JCE ciphers of the DPC2 family, registered by DSJCEProvider.
 */
public class DPC2 {

	/**
	 * JCE cipher "DPC2CBC" (DPC2/CBC/NoPadding): CBCfpe over a DPC2Engine. Input and output are
	 * alphabet indices, one byte per character (see Alphabet.packStringToByteAlphabet and
	 * unpackByteAlphabetToString), and the ciphertext has the length of the plaintext. The
	 * parameters are a DPC2CBCParameterSpec (rounds, IV, alphabet ranges); with a null IV a random
	 * one is drawn, read back with getIV().
	 */
	public static class DPC2CBC extends CipherSpi {

		private final CBCfpe cbc = new CBCfpe(new DPC2Engine());
		// input held back until a whole block is there or doFinal ends the message: the last
		// blocks are sized by the message's end (8, then 6, 4, 2, 1)
		private byte[] buffered = new byte[0];

		protected void engineSetMode(
				String mode) throws NoSuchAlgorithmException {
			if (!"CBC".equalsIgnoreCase(mode)) {
				throw new NoSuchAlgorithmException("DPC2 supports only the CBC mode: " + mode);
			}
		}

		protected void engineSetPadding(
				String padding) throws NoSuchPaddingException {
			if (!"NoPadding".equalsIgnoreCase(padding)) {
				throw new NoSuchPaddingException("DPC2 supports only NoPadding: " + padding);
			}
		}

		protected int engineGetBlockSize() {
			return cbc.getBlockSize();
		}

		protected int engineGetOutputSize(
				int inputLen) {
			return buffered.length + inputLen;
		}

		protected byte[] engineGetIV() {
			return cbc.getIV();
		}

		protected AlgorithmParameters engineGetParameters() {
			return null;
		}

		protected void engineInit(
				int opmode,
				Key key,
				SecureRandom random) throws InvalidKeyException {
			throw new InvalidKeyException("DPC2CBC needs a DPC2CBCParameterSpec.");
		}

		protected void engineInit(
				int opmode,
				Key key,
				AlgorithmParameterSpec params,
				SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
			SecretKeySpec keySpec = key instanceof SecretKeySpec ? (SecretKeySpec) key
					: new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
			buffered = new byte[0];
			try {
				if (params instanceof DPC2CBCParameterSpec
						&& ((DPC2CBCParameterSpec) params).getByteIv() == null) {
					cbc.init(
							opmode,
							keySpec,
							params,
							random != null ? random : new SecureRandom());
				}
				else {
					cbc.init(
							opmode,
							keySpec,
							params);
				}
			}
			catch (IllegalArgumentException e) {
				throw new InvalidAlgorithmParameterException(e.getMessage(), e);
			}
			catch (InvalidKeyException e) {
				throw e;
			}
			catch (Exception e) {
				throw new InvalidKeyException(e.getMessage(), e);
			}
		}

		protected void engineInit(
				int opmode,
				Key key,
				AlgorithmParameters params,
				SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
			try {
				engineInit(
						opmode,
						key,
						params == null ? null : params.getParameterSpec(DPC2CBCParameterSpec.class),
						random);
			}
			catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(e.getMessage(), e);
			}
		}

		protected byte[] engineUpdate(
				byte[] input,
				int inputOffset,
				int inputLen) {
			return process(
					input,
					inputOffset,
					inputLen,
					false);
		}

		protected int engineUpdate(
				byte[] input,
				int inputOffset,
				int inputLen,
				byte[] output,
				int outputOffset) throws ShortBufferException {
			return process(input, inputOffset, inputLen, output, outputOffset, false);
		}

		protected byte[] engineDoFinal(
				byte[] input,
				int inputOffset,
				int inputLen) {
			return process(
					input,
					inputOffset,
					inputLen,
					true);
		}

		protected int engineDoFinal(
				byte[] input,
				int inputOffset,
				int inputLen,
				byte[] output,
				int outputOffset) throws ShortBufferException {
			return process(input, inputOffset, inputLen, output, outputOffset, true);
		}

		// - implementation -----------------------------------------

		private int process(
				byte[] input,
				int inputOffset,
				int inputLen,
				byte[] output,
				int outputOffset,
				boolean last) throws ShortBufferException {
			if (output.length - outputOffset < engineGetOutputSize(inputLen)) {
				throw new ShortBufferException("Output buffer too short.");
			}
			byte[] result = process(input, inputOffset, inputLen, last);
			System.arraycopy(result, 0, output, outputOffset, result.length);
			return result.length;
		}

		/*
		 * Processes the held-back input and the new one: on update only whole blocks, on doFinal
		 * everything, then CBCfpe is reset to the IV for the next message. CBCfpe sizes each block
		 * by the length up to the end of its input array, so the data to process gets its own
		 * array.
		 */
		private byte[] process(
				byte[] input,
				int inputOffset,
				int inputLen,
				boolean last) {
			byte[] data = Arrays.copyOf(buffered, buffered.length + inputLen);
			if (inputLen > 0) {
				System.arraycopy(input, inputOffset, data, buffered.length, inputLen);
			}
			int len = last ? data.length : data.length - data.length % cbc.getBlockSize();
			byte[] in = Arrays.copyOf(data, len);
			buffered = Arrays.copyOfRange(data, len, data.length);
			byte[] out = new byte[len];
			try {
				for (int off = 0; off < len;) {
					off += cbc.processBlock(in, off, out, off);
				}
			}
			catch (Exception e) {
				throw new ProviderException(e);
			}
			if (last) {
				cbc.reset();
			}
			return out;
		}
	}
}
