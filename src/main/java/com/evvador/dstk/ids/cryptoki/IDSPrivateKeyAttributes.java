/*
 * Holds the parts of a private key as plain fields and gives them value semantics. Two instances
 * are equal when bits and keyLen match and each of the eight byte arrays has the same content or
 * both are null. hashCode mixes the same ten fields, so equal instances hash alike.
 */
package com.evvador.dstk.ids.cryptoki;

import java.util.Arrays;

class IDSPrivateKeyAttributes {
	protected byte[] modulus;
	protected long bits;
	protected byte[] pubexp;
	protected byte[] secexp;
	protected byte[] prime1;
	protected byte[] prime2;
	protected byte[] exponent1;
	protected byte[] exponent2;
	protected byte[] coefficient;
	protected int keyLen;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high and low 32 bits of bits, as Long.hashCode does; for example, 2048 gives
		// 2048.
		result = prime * result + (int) (bits ^ (bits >>> 32));
		result = prime * result + hashCode(coefficient);
		result = prime * result + hashCode(exponent1);
		result = prime * result + hashCode(exponent2);
		result = prime * result + keyLen;
		result = prime * result + hashCode(modulus);
		result = prime * result + hashCode(prime1);
		result = prime * result + hashCode(prime2);
		result = prime * result + hashCode(pubexp);
		result = prime * result + hashCode(secexp);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof rather than a class check, so a subclass instance can compare equal to
		// this class.
		if (!(obj instanceof IDSPrivateKeyAttributes))
			return false;
		IDSPrivateKeyAttributes other = (IDSPrivateKeyAttributes) obj;
		if (bits != other.bits)
			return false;
		// A null array equals only a null array; otherwise the contents are compared byte by byte,
		// and the same pattern repeats for every array field below.
		if (coefficient == null) {
			if (other.coefficient != null)
				return false;
		} else if (!Arrays.equals(coefficient, other.coefficient))
			return false;
		if (exponent1 == null) {
			if (other.exponent1 != null)
				return false;
		} else if (!Arrays.equals(exponent1, other.exponent1))
			return false;
		if (exponent2 == null) {
			if (other.exponent2 != null)
				return false;
		} else if (!Arrays.equals(exponent2, other.exponent2))
			return false;
		if (keyLen != other.keyLen)
			return false;
		if (modulus == null) {
			if (other.modulus != null)
				return false;
		} else if (!Arrays.equals(modulus, other.modulus))
			return false;
		if (prime1 == null) {
			if (other.prime1 != null)
				return false;
		} else if (!Arrays.equals(prime1, other.prime1))
			return false;
		if (prime2 == null) {
			if (other.prime2 != null)
				return false;
		} else if (!Arrays.equals(prime2, other.prime2))
			return false;
		if (pubexp == null) {
			if (other.pubexp != null)
				return false;
		} else if (!Arrays.equals(pubexp, other.pubexp))
			return false;
		if (secexp == null) {
			if (other.secexp != null)
				return false;
		} else if (!Arrays.equals(secexp, other.secexp))
			return false;
		return true;
	}

    /**
     * Returns a hash code for the specified array, or 0 if it is null.
     * The hash code is defined to be the result of the following
     * calculation:
     * <pre>
     * int prime=31;
     * int hash = 1;
     * for (i = 0; i < array.length; i++) {
     *     hash = prime*hash + array[i];
     * }
     * </pre>
     *
     */
	private static int hashCode(byte[] array){
		// Same formula and null result as Arrays.hashCode(byte[]). Bytes are signed, so {1, 2}
		// gives 31*1+1=32, then 31*32+2=994, and {-1} gives 30.
		final int prime=31;
		if (array == null)
		    return 0;
		int result = 1;
	    for (int index = 0; index < array.length; index++) {
		result = prime * result + array[index];
	    }
		return result;
	}
}
