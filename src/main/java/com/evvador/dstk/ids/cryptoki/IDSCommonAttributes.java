/*
 * Holds the common object attributes (class, token, private, label, modifiable) that IDSBlock
 * serializes, with value-based equals and hashCode over all five fields.
 */
package com.evvador.dstk.ids.cryptoki;

//COMMON ATTRIBUTES
class IDSCommonAttributes {
	public long attributeClass;
	public boolean token;
	public boolean privato;
	public String label;
	public boolean modifiable;
	
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The long is folded by XOR with its upper 32 bits, as Long.hashCode does; 1231 and 1237
		// below are the values Boolean.hashCode gives for true and false.
		result = prime * result + (int) (attributeClass ^ (attributeClass >>> 32));
		result = prime * result
				+ ((label == null) ? 0 : label.hashCode());
		result = prime * result + (modifiable ? 1231 : 1237);
		result = prime * result + (privato ? 1231 : 1237);
		result = prime * result + (token ? 1231 : 1237);
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof IDSCommonAttributes))
			return false;
		IDSCommonAttributes other = (IDSCommonAttributes) obj;
		if (attributeClass != other.attributeClass)
			return false;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		if (modifiable != other.modifiable)
			return false;
		if (privato != other.privato)
			return false;
		if (token != other.token)
			return false;
		return true;
	}	
}
