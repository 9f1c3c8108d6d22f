/*
 * Holds the usage flags and subject bytes of a key, which loaders such as IDSRSASKBlock.load fill
 * in field by field. It provides value equality over every field, including keyLen. equals and
 * hashCode agree with each other: booleans hash as 1231 or 1237, and subject is compared and
 * hashed by content. Two instances holding equal arrays in different array objects are therefore
 * equal and have the same hash.
 */
package com.evvador.dstk.ids.cryptoki;

import java.util.Arrays;

class IDSSecretKeyAttributes
{

	public byte[]	subject;			// 101

	public boolean	sensitive;			// 103

	public boolean  encrypt;			// 104

	public boolean  decrypt;			// 105

	public boolean  sign;				// 108

	public boolean  signRecover;		// 109

	public boolean  verify;				// 10A

	public boolean  wrap;				// 106

	public boolean  unwrap;				// 107

	public boolean  extractable;		// 162

	public boolean  alwaysSensitive;	// 165

	public boolean  neverExtractable;	// 164
	
	/**
	 * keyLen has no record type, yet it still takes part in equals and hashCode.
	 */
	protected int keyLen;

    /**
     * Folds each field into result with multiplier 31, in alphabetical field order. 1231 and 1237
     * are the same values Boolean.hashCode uses for true and false.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (alwaysSensitive ? 1231 : 1237);
		result = prime * result + (decrypt ? 1231 : 1237);
		result = prime * result + (encrypt ? 1231 : 1237);
		result = prime * result + (extractable ? 1231 : 1237);
		result = prime * result + keyLen;
		result = prime * result + (neverExtractable ? 1231 : 1237);
		result = prime * result + (sensitive ? 1231 : 1237);
		result = prime * result + (sign ? 1231 : 1237);
		result = prime * result + (signRecover ? 1231 : 1237);
		result = prime * result + hashCode(subject);
		result = prime * result + (unwrap ? 1231 : 1237);
		result = prime * result + (verify ? 1231 : 1237);
		result = prime * result + (wrap ? 1231 : 1237);
		return result;
	}

    @Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof IDSSecretKeyAttributes)) {
			return false;
		}
		IDSSecretKeyAttributes other = (IDSSecretKeyAttributes) obj;
		if (alwaysSensitive != other.alwaysSensitive) {
			return false;
		}
		if (decrypt != other.decrypt) {
			return false;
		}
		if (encrypt != other.encrypt) {
			return false;
		}
		if (extractable != other.extractable) {
			return false;
		}
		if (keyLen != other.keyLen) {
			return false;
		}
		if (neverExtractable != other.neverExtractable) {
			return false;
		}
		if (sensitive != other.sensitive) {
			return false;
		}
		if (sign != other.sign) {
			return false;
		}
		if (signRecover != other.signRecover) {
			return false;
		}
		// A null subject equals only another null subject. Otherwise Arrays.equals compares the
		// array contents.
		if (subject == null) {
			if (other.subject != null) {
				return false;
			}
		} else if (!Arrays.equals(subject, other.subject)) {
			return false;
		}
		if (unwrap != other.unwrap) {
			return false;
		}
		if (verify != other.verify) {
			return false;
		}
		if (wrap != other.wrap) {
			return false;
		}
		return true;
	}

	/**
	 * Gives the same result as Arrays.hashCode(byte[]): null gives 0, an empty array gives 1, and
	 * {1,2} gives 31*(31*1+1)+2 = 994. Bytes are signed, so 0xFF adds -1.
	 */
	private static int hashCode(final byte[] array)
	{
		final int prime = 31;
		if (array == null) {
			return 0;
		}
		int result = 1;
		for (int index = 0; index < array.length; index++) {
			result = prime * result + array[index];
		}
		return result;
	}
}
