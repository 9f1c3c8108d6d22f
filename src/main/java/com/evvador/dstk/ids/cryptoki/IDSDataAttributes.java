package com.evvador.dstk.ids.cryptoki;

import java.util.Arrays;

/**
 * Attributes of a data object: the application it belongs to.
 */
class IDSDataAttributes {
	public byte[] application;

	public int hashCode() {
		return 31 + Arrays.hashCode(application);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof IDSDataAttributes))
			return false;
		return Arrays.equals(application, ((IDSDataAttributes) obj).application);
	}
}
