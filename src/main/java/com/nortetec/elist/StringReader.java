/*
 * All members are static; the three compare overloads route into compareWithLimit and differ only
 * in the character limit and whether the stop position is reported, while parsePhoneKey and
 * fromCString are separate converters.
 */
package com.nortetec.elist;

/**
 * Compares strings by a byte collation table and converts raw values to strings and numbers.
 */
final class StringReader {

	// collation weight of each byte value
	private final static short[] weights = {
		/*  0*/   0,   1,   2,   3,   4,   5,   6,   7,   8,  42,  43,  44,  45,  46,   9,  10,
		/* 16*/  11,  12,  13,  14,  15,  16,  17,  18,  19,  20,  21,  22,  23,  24,  25,  26,
		/* 32*/  40,  47,  48,  49,  50,  51,  52,  35,  53,  54,  55,  90,  56,  36,  57,  58,
		/* 48*/ 117, 121, 123, 125, 127, 128, 129, 130, 131, 132,  59,  60,  91,  92,  93,  61,
		/* 64*/  62, 133, 150, 152, 156, 160, 170, 173, 175, 177, 187, 189, 191, 193, 195, 199,
		/* 80*/ 216, 218, 220, 222, 227, 232, 242, 244, 246, 248, 254,  63,  64,  65,  66,  68,
		/* 96*/  69, 133, 150, 152, 156, 160, 170, 173, 175, 177, 187, 189, 191, 193, 195, 199,
		/*112*/ 216, 218, 220, 222, 227, 232, 242, 244, 246, 248, 254,  70,  71,  72,  73,  27,
		/*128*/ 103,  28,  84, 170,  87, 115, 112, 113,  67, 116, 222,  88, 214,  29,  30,  31,
		/*144*/  32,  82,  83,  85,  86, 114,  38,  39,  81, 231, 222,  89, 214,  33,  34, 248,
		/*160*/  41,  74,  99, 100, 101, 102,  75, 104,  76, 105, 133,  95, 106,  37, 107,  77,
		/*176*/ 108,  94, 124, 126,  78, 109, 110, 111,  79, 122, 199,  96, 118, 119, 120,  80,
		/*192*/ 133, 133, 133, 133, 133, 133, 148, 152, 160, 160, 160, 160, 177, 177, 177, 177,
		/*208*/ 158, 195, 199, 199, 199, 199, 199,  97, 199, 232, 232, 232, 232, 248, 229, 226,
		/*224*/ 133, 133, 133, 133, 133, 133, 148, 152, 160, 160, 160, 160, 177, 177, 177, 177,
		/*240*/ 158, 195, 199, 199, 199, 199, 199,  98, 199, 232, 232, 232, 232, 248, 229, 248
	};

	/**
	 * Compares at most MAX_COMPARISON characters; a negative result means left sorts first.
	 */
	public static int compare(final String left, final String right) {
		return compareWithLimit(left, right, MAX_COMPARISON, null);
	}

	public static int compare(final String left, final String right, final int max) {
		return compareWithLimit(left, right, max, null);
	}

	/**
	 * Only the low byte of each char indexes the table, so characters above 0xFF are reduced to
	 * it, and equal weights rather than equal bytes count as a match.
	 */
	private static int compareWithLimit(final String left, final String right, int max, int[] offset) {
		int i, diff = 0;
		int limit = Math.min(Math.min(left.length(), right.length()), max);
		int l, r;
		for (i = 0; i < limit; i++) {
			l = left.charAt(i) & 0xFF;
			r = right.charAt(i) & 0xFF;
			if ((diff = weights[l] - weights[r]) != 0) break;
		}
		// When one string is a prefix of the other within the limit, the shorter sorts first, as
		// "ab" against "abc" gives -1; when all max characters match, the result is 0 even if
		// lengths differ.
		if ((diff == 0) && (i != max)) diff = (left.length() - right.length());
		// offset receives the index of the first differing character, or the count compared when
		// none differ.
		if (offset != null) offset[0] = i;
		return diff;
	}

	public static int compare(final String left, final String right, int[] offset) {
		return compareWithLimit(left, right, MAX_COMPARISON, offset);
	}

	/**
	 * Dashes are removed and at most ten characters kept; only a ten-character numeric result
	 * parses, else 0, so "555-123-4567" gives 5551234567 while "555-1234" and null give 0.
	 */
	public static long parsePhoneKey(String string) {
		long result = 0L;
		if ((string != null) && (string.length() != 0)) {
			int index;
			while ((index = string.indexOf((int)'-')) >= 0) string =
																string.substring(0, index) + string.substring(index + 1, string.length());
			if (string.length() > 10) string = string.substring(0, 10);
			if ((string != null) && (string.length() == 10)) {
				try {
					result = Long.parseLong(string);
				} catch (NumberFormatException e) {
				}
			}
		}
		return result;
	}

	public static String fromCString(final byte[] buffer) {
		return fromCString(buffer, 0);
	}

	// reads a zero-terminated string starting at the offset
	public static String fromCString(final byte[] buffer, int offset) {
		int i;
		for (i = offset; (i < buffer.length) && (buffer[i] != 0); i++) ;
		// Without a zero byte the string runs to the end of the buffer; bytes are decoded with the
		// platform default charset.
		return new String(buffer, offset, i - offset);
	}

	// default limit on the number of characters compared
	private static final int MAX_COMPARISON = 0x2000;
}
