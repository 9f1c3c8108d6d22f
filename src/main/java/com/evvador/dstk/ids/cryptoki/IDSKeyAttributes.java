package com.evvador.dstk.ids.cryptoki;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Attributes common to all keys. start and end are never null, because every save writes them:
 * start is the creation date as yyyyMMdd text (read back by IDSBlock.getCreationDate), end is
 * empty.
 */
class IDSKeyAttributes {
	public long keyType;
	public byte[] id;
	public byte[] start = new SimpleDateFormat("yyyyMMdd").format(new Date()).getBytes();
	public byte[] end = new byte[0];
	public boolean derive;
	public boolean local;

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (keyType ^ (keyType >>> 32));
		result = prime * result + Arrays.hashCode(id);
		result = prime * result + Arrays.hashCode(start);
		result = prime * result + Arrays.hashCode(end);
		result = prime * result + (derive ? 1231 : 1237);
		result = prime * result + (local ? 1231 : 1237);
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof IDSKeyAttributes))
			return false;
		IDSKeyAttributes other = (IDSKeyAttributes) obj;
		return keyType == other.keyType && Arrays.equals(id, other.id) && Arrays.equals(start, other.start)
				&& Arrays.equals(end, other.end) && derive == other.derive && local == other.local;
	}
}
