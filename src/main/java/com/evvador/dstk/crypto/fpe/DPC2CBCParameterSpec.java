package com.evvador.dstk.crypto.fpe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The parameters of the DPC2 CBC cipher: the number of rounds, the 8-byte IV and the ranges of
 * the alphabet. A null IV lets the cipher draw a random one, read back with Cipher.getIV().
 *
 * The class is also the AlgorithmParameters implementation registered as
 * "DPC2CBCParameterSpec" by DSJCEProvider. Its encoding is the rounds (4 bytes, big endian),
 * the IV length (1 byte) and IV, then the ranges as a modified UTF-8 string.
 */
public class DPC2CBCParameterSpec extends AlgorithmParametersSpi implements AlgorithmParameterSpec,
		CipherParametersIf {

	private int rounds;
	private byte[] iv;
	private char[] ranges;

	/**
	 * Instantiates empty parameters, to be set by AlgorithmParameters.init.
	 */
	public DPC2CBCParameterSpec() {
	}

	/**
	 * Instantiates the parameters.
	 *
	 * @param rounds
	 *            the rounds of the cipher
	 * @param iv
	 *            the 8-byte IV, or null for a random one
	 * @param ranges
	 *            the ranges defining the alphabet (see Alphabet)
	 */
	public DPC2CBCParameterSpec(
			int rounds,
			byte[] iv,
			char[] ranges) {
		this.rounds = rounds;
		this.iv = iv == null ? null : iv.clone();
		this.ranges = ranges.clone();
	}

	public int getRounds() {
		return rounds;
	}

	public byte[] getByteIv() {
		return iv == null ? null : iv.clone();
	}

	public char[] getRanges() {
		return ranges.clone();
	}

	// - AlgorithmParametersSpi -----------------------------------------

	protected void engineInit(
			AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		if (!(paramSpec instanceof DPC2CBCParameterSpec)) {
			throw new InvalidParameterSpecException("DPC2CBCParameterSpec expected.");
		}
		DPC2CBCParameterSpec spec = (DPC2CBCParameterSpec) paramSpec;
		rounds = spec.rounds;
		iv = spec.getByteIv();
		ranges = spec.getRanges();
	}

	protected void engineInit(
			byte[] params) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(params));
		rounds = in.readInt();
		int ivLength = in.readUnsignedByte();
		iv = null;
		if (ivLength > 0) {
			iv = new byte[ivLength];
			in.readFully(iv);
		}
		ranges = in.readUTF().toCharArray();
	}

	protected void engineInit(
			byte[] params,
			String format) throws IOException {
		engineInit(params);
	}

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
			Class<T> paramSpec) throws InvalidParameterSpecException {
		if (!paramSpec.isAssignableFrom(DPC2CBCParameterSpec.class)) {
			throw new InvalidParameterSpecException("DPC2CBCParameterSpec expected.");
		}
		return paramSpec.cast(new DPC2CBCParameterSpec(rounds, iv, ranges));
	}

	protected byte[] engineGetEncoded() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		out.writeInt(rounds);
		out.writeByte(iv == null ? 0 : iv.length);
		if (iv != null) {
			out.write(iv);
		}
		out.writeUTF(new String(ranges));
		out.close();
		return bout.toByteArray();
	}

	protected byte[] engineGetEncoded(
			String format) throws IOException {
		return engineGetEncoded();
	}

	protected String engineToString() {
		return "DPC2CBC parameters: rounds " + rounds + ", ranges " + new String(ranges);
	}
}
