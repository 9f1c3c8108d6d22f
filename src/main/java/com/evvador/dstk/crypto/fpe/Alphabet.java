package com.evvador.dstk.crypto.fpe;

import java.util.Arrays;

/**
 * Maps a set of characters, held as inclusive ascending ranges, to the indices 0..size-1 in range
 * order. For example, ranges {'a','b','d','e'} give a=0, b=1, d=2, e=3 and size 4.
 */
public class Alphabet {

	/**
	 * The ranges must be listed in ascending order, e.g., for the alphabet "abdeghi" there should
	 * be the ranges {'a', 'b', 'd', 'e', 'g', 'i'}
	 */
	private final char[] ranges;
	/**
	 * The size of the alphabet
	 */
	private int size;

	/**
	 * Instantiates a new alphabet. NB: due to though limitations imposed by the underlying block
	 * cipher, the alphabet can have maximum size 127.
	 *
	 * @param alphabet
	 *            the string defining the alphabet
	 * @throws IllegalArgumentException
	 *             raises an exception if the input alphabet defines a too large alphabet that cannot
	 *             be represented with an unsigned byte.
	 */
	public Alphabet(
			String alphabet) {
		// toRanges sorts, deduplicates and merges the string, so "bad", "abd" and "abdd" build the
		// same alphabet. A null or empty string yields an empty array, which the length check
		// below rejects.
		ranges = this.toRanges(alphabet);
		if ((ranges.length % 2) != 0 || ranges.length == 0) {
			throw new IllegalArgumentException("Invalid range array lenght.");
		}
		for (int i = 0; i < ranges.length; i += 2) {
			if (ranges[i] > ranges[i + 1]) {
				throw new IllegalArgumentException("Invalid ranges.");
			}
			// Each pair counts both ends. For example, 'a'..'z' adds 25 + 1 = 26.
			size += (ranges[i + 1] - ranges[i]) + 1;
		}
		// Symbols should be >=0 and <= 127. If it is 128 the bytes cannot represent it as an
		// unsigned value. For this reason we need to check the values >127 and raise an exception.
		if ((size - 1) > 127) {
			// The largest index is size - 1. So up to 128 symbols pass (indices 0..127), and 129
			// throws.
			throw new IllegalArgumentException(
					"Ranges define a too large alphabet that cannot be represented on a byte as an "
							+ "unsigned number.");
		}
	}

	/**
	 * Instantiates a new default alphabet.
	 */
	public Alphabet() {
		this(new char[] { 'a', 'z' });
	}

	/**
	 * Instantiates a new alphabet. NB: due to though limitations imposed by the underlying block
	 * cipher, the alphabet can have maximum size 127.
	 *
	 * @param ranges
	 *            the ranges defining the alphabet
	 * @throws IllegalArgumentException
	 *             raises an exception if the input alphabet defines a too large alphabet that cannot
	 *             be represented with an unsigned byte.
	 */
	public Alphabet(
			char[] ranges) throws IllegalArgumentException {
		// The caller's array is kept as given, not sorted or merged. Pairs must already be
		// ascending and non-overlapping for encoding and decoding to agree; only a pair with start
		// > end is rejected.
		this.ranges = ranges;
		size = 0;
		if ((ranges.length % 2) != 0 || ranges.length == 0) {
			throw new IllegalArgumentException("Invalid range array lenght.");
		}
		for (int i = 0; i < ranges.length; i += 2) {
			if (ranges[i] > ranges[i + 1]) {
				throw new IllegalArgumentException("Invalid ranges.");
			}
			size += (ranges[i + 1] - ranges[i]) + 1;
		}
		// Symbols should be >=0 and <= 127. If it is 128 the bytes cannot represent it as an
		// unsigned value. For this reason we need to check the values >127 and raise an exception.
		if ((size - 1) > 127) {
			throw new IllegalArgumentException(
					"Ranges define a too large alphabet that cannot be represented on a byte as an "
							+ "unsigned number.");
		}

	}

	/**
	 * Encodes a character as the corresponding integer number according to the alphabet.
	 *
	 * @param ch
	 *            the character to be encoded
	 * @return the integer number corresponding to the input character
	 * @throws IllegalArgumentException
	 */
	public int charToInt(
			char ch) throws IllegalArgumentException {
		boolean found = false;
		for (int i = 0; i < ranges.length; i += 2) {
			if (ch >= ranges[i] && ch <= ranges[i + 1]) {
				found = true;
			}
		}
		if (!found) {
			throw new IllegalArgumentException(
					"Character does not belong to the selected alphabet. Character is: " + ch);
		}
		int index = 0;
		for (int i = 0; i < ranges.length; i += 2) {
			if (ch >= ranges[i] && ch <= ranges[i + 1]) {
				// index holds the symbols of all earlier ranges. For example, 'e' in
				// {'a','b','d','e'} gives 2 + ('e' - 'd') = 3.
				return index + ch - ranges[i];
			}
			else {
				index += (ranges[i + 1] - ranges[i]) + 1;
			}
		}
		// Not reached, because the first loop proved ch lies in some range.
		return -1;
	}

	/**
	 * Encodes a character as an unsigned byte according to the alphabet.
	 *
	 * @param ch
	 *            the character to be encoded
	 * @return the byte corresponding to the input character
	 * @throws IllegalArgumentException
	 */
	public byte charToByte(
			char ch) throws IllegalArgumentException {
		boolean found = false;
		for (int i = 0; i < ranges.length; i += 2) {
			if (ch >= ranges[i] && ch <= ranges[i + 1]) {
				found = true;
			}
		}
		if (!found) {
			throw new IllegalArgumentException(
					"Character does not belong to the selected alphabet. Character is: '" + ch
							+ "'");
		}
		int index = 0;
		for (int i = 0; i < ranges.length; i += 2) {
			if (ch >= ranges[i] && ch <= ranges[i + 1]) {
				int c = index + ch - ranges[i];
				// Symbols should be >=0 and <= 127. If it is 128 the bytes cannot represent it as
				// an unsigned value. For this reason we need to check the values >127 and raise an
				// exception.
				if (c < 0 || c > 127) {
					throw new IllegalArgumentException(
							"Character "
									+ ch
									+ "cannot be represented on a byte as an unsigned number. The defined"
									+ " ranges produce a set larger than 127 elements.");
				}
				// c is within 0..127 here, so the byte cast keeps it non-negative.
				return (byte) c;
			}
			else {
				index += (ranges[i + 1] - ranges[i]) + 1;
			}
		}
		return -1;
	}

	/**
	 * Packs a string according to the alphabet so that occupies 1 byte per character.
	 *
	 * @param str
	 *            the string to be packed
	 * @return a byte array containing str packed into the alphabet
	 * @throws IllegalArgumentException
	 */
	public byte[] packStringToByteAlphabet(
			String str) throws IllegalArgumentException {
		char[] chArray = str.toCharArray();
		return packCharsToByteAlphabet(chArray);
	}

	/**
	 * Packs a character vector according so that each character occupy 1 byte.
	 *
	 * @param str
	 *            the character array to be packed
	 * @return a byte array containing str packed into the alphabet
	 * @throws IllegalArgumentException
	 */
	public byte[] packCharsToByteAlphabet(
			char[] str) throws IllegalArgumentException {
		return packCharsToByteAlphabet(
				str,
				0,
				str.length);
	}

	/**
	 * Packs a character vector according to the alphabet so that each used character occupy 1 byte.
	 *
	 * @param str
	 *            the character array to be packed
	 * @param start
	 *            the start position to be packed (included)
	 * @param end
	 *            the end position to be packed (it is not included)
	 * @return a byte array containing str packed into the alphabet
	 * @throws IllegalArgumentException
	 */
	public byte[] packCharsToByteAlphabet(
			char[] str,
			int start,
			int end) throws IllegalArgumentException {
		// str is shared, let's be a nice guy and check our inputs
		if (start < 0 || end > str.length || start > end) {
			// end is exclusive, so start == end is accepted and yields an empty array.
			throw new IllegalArgumentException("Wrong 'start' [" + start + "] or " + "'end' [" + end
					+ "] indexes for 'str' [" + str.length + "]");
		}
		byte[] packedStr = new byte[end - start];
		for (int i = 0; i < end - start; i++) {
			packedStr[i] = charToByte(str[start + i]);
		}
		return packedStr;
	}

	/**
	 * Unpacks a byte vector as a string for the selected alphabet.
	 *
	 * @param array
	 *            the array of bytes to be unpacked
	 * @return a string containing the characters unpacked for the input array
	 * @throws IllegalArgumentException
	 */
	public String unpackByteAlphabetToString(
			byte[] array) throws IllegalArgumentException {
		char unpackedStr[] = new char[array.length];
		unpackByteAlphabetToChars(
				array,
				unpackedStr,
				0,
				0,
				array.length);
		return new String(unpackedStr);
	}

	/**
	 * Unpacks the input byte array into the selected alphabet.
	 *
	 * @param array
	 *            the array of bytes to be unpacked
	 * @param unpackedStr
	 *            the array where storing the unpacked characters
	 * @throws IllegalArgumentException
	 */
	public void unpackByteAlphabetToChars(
			byte[] array,
			char[] unpackedStr) throws IllegalArgumentException {
		unpackByteAlphabetToChars(
				array,
				unpackedStr,
				0,
				0,
				array.length);
	}

	/**
	 * Unpacks the input byte array into the selected alphabet.
	 *
	 * @param array
	 *            the array of bytes to be unpacked
	 * @param unpackedStr
	 *            the array where storing the unpacked characters
	 * @param startIn
	 *            the start position of input array
	 * @param startOut
	 *            the start position where storing the unpacked words
	 * @param length
	 *            the length of words to be unpacked
	 * @throws IllegalArgumentException
	 */
	public void unpackByteAlphabetToChars(
			byte[] array,
			char[] unpackedStr,
			int startIn,
			int startOut,
			int length) throws IllegalArgumentException {
		// Do some input checking
		if (startIn < 0 || startOut < 0 || array.length < (startIn + length)
				|| unpackedStr.length < (startOut + length)) {
			// Input and output regions may start at different offsets but cover the same length.
			throw new IllegalArgumentException("Wrong input parameters");
		}
		for (int i = 0; i < length; i++) {
			unpackedStr[startOut + i] = byteToChar(array[startIn + i]);
		}
	}

	/**
	 * Gets the size of the alphabet.
	 *
	 * @return the number of different symbols in the alphabet
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Decodes a number as the corresponding character according to the alphabet.
	 *
	 * @param n
	 *            the number to be decoded
	 * @return the character corresponding to the input number
	 * @throws IllegalArgumentException
	 */
	public char intToChar(
			int n) throws IllegalArgumentException {
		if (n < 0 || n > (size - 1)) {
			throw new IllegalArgumentException("Character " + n + " is outside the alphabet range.");
		}
		int index = n;
		for (int i = 0; i < ranges.length; i += 2) {
			// Each range's size is subtracted until the index falls inside one. For example, n = 3
			// in {'a','b','d','e'}: 3 > 1, so index becomes 1; then 1 <= 1 gives 'd' + 1 = 'e'.
			if (index <= ranges[i + 1] - ranges[i]) {
				return (char) (ranges[i] + index);
			}
			else {
				index -= (ranges[i + 1] - ranges[i]) + 1;
			}
		}
		// Not reached for n in 0..size-1.
		return ranges[0];
	}

	/**
	 * Decodes a byte as the corresponding character according to the alphabet.
	 *
	 * @param n
	 *            the number to be decoded
	 * @return the character corresponding to the input number
	 * @throws IllegalArgumentException
	 */
	public char byteToChar(
			byte n) throws IllegalArgumentException {
		// Negative bytes are rejected, so only values 0..127 produced by charToByte decode.
		if (n < 0 || n > (size - 1)) {
			throw new IllegalArgumentException("Character " + n + " is outside the alphabet range.");
		}
		byte index = n;
		for (int i = 0; i < ranges.length; i += 2) {
			if (index <= (ranges[i + 1] - ranges[i])) {
				return (char) (ranges[i] + index);
			}
			else {
				index -= (ranges[i + 1] - ranges[i]) + 1;
			}
		}
		return ranges[0];
	}

	/**
	 * Checks if the specified character is in the selected alphabet.
	 *
	 * @param ch
	 *            the character to look for
	 * @return true if the character is in the alphabet, false otherwise
	 */
	public boolean isInAlphabet(
			char ch) {
		boolean found = false;
		for (int i = 0; i < ranges.length; i += 2) {
			if (ch >= ranges[i] && ch <= ranges[i + 1]) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Uses the same fields as equals (range contents and size), keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(ranges);
		result = prime * result + size;
		return result;
	}

	@Override
	public boolean equals(
			Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Alphabet)) {
			return false;
		}
		Alphabet other = (Alphabet) obj;
		// Equality is on the pairs, not on the symbol set. {'a','d'} and {'a','b','c','d'} hold
		// the same letters but are unequal.
		if (!Arrays.equals(
				ranges,
				other.ranges)) {
			return false;
		}
		if (size != other.size) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the ranges.
	 *
	 * @return the ranges
	 */
	public final char[] getRanges() {
		// The internal array itself is returned. Changing it alters lookups but not the size
		// computed at construction.
		return ranges;
	}

	/**
	 * Builds the sorted, merged range pairs. For example, "abdeghi" becomes
	 * {'a','b','d','e','g','i'}.
	 */
	private char[] toRanges(
			String str) {

		char[] ranges = new char[0];
		char[] ret = null;
		int ranges_len = 0;

		if (str != null && str.length() > 0) {

			char[] chars = str.toCharArray();
			// Worst case: every character is isolated and needs its own pair, so two slots per
			// character.
			ranges = new char[chars.length * 2];

			// sort
			Arrays.sort(chars);

			// filter out doubled
			char tmp = (char) 0;
			char[] chars_tmp = new char[chars.length];
			int chars_len = 0;

			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];
				if (c != tmp) {
					chars_tmp[chars_len++] = c;
					tmp = c;
				}
			}

			chars = new char[chars_len];
			System.arraycopy(chars_tmp, 0, chars, 0, chars_len);

			// build ranges
			char start = chars[0];
			char end = start;
			// Starting end one below start makes the first character extend the open run instead
			// of emitting an empty pair.
			end--;

			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];
				// A gap closes the current pair and opens a new one at c.
				if (c - end != 1) {
					ranges[ranges_len++] = start;
					ranges[ranges_len++] = end;
					end = c;
					start = c;
				}
				else {
					end = c;
				}
				// The last character always flushes the pair still open.
				if (i == chars.length - 1) {
					ranges[ranges_len++] = start;
					ranges[ranges_len++] = end;
				}
			}

		}
		ret = new char[ranges_len];
		System.arraycopy(ranges, 0, ret, 0, ranges_len);
		return ret;
	}

}
