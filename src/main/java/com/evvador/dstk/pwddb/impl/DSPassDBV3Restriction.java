/*
 * Upper length limits for usernames, plaintext passwords, resource types and resource paths,
 * enforced by the cache, entry and entry key.
 */
package com.evvador.dstk.pwddb.impl;

public final class DSPassDBV3Restriction
{
    static final String _RCSID = "$Id $";

	public static final int MAX_USERNAME_LENGTH = 63;
	public static final int MAX_PASSWORD_LENGTH = 63;
	public static final int MAX_RESOURCE_TYPE_LENGTH = 63;
	public static final int MAX_RESOURCE_PATH_LENGTH = 255;
}
