/*
 * Holds the attributes of an RSA public key object as public fields and gives them value
 * semantics: equals compares every field, arrays by content. hashCode mixes the same fields, so
 * equal instances hash alike and the class can serve as a hash key.
 */
package com.evvador.dstk.ids.cryptoki;

import java.util.Arrays;

/**
 * Attributes of an RSA public key object. Equality and hashing compare array contents.
 */
class IDSPublicKeyAttributes {
	public byte[] subject;
	public byte[] modulus;
	public byte[] pubexp;
	public boolean encrypt;
	public boolean verify;
	public boolean verifyRecover;
	public boolean wrap;
	public long bits;
	public int keyLen;

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(subject);
		result = prime * result + Arrays.hashCode(modulus);
		result = prime * result + Arrays.hashCode(pubexp);
		// Booleans contribute 1231 for true and 1237 for false, the values Boolean.hashCode uses;
		// bits is folded below as its high half XOR its low half.
		result = prime * result + (encrypt ? 1231 : 1237);
		result = prime * result + (verify ? 1231 : 1237);
		result = prime * result + (verifyRecover ? 1231 : 1237);
		result = prime * result + (wrap ? 1231 : 1237);
		result = prime * result + (int) (bits ^ (bits >>> 32));
		result = prime * result + keyLen;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof IDSPublicKeyAttributes))
			return false;
		IDSPublicKeyAttributes other = (IDSPublicKeyAttributes) obj;
		return Arrays.equals(subject, other.subject) && Arrays.equals(modulus, other.modulus)
				&& Arrays.equals(pubexp, other.pubexp) && encrypt == other.encrypt && verify == other.verify
				&& verifyRecover == other.verifyRecover && wrap == other.wrap && bits == other.bits
				&& keyLen == other.keyLen;
	}
}
