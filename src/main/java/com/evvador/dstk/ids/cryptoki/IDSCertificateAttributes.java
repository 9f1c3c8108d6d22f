/*
 * Holds the attributes of a certificate object as public fields and gives them value semantics:
 * two instances are equal when the type matches and each byte array has the same contents.
 * hashCode is built from the same fields, so equal instances hash alike.
 */
package com.evvador.dstk.ids.cryptoki;

import java.util.Arrays;

/**
 * Attributes of a certificate object. Equality and hashing compare array contents.
 */
class IDSCertificateAttributes {
	public long certificateType;
	public byte[] id;
	public byte[] issuer;
	public byte[] serial;
	public byte[] subject;

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit type into an int by XORing its high and low halves; the array fields
		// use Arrays.hashCode, which gives 0 for a null array.
		result = prime * result + (int) (certificateType ^ (certificateType >>> 32));
		result = prime * result + Arrays.hashCode(id);
		result = prime * result + Arrays.hashCode(issuer);
		result = prime * result + Arrays.hashCode(serial);
		result = prime * result + Arrays.hashCode(subject);
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof IDSCertificateAttributes))
			return false;
		IDSCertificateAttributes other = (IDSCertificateAttributes) obj;
		return certificateType == other.certificateType && Arrays.equals(id, other.id)
				&& Arrays.equals(issuer, other.issuer) && Arrays.equals(serial, other.serial)
				&& Arrays.equals(subject, other.subject);
	}
}
