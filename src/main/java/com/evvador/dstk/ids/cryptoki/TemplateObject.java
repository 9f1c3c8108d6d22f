package com.evvador.dstk.ids.cryptoki;

/**
 * One PKCS#11 attribute of a block template: its CKA_ type code and its value. A value set with
 * setIntValue is read back with getLongValue.
 */
class TemplateObject {
	private int type;
	private boolean boolValue;
	private byte[] byteValue;
	private long longValue;
	private String stringValue;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public boolean getBoolValue() {
		return boolValue;
	}
	public void setBoolValue(boolean boolValue) {
		this.boolValue = boolValue;
	}
	public byte[] getByteValue() {
		return byteValue;
	}
	public void setByteValue(byte[] byteValue) {
		this.byteValue = byteValue;
	}
	public long getLongValue() {
		return longValue;
	}
	public void setLongValue(long longValue) {
		this.longValue = longValue;
	}
	public void setIntValue(int intValue) {
		this.longValue = intValue;
	}
	public String getStringValue() {
		return stringValue;
	}
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
}
