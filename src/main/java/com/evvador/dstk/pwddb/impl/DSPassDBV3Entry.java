/*
 * Represents one stored credential: a resource type and path key plus a password held only in
 * encrypted form, with an HMAC over both. The constructor validates the password and builds a
 * DSEntryKey, which validates and normalizes the resource fields. It then either zero-pads the
 * plaintext to 64 bytes and encrypts it with Triple DES in CBC mode without padding, or accepts an
 * already encrypted 64-byte value, and finally computes the HMAC. getPassword and verifyPassword
 * decrypt on demand and cut the padding at the first zero byte, while verifyHmac recomputes the
 * HMAC from the current key and ciphertext to check a supplied one.
 */
package com.evvador.dstk.pwddb.impl;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSPasswordDBException;

import java.io.File;
import java.io.IOException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DSPassDBV3Entry
{
    static final String _RCSID = "$Id $";

	/**
	 * Output size of HmacMD5 in bytes; getCacheSize uses this constant rather than the length of
	 * the computed hmac.
	 */
	public static final int HMAC_LEN = 16;
	/**
	 * Every ciphertext is exactly this long: 64 bytes is eight 8-byte DES blocks, which CBC
	 * without padding needs, and one more than the plaintext limit of 63, so at least one zero pad
	 * byte always remains.
	 */
	public static final int ENCRYPTED_PASSWORD_LENGTH = 64;


	// placeholder key material (24 bytes)
	private static final byte[] PW_ENCRYPTION_SECRET_KEY =
	{
	 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};

	/**
	 * One 8-byte DES block used as the CBC IV in both directions; encryption and decryption must
	 * share it for stored values to decrypt.
	 */
	private static final byte[] PW_ENCRYPTION_IV =
	{
	 0x01, 0x10, (byte)0xD7, 0x02, 0x1C, (byte)0xEC, (byte)0xA6,(byte)0xB8, // equivale a 64 bits
	};

	// placeholder key material (16 bytes)
	private static final byte[] HMACK_SECRET_KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
													 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
												   };

	/**
	 * Holds the 64-byte ciphertext once construction finishes; the plaintext is never kept in a
	 * field.
	 */
	private byte[] xPassword = null;
	private byte[] hmac = null;
	private DSEntryKey key = null;

	private static DSTrc trc = DSLogFactory.getTrc("F_DSPWD", DSPassDBV3Entry.class);
	/**
	 * Read once at class load; it chooses canonical versus absolute path conversion in DSEntryKey.
	 */
	private static boolean isWin32 = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;


	protected DSPassDBV3Entry(String resourceType, String resourcePath, byte[] password, boolean passwordEncrypted, boolean pathConversionEnabled) throws DSPasswordDBException
	{
		if(trc.isCallEnabled()) trc.call (new Object[] { "resourceType", resourceType, "resourcePath", resourcePath, "password", "< HIDDEN PASSWORD >", "passwordEncrypted", new Boolean(passwordEncrypted)});

		try
		{
			// Checks run in order: empty, then exact length for ciphertext, then maximum length
			// for plaintext; a 40-byte value flagged as encrypted fails the second check, while 40
			// plaintext bytes pass.
			if(password == null || password.length == 0)
			{
				if(trc.isErrorEnabled()) trc.error ("Illegal argument: password cannot be null or empty");
				throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0114", "'password'")), 0xE0430000, 0x660);
			}

			if(password.length != ENCRYPTED_PASSWORD_LENGTH && passwordEncrypted)
			{
				if(trc.isErrorEnabled()) trc.error ("Illegal argument: encrypted password must be 64byte length");
				throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0107", new Object[] { "'password'", new Integer(ENCRYPTED_PASSWORD_LENGTH)})), 0xE0430000, 0x660);
			}

			if(password.length > DSPassDBV3Restriction.MAX_PASSWORD_LENGTH && !passwordEncrypted)
			{
				if(trc.isErrorEnabled()) trc.error ("Illegal Argument: password max length is " +  DSPassDBV3Restriction.MAX_PASSWORD_LENGTH + ", but provided password is " + password.length + " byte length.");

				throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0107", new Object[] { "'password'", new Integer(DSPassDBV3Restriction.MAX_PASSWORD_LENGTH)})), 0xE0430000, 0x660);
			}

			// The key is built before any encryption because generateHmac reads it; an invalid
			// resource type or path throws here and no cipher work is done.
			key = new DSEntryKey(resourcePath, resourceType, pathConversionEnabled);

			if(passwordEncrypted)
			{
				xPassword = password;
			}
			else
			{
				xPassword = encryptPassword(password);
			}

			// Must run last, once both key and xPassword are set, since the HMAC covers both.
			hmac = generateHmac();
		}
		finally
		{
			if(trc.isCallEnabled()) trc.ret (this);
		}
	}

	public byte[] getXPassword()
	{
		return xPassword;
	}

	public byte[] getPassword() throws DSPasswordDBException
	{
		return decryptPassword(xPassword);
	}

	public String getResourcePath()
	{
		return key.getResourcePath();
	}

	public String getResourceType()
	{
		return key.getResourceType();
	}

	public DSEntryKey getKey()
	{
		return key;
	}

	public int getCacheSize()
	{
		// Example: type 'ABC' and path '/x' give 3 + 2 + 16 + 64 + 8 = 93; byte counts use the
		// platform default charset.
		return key.getResourcePath().getBytes().length + key.getResourceType().getBytes().length + HMAC_LEN + ENCRYPTED_PASSWORD_LENGTH + 8;
	}

	public byte[] getHmac()
	{
		return hmac;
	}

	public boolean verifyHmac(byte[] hmac) throws DSPasswordDBException
	{
		byte[] generatedHmac = null;

		// Recomputes from the current key and xPassword instead of reading the stored hmac field,
		// so a value read from elsewhere is checked against this entry's content.
		generatedHmac = generateHmac();

		// A length mismatch returns false at once; otherwise every byte must match.
		if(generatedHmac.length != hmac.length)
		{
			return false;
		}

		for(int i = 0; i < hmac.length; i++)
		{
			if(hmac[i] != generatedHmac[i])
			{
				return false;
			}
		}

		return true;
	}

	private byte[] do3DES(byte[] input, int mode) throws DSPasswordDBException
	{
		if(trc.isCallEnabled()) trc.call("do3DES", new Object[] { "inputData", "<HIDDEN DATA>", "mode", mode == Cipher.ENCRYPT_MODE  ? "<ENCRYPT_MODE>" : "<DECRYPT_MODE>"});

        Cipher		desCipher	= null;
		IvParameterSpec iv = new IvParameterSpec(PW_ENCRYPTION_IV);
		byte[] ciphertext = null;

        try
        {
            // The key factory and cipher both come from the provider named by
            // DSJCEProvider.getSWProviderName(), and a fresh cipher is built on each call, so no
            // cipher state is shared between calls.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESEde", DSJCEProvider.getSWProviderName());
            KeySpec spec = new DESedeKeySpec(PW_ENCRYPTION_SECRET_KEY);
            SecretKey secretKey = keyFactory.generateSecret(spec);
            // NoPadding requires input in whole 8-byte blocks; both callers pass 64 bytes, either
            // the padded plaintext or the length-checked ciphertext.
            desCipher	= Cipher.getInstance("DESede/CBC/NoPadding", DSJCEProvider.getSWProviderName());
			desCipher.init(mode, secretKey, iv);
			ciphertext = desCipher.doFinal(input);
        }
        catch(Exception e)
        {
			// Any JCE failure, such as a missing provider or algorithm, becomes a
			// DSPasswordDBException whose code differs from the one generateHmac uses.
			if(trc.isErrorEnabled()) trc.error ("ERROR encrypting / decrypting data", e);
			throw new DSPasswordDBException(e, 0x98, DSMessages.getString("DSTK0108"));
        }
		finally
		{
			if(trc.isCallEnabled()) trc.ret ("do3DES");
		}

		return ciphertext;
	}

	private byte[] generateHmac() throws DSPasswordDBException
	{
        if(trc.isCallEnabled()) trc.call("generateHmac");

		// zero-filled buffer: resourceType at 0, resourcePath at 66, encrypted password at 324
		byte[] input = new byte[390];

		byte[] result = null;

        try
        {
			for(int i = 0; i < input.length; i++)
			{
				input[i] = 0;
			}

			byte[] resourceType = key.getResourceType().getBytes();
			byte[] resourcePath = key.getResourcePath().getBytes();

			// Layout example: type 'ABC' fills bytes 0-2 and 3-65 stay zero, the path starts at
			// 66, and the ciphertext fills 324-387, leaving 388-389 zero; for single-byte
			// characters the limits keep the fields apart (63 < 66, 66 + 255 = 321 < 324).
			System.arraycopy(resourceType, 0, input, 0, resourceType.length);
			System.arraycopy(resourcePath, 0, input, 66, resourcePath.length);
			System.arraycopy(xPassword, 0, input, 324, xPassword.length);

            // HmacMD5 yields 16 bytes, matching HMAC_LEN.
            SecretKey secretKey = new SecretKeySpec(HMACK_SECRET_KEY, "HmacMD5");
            Mac mac	= Mac.getInstance("HmacMD5", DSJCEProvider.getSWProviderName());
            mac.init(secretKey);
            result = mac.doFinal(input);
        }
        catch(Exception e)
        {
			if(trc.isErrorEnabled()) trc.error ("ERROR encrypting / decrypting data", e);
			throw new DSPasswordDBException(e, 0x9B, DSMessages.getString("DSTK0108"));
        }
		finally
		{
			if(trc.isCallEnabled()) trc.ret ("generateHmac");
		}

		return result;
	}


	private byte[] encryptPassword(byte[] password) throws DSPasswordDBException
	{
		// Zero-pads to 64 bytes; because plaintext is at most 63 bytes, at least one zero follows
		// it, which decryptPassword uses as the end marker. Example: a 5-byte password becomes
		// those 5 bytes plus 59 zeros.
		byte[] filledInput = new byte[ENCRYPTED_PASSWORD_LENGTH];

		System.arraycopy(password, 0, filledInput, 0, password.length);

		for(int  i= password.length; i < ENCRYPTED_PASSWORD_LENGTH; i++)
		{
			filledInput[i] = 0;
		}

		return do3DES(filledInput, Cipher.ENCRYPT_MODE);
	}

	private byte[] decryptPassword(byte[] xPassword) throws DSPasswordDBException
	{
		byte[] filledOutput = do3DES(xPassword, Cipher.DECRYPT_MODE);

		int i;
		byte[] output = null;

		// Scans for the first zero byte; if there is none, i ends at 64 and the whole block is
		// returned. Everything from the first zero on is dropped, so a plaintext that itself
		// contains a zero byte comes back cut at that byte.
		for(i = 0; i < filledOutput.length; i++)
		{
			if(filledOutput[i] == 0)
			{
				break;
			}
		}

		output = new byte[i];

		System.arraycopy(filledOutput, 0, output, 0, i);

	// ... and trim it to fit the password

		return output;
	}

//
// Internal
//

	protected final static class DSEntryKey
	{
		/**
		 * Holds the path after defaulting, or its canonical or absolute form when conversion
		 * applied.
		 */
		private String resourcePath;
		private String resourceType;

		protected DSEntryKey(String resourcePath, String resourceType, boolean pathConversionEnabled)
		{
			if(trc.isCallEnabled()) trc.call (new Object[] { "resourceType", resourceType, "resourcePath", resourcePath});

			try
			{
				// An empty path is replaced before validation: for type TOKSOFT, compared ignoring
				// case, by the MyToken Name property from DSConfig; for any other type by the
				// literal '(none)'.
				if(resourcePath==null || resourcePath.length()==0)
				{
					if("TOKSOFT".equalsIgnoreCase(resourceType))
					{
						resourcePath = DSConfig.getInstance().getProperty ("MyToken", "Name");

						if (trc.isDebugEnabled())
							trc.debug ("Resource path is '' and resource type is 'TOKSOFT'. Stored Resource path must be: MyToken.name ( " + resourcePath + ")");
					}
					else
					{
						if (trc.isDebugEnabled())
							trc.debug ("Resource path is '' and resource type is not 'TOKSOFT'. Stored Resource path must be: '(none)'");

						resourcePath = "(none)";
					}
				}

				// The type is validated only after the path default is chosen, so the TOKSOFT test
				// above can see a null type; equalsIgnoreCase returns false for null, and the path
				// becomes '(none)' before this check throws.
				if(resourceType==null || resourceType.length()==0)
				{
					if(trc.isErrorEnabled()) trc.error ("Illegal Argument: resource type cannot be null or empty.");
					throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0114", "'resourceType'")), 0xE0430000, 0x660);
				}

				if(resourcePath.length() > DSPassDBV3Restriction.MAX_RESOURCE_PATH_LENGTH)
				{
					if(trc.isErrorEnabled()) trc.error ("Illegal Argument: resource path max length is " +  DSPassDBV3Restriction.MAX_RESOURCE_PATH_LENGTH + ", but provided resource path is " + resourcePath.length() + " byte length.");

					throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0107", new Object[] { "'resourcePath'", new Integer(DSPassDBV3Restriction.MAX_RESOURCE_PATH_LENGTH)})), 0xE0430000, 0x660);
				}

				if(resourceType.length() > DSPassDBV3Restriction.MAX_RESOURCE_TYPE_LENGTH)
				{
					if(trc.isErrorEnabled()) trc.error ("Illegal Argument: resource type max length is " +  DSPassDBV3Restriction.MAX_RESOURCE_TYPE_LENGTH + ", but provided resource type is " + resourceType.length() + " byte length.");

					throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0107", new Object[] { "'resourceType'", new Integer(DSPassDBV3Restriction.MAX_RESOURCE_TYPE_LENGTH)})), 0xE0430000, 0x660);
				}

				File resourceFile = new File(resourcePath);
				// Conversion happens only when the flag is set and the path names an existing file
				// or directory; an IOException from getCanonicalPath keeps the path as given.
				if(resourceFile != null && resourceFile.exists() && pathConversionEnabled)
				{
					try
					{
						if(isWin32)
						{
							this.resourcePath = resourceFile.getCanonicalPath();
						}
						else
						{
							this.resourcePath = resourceFile.getAbsolutePath();
						}
					}
					catch(IOException e)
					{
						this.resourcePath = resourcePath;
					}
				}
				else
				{
					this.resourcePath = resourcePath;
				}

				this.resourceType = resourceType;
			}
			finally
			{
				if(trc.isCallEnabled()) trc.ret (this);
			}
		}

		public String getResourcePath()
		{
			return resourcePath;
		}

		public String getResourceType()
		{
			return resourceType;
		}
	}

	/**
	 * Compares against the decrypted, zero-trimmed password: length first, then byte by byte.
	 */
	public boolean verifyPassword(byte[] password) throws DSPasswordDBException
	{
		byte[] originalPassword = decryptPassword(xPassword);

		if(password.length != originalPassword.length)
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
}
