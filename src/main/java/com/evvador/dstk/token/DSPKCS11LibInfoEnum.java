/*
 * Fixed table pairing token type names with PKCS#11 library file names, used like an enum.
 */
package com.evvador.dstk.token;

public class DSPKCS11LibInfoEnum {

    public static final String INVALID_TOKEN = "INVALID_TOKEN";

	private String libraryName;
    private String name;
	
    private final static DSPKCS11LibInfoEnum[] list = {
		new DSPKCS11LibInfoEnum("DPASS860", "cmP11.dll"),
		new DSPKCS11LibInfoEnum("SIEMENSSM", "SI_PKCS11.dll"),
		new DSPKCS11LibInfoEnum(INVALID_TOKEN, "invalid_token.dll")
	};

	private DSPKCS11LibInfoEnum( String name, String libraryName ) {
		this.name = name;
		this.libraryName = libraryName;
	}
	
	public String getLibraryName() {
		return libraryName;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the shared array itself, so a change to one of its slots is seen by every caller.
	 */
	public static final DSPKCS11LibInfoEnum[] values() {
		return list;
	}
	
}
