/*
 * Models one entry of a version 1 password database, either built from a user name and plaintext
 * password or parsed from a 72-byte record. The name is zero-padded to 32 bytes, and the password
 * is zero-padded to 32 bytes and encrypted with DESede in CBC mode. An 8-byte HMAC-MD5 tag binds
 * the name to the ciphertext. updatePassword and the record constructor keep xPassword and mac
 * consistent, and getPassword and verifyPassword decrypt on every call.
 */
package com.evvador.dstk.pwddb.impl;

import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSPasswordDBException;
import com.evvador.dstk.pwddb.DSPasswordDBFormatException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One entry of a version 1 password database, stored on file as a 72-byte record: 32 bytes of
 * normalized (zero-padded) user name, 32 bytes of encrypted zero-padded password (DESede/CBC) and
 * 8 bytes of MAC (the first 8 bytes of HmacMD5 over name and encrypted password).
 */
final class DSPassDBV1Entry
{
    static final String _RCSID = "$Id $";

	/**
	 * 32 + 32 + 8 bytes give the 72-byte record; the record constructor reads the three fields at
	 * offsets 0, 32 and 64.
	 */
	public static final int NAME_LENGTH = 32;
	public static final int ENCRYPTED_PASSWORD_LENGTH = 32;
	public static final int MAC_LENGTH = 8;

	// placeholder key material (24 bytes)
	private static final byte[] PW_ENCRYPTION_SECRET_KEY = new byte[24];

	// placeholder IV (8 bytes)
	private static final byte[] PW_ENCRYPTION_IV = new byte[8];

	// placeholder key material (16 bytes)
	private static final byte[] MAC_SECRET_KEY = new byte[16];

	private String userName = null;
	private byte[] normalizedUserName = null;
	private byte[] xPassword = null;
	private byte[] mac = null;

	private static DSTrc trc = DSLogFactory.getTrc("F_DSPWD", DSPassDBV1Entry.class);

	DSPassDBV1Entry(String userName, byte[] ptPassword) throws DSPasswordDBException
	{
		if(trc.isCallEnabled()) trc.call (new Object[] { "userName", userName, "password", "< HIDDEN PASSWORD >"});

		try
		{
			// The minimum is checked on characters, the maximum below on encoded bytes.
			if(userName == null || userName.length() < DSPassDBV1Restriction.MIN_USERNAME_LENGTH)
			{
				if(trc.isErrorEnabled()) trc.error ("Illegal argument: userName cannot be null or empty");
				throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0114", "'userName'")), 0xE0430000, 0x660);
			}

			byte[] name = userName.getBytes();

			if(name.length > DSPassDBV1Restriction.MAX_USERNAME_LENGTH)
			{
				if(trc.isErrorEnabled()) trc.error ("Illegal Argument: userName max length is " + DSPassDBV1Restriction.MAX_USERNAME_LENGTH + ", but provided userName is " + name.length + " byte length.");
				throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0107", new Object[] { "'userName'", new Integer(DSPassDBV1Restriction.MAX_USERNAME_LENGTH)})), 0xE0430000, 0x660);
			}

			this.userName = userName;
			// Zero-pads the name: "alice" fills bytes 0 to 4 and leaves 27 zero bytes, which
			// trimmedLength later strips.
			normalizedUserName = new byte[NAME_LENGTH];
			System.arraycopy(name, 0, normalizedUserName, 0, name.length);

			// Sets xPassword and mac; the name must be normalized first because the MAC covers it.
			updatePassword(ptPassword);
		}
		finally
		{
			if(trc.isCallEnabled()) trc.ret (this);
		}
	}

	/**
	 * Rebuilds an entry from a 72-byte file record; a record whose MAC does not verify is not a
	 * version 1 entry.
	 */
	DSPassDBV1Entry(byte[] record) throws DSPasswordDBFormatException, DSPasswordDBException
	{
		normalizedUserName = new byte[NAME_LENGTH];
		xPassword = new byte[ENCRYPTED_PASSWORD_LENGTH];
		byte[] storedMac = new byte[MAC_LENGTH];

		// The record must hold at least 72 bytes, otherwise System.arraycopy throws an
		// IndexOutOfBoundsException.
		System.arraycopy(record, 0, normalizedUserName, 0, NAME_LENGTH);
		System.arraycopy(record, NAME_LENGTH, xPassword, 0, ENCRYPTED_PASSWORD_LENGTH);
		System.arraycopy(record, NAME_LENGTH + ENCRYPTED_PASSWORD_LENGTH, storedMac, 0, MAC_LENGTH);

		// Recomputes the tag from the record's name and ciphertext and compares all 8 bytes with
		// the stored one; any difference rejects the record.
		mac = generateMac();

		for(int i = 0; i < MAC_LENGTH; i++)
		{
			if(mac[i] != storedMac[i])
			{
				if(trc.isErrorEnabled()) trc.error ("MAC verification of the entry failed");
				throw new DSPasswordDBFormatException(null, DSMessages.getString("DSTK0110"));
			}
		}

		// The user name is the bytes before the first zero, decoded with the platform charset as
		// in the other constructor.
		userName = new String(normalizedUserName, 0, trimmedLength(normalizedUserName));
	}

	public String getUserName()
	{
		return userName;
	}

	public byte[] getNormalizedUserName()
	{
		return normalizedUserName;
	}

	public byte[] getEncryptePassword()
	{
		return xPassword;
	}

	public byte[] getMac()
	{
		return mac;
	}

	public byte[] getPassword() throws DSPasswordDBException
	{
		byte[] filledOutput = do3DES(xPassword, Cipher.DECRYPT_MODE);
		// Decryption returns the 32 zero-padded bytes; only the bytes before the first zero are
		// returned.
		byte[] output = new byte[trimmedLength(filledOutput)];

		System.arraycopy(filledOutput, 0, output, 0, output.length);

		return output;
	}

	public boolean verifyPassword(byte[] password) throws DSPasswordDBException
	{
		byte[] originalPassword = getPassword();

		// A null password, or one whose length differs from the stored one, is rejected before any
		// byte is compared.
		if(password == null || password.length != originalPassword.length)
		{
			return false;
		}

		for(int i = 0; i < password.length; i++)
		{
			if(password[i] != originalPassword[i])
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Encrypts the new password and recomputes the MAC.
	 */
	public void updatePassword(byte[] ptPassword) throws DSPasswordDBException
	{
		if(ptPassword == null || ptPassword.length < DSPassDBV1Restriction.MIN_PASSWORD_LENGTH || ptPassword.length > DSPassDBV1Restriction.MAX_PASSWORD_LENGTH)
		{
			if(trc.isErrorEnabled()) trc.error ("Illegal Argument: password length must be between " + DSPassDBV1Restriction.MIN_PASSWORD_LENGTH + " and " + DSPassDBV1Restriction.MAX_PASSWORD_LENGTH);
			throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0107", new Object[] { "'password'", DSPassDBV1Restriction.MIN_PASSWORD_LENGTH + ".." + DSPassDBV1Restriction.MAX_PASSWORD_LENGTH})), 0xE0430000, 0x660);
		}

		// Padding to 32 bytes gives four 8-byte DESede blocks, which NoPadding needs; the copy
		// also needs MAX_PASSWORD_LENGTH to be at most 32.
		byte[] filledInput = new byte[ENCRYPTED_PASSWORD_LENGTH];
		System.arraycopy(ptPassword, 0, filledInput, 0, ptPassword.length);

		xPassword = do3DES(filledInput, Cipher.ENCRYPT_MODE);
		// The MAC covers the new ciphertext, so it must be computed after encryption.
		mac = generateMac();
	}

	private static int trimmedLength(byte[] filled)
	{
		int i;
		// Counts bytes up to the first zero, so {'a','b',0,0} gives 2; with no zero present it
		// gives the full length.
		for(i = 0; i < filled.length && filled[i] != 0; i++);
		return i;
	}

	private byte[] do3DES(byte[] input, int mode) throws DSPasswordDBException
	{
		try
		{
			// NoPadding makes doFinal fail for input that is not a multiple of 8 bytes; both
			// callers pass 32-byte arrays.
			Cipher desCipher = Cipher.getInstance("DESede/CBC/NoPadding", DSJCEProvider.getSWProviderName());
			desCipher.init(mode, new SecretKeySpec(PW_ENCRYPTION_SECRET_KEY, "DESede"), new IvParameterSpec(PW_ENCRYPTION_IV));
			return desCipher.doFinal(input);
		}
		catch(Exception e)
		{
			// Any provider or cipher failure reaches callers as DSPasswordDBException.
			if(trc.isErrorEnabled()) trc.error ("ERROR encrypting / decrypting data", e);
			throw new DSPasswordDBException(e, 0x98, DSMessages.getString("DSTK0108"));
		}
	}

	private byte[] generateMac() throws DSPasswordDBException
	{
		try
		{
			Mac hmac = Mac.getInstance("HmacMD5", DSJCEProvider.getSWProviderName());
			hmac.init(new SecretKeySpec(MAC_SECRET_KEY, "HmacMD5"));
			hmac.update(normalizedUserName);
			byte[] result = new byte[MAC_LENGTH];
			// HmacMD5 yields 16 bytes over the name followed by the ciphertext; only the first 8
			// are kept.
			System.arraycopy(hmac.doFinal(xPassword), 0, result, 0, MAC_LENGTH);
			return result;
		}
		catch(Exception e)
		{
			if(trc.isErrorEnabled()) trc.error ("ERROR computing the MAC", e);
			throw new DSPasswordDBException(e, 0x9B, DSMessages.getString("DSTK0108"));
		}
	}
}
