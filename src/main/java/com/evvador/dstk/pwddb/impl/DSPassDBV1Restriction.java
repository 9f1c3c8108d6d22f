package com.evvador.dstk.pwddb.impl;

/**
 *    Restrictions of the password database:
 *<ul>
 *  <li>User name length is restricted to a max value of 31 characters</li>
 *  <li>Passwords have limited length like described in the MIN_PASSWORD_LENGTH and MAX_PASSWORD_LENGTH attributes</li>
 *</ul>
 * 
 */

public final class DSPassDBV1Restriction {
	/**
	 * The 31-byte name and password limits stay below the 32-byte name and password fields of a V1
	 * file record.
	 */
	static final String _RCSID = "$Id $";

    // maximum length of the user name 
    public static final int MAX_USERNAME_LENGTH = 31;

    // mimimum length of the user name
    public static final int MIN_USERNAME_LENGTH = 1;

    // maximum length of the password  
    public static final int MAX_PASSWORD_LENGTH = 31;

    // minimum length of the password
    public static final int MIN_PASSWORD_LENGTH = 8;
}
