package com.evvador.dstk.license;

import java.util.Date;

/**
 * Abstract class for implementing different concretizations of license.
 * In DSTK a license is a file that can be used to control the use of sensitive operations that software developers can lock up and distribute pretty much like using a specialized digital certificates. This kind of license is used to protect some of the security critical functions of DSTK. Please refer to the product documentation.
 *
 */
public abstract class DSLicense {

	/**
	 * Null until set by a constructor or setId; getId throws NullPointerException while it is
	 * null.
	 */
	private DSLicenseId licenseId ;

	/** Creates an empty license description (without id). */
	protected DSLicense() {
		super() ;
	}
	
	/**
	 * Creates a license description of the license with the given id.
	 * @param id The description id.
	 */
	protected DSLicense(DSLicenseId id) {
		licenseId = id ;
	}

	/**
	 * Sets this license-id.
	 * @param id The new id.
	 * @see #getId()
	 */
	protected void setId(DSLicenseId id) {
		licenseId = id ;
	}
	
	/**
	 * Gets this licence unique id.
	 * @return The license-id.
	 */
	public String getId() {
		// Encoded anew from the serial number on every call, which also refreshes the stored CRC.
		return licenseId.getString() ;
	}
	
	/**
	 * Verifies if this license is valid (possibly to each others linked licences).
	 * @return <b>true</b> if the license is valid; <b>false</b> otherwise.
	 */
	abstract public boolean isValid() ;
	
	/**
	 * Returns the file-name (if license is described in a file) the description is about.
	 * @return The file-name.
	 */
	abstract public String getFileName() ;
	
	/**
	 * Returns the issue date of this license.
	 * @return The license issue date (a {@link Date java.util.Date} instance).
	 */
	abstract public Date getReleaseDate() ;

}
