/*
 * Reads a read-only listings file and presents its entries as a reference-counted view that can be
 * sorted, filtered and searched. The constructor builds a table of record offsets and lengths
 * keyed by record type, checks the header version and loads the phone key array. open must run
 * before the view is used, because it loads the flag byte, order maps, category pairs, prefix
 * index and category and type names that updateSortAndFilter, getListing and the searches rely on;
 * close drops them when its count falls to zero. updateSortAndFilter installs a current map, and
 * getListing, readRecordAt, findLetterRange and findMatchRange translate view positions through
 * it. Every read seeks and reads inside a block synchronized on the one shared RandomAccessFile.
 */
package com.nortetec.elist;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public final class ListingDatabase
{
	protected String databaseName;

	private RandomAccessFile file;
	/**
	 * Indexed by record type 0 to 33. Each offset points just past the record's one-byte
	 * compression flag, and each length excludes that byte; types the table never names keep 0.
	 */
	private int[]            recordOffsets      = new int[34];
	private int[]            recordLengths      = new int[34];
	/**
	 * Holds the nonzero flag byte of record type 19, the only type allowed a nonzero flag; open
	 * passes it to decodeBytes.
	 */
	private byte             compression        = 0;

	// Indexes
	private byte[]           recordFlags;      // record flags by record Id
	/**
	 * updateSortAndFilter binary searches these pairs by category id, so they must be in ascending
	 * category order.
	 */
	private ShortArray       categoryPairs;    // pairs of [ category id, record id ]
	private int              categoryPairCount;
	public CategoryTable     categoryTable;
	public AdRotator         adImages;
	/**
	 * findPrefixName binary searches this by record id, so pairs must be in ascending record id
	 * order.
	 */
	private ShortArray       prefixIndex;      // pairs of [ record id, string offset ]
	private int              prefixCount;
	private ShortArray       letterIndex;      // first record per letter a-z
	private ShortArray       spouseOrder;
	private ShortArray       spouseOrderInverse;
	private int              spouseOrderCount;
	private ShortArray       phoneOrder;
	private int              phoneOrderCount;
	private ShortArray       phoneOrderInverse;
	private ShortArray       addressOrder;
	private ShortArray       addressOrderInverse;
	private int              addressOrderCount;
	/**
	 * identityMap maps position i to record i. The filtered and reverse maps are rebuilt by
	 * updateSortAndFilter whenever a filter other than IDENTITY_FILTER is applied.
	 */
	private ShortArray       identityMap;
	private ShortArray       filteredMap;      // temporary map to use a subset
	private ShortArray       reverseMap;
	public int               matchCount;       // count of matching listings
	int                      recordTotal;      // total listings count
	/**
	 * Each int packs a record id in its high 16 bits and a phone-derived key in its low 16 bits.
	 * It is read once in the constructor, so it survives close.
	 */
	private int[]            phoneKeys;

	protected String[]       categoryNames;
	protected String[]       categoryAbbrevs;
	protected String[]       categoryCodes;
	protected String[]       typeNames;
	protected String[]       typeCodes;

	/**
	 * Reference count of open calls; the indexes exist only while it is above zero.
	 */
	int                      openCount          = 0;
	private FileHeader       header;
	/**
	 * Category id used with CATEGORY_FILTER; 0 means no single category, and a nonzero value
	 * forces sort order 0.
	 */
	private int              yellowPagesCategory;
	/**
	 * The map toSortedIndex reads to turn a view position into a record id; null until
	 * updateSortAndFilter first runs.
	 */
	private ShortArray       currentMap;
	/**
	 * sortOrder is 0 for record order, 1 spouse order, 2 phone order, 3 address order.
	 */
	int                      sortOrder, currentFilter;

	// ///////////////// Database Constants /////////////////

	private final static int SPOUSE_NAMES_RECORD       = 17;
	private final static int STATISTICS_RECORD         = 18;
	private final static int EXTENDED_RECORDS          = 23;
	/**
	 * Accepted header versions run from VERSION to MAX_VERSION inclusive; anything outside makes
	 * the constructor close the file and throw.
	 */
	private final static int VERSION                   = 0xE00;
	private final static int MAX_VERSION               = 0xEFF;
	private final static int FIRST_NAMES_RECORD        = 12;
	private final static int NAMES_RECORD              = 11;
	private final static int FLAGS_RECORD              = 8;
	private final static int LISTING_RECORDS           = 9;
	private final static int CATEGORIES_RECORD         = 26;
	private final static int TYPES_RECORD              = 27;
	private final static int PHONE_DATA                = 13;
	private final static int ALTERNATE_PHONE_DATA      = 14;

	/**
	 * IDENTITY_FILTER lies outside the 0 to 15 range of the level nibble, so it never selects by
	 * level; any other value except CATEGORY_FILTER is compared with that nibble.
	 */
	public final static int  IDENTITY_FILTER           = 16;
	public final static int  CATEGORY_FILTER           = 15;

	// /////////////////////// Database Constructor ////////////////////

	ListingDatabase(Context context, String filename, String title) throws IOException
	{
		databaseName = filename;

		// The file sits in the app's private files directory under data, named by the lowercased
		// database name plus .list; title only appears in error messages.
		File file = new File(context.getFilesDir().getAbsolutePath() + "/data", filename.toLowerCase() + ".list");
		if (!file.exists())
		{
			Log.e("DATABASE", "Failed to open Database");
			throw new IOException("Cannot find database named " + title + "!");
		}

		try
		{
			this.file = new RandomAccessFile(file, "r");
		}
		catch (Exception ex)
		{
			Log.e("DATABASE", "Failed to open Database");
			throw new IOException("Cannot open the " + title + " data file!");
		}

		// Build an index of the file - must be in the order the records appear

		try
		{
			// The table opens with two unsigned shorts: its own byte size, including these four
			// bytes, and a value that is skipped.
			int tableSize = this.file.readUnsignedShort();
			this.file.readUnsignedShort();

			// Each entry takes four bytes, so a 140-byte table gives (140 - 4) / 4 = 34 entries.
			int offLen = (tableSize - 4) / (Integer.SIZE / Byte.SIZE); // subtract
																		// off
																		// table
																		// bytes

			int recCount = Math.max(offLen, 34);

			int[] offsets = new int[recCount];
			int[] lengths = new int[recCount];
			byte[] types = new byte[recCount];

			Arrays.fill(offsets, 0);
			Arrays.fill(lengths, 0);
			// Entries past offLen default to type recCount - 1 with zero offset and length.
			Arrays.fill(types, (byte) (recCount - 1));

			for (int i = 0; i < offLen; i++)
			{
				// The high byte is the record type and the low 24 bits the stored length. Records
				// follow the table in the same order, so the next loop walks them sequentially.
				int dat = this.file.readInt();
				lengths[i] = dat & (Integer.MAX_VALUE >> 7); // 0x00FFFFFF
				types[i] = (byte) ((dat >> 24) & 0xFF);
			}

			for (int i = 0; i < offLen; i++)
				if (lengths[i] > 0)
				{
					// Each stored record begins with a compression flag byte; a nonzero flag is
					// allowed only on type 19, and its value is kept for decodeBytes.
					byte compr = (byte) this.file.read();
					if (compr > 0)
						if (types[i] != 19)
							throw new IOException("Error opening the " + title + " database. Invalid Compression:" + Integer.toString(types[i]));
						else
							compression = compr;
					// The saved offset is just after the flag byte, and skipping the rest of the
					// length leaves the pointer on the next record's flag.
					offsets[i] = (int) this.file.getFilePointer();
					lengths[i]--; // subtract the byte used by the compression flag
					this.file.skipBytes(lengths[i]);
				}

			// Re-keys offsets and lengths from table position to record type, so the constants
			// below address records by type whatever their order in the file.
			for (int i = 0; i < 34; i++)
			{
				recordLengths[types[i]] = lengths[i];
				recordOffsets[types[i]] = offsets[i];
			}
		}
		catch (IOException ex)
		{
			// A failed read while scanning closes the file before rethrowing, so no handle is left
			// open.
			this.file.close();
			throw new IOException("Error reading the " + title + " database.");
		}

		// Record 0 holds the header; the offset table has to exist first because readRecord looks
		// the record up in it.
		header = new FileHeader(readRecord(0));

		// Show a message if version is not compatible with application
		if (header.version < VERSION)
		{
			String details = Integer.toHexString(header.version) + "-" + Integer.toHexString(VERSION);
			this.file.close();
			throw new IOException("Incorrect Database Version!\nPlease update your " + title + " database.\nCode: " + details);
		}
		if (header.version > MAX_VERSION)
		{
			String details = Integer.toHexString(header.version) + "-" + Integer.toHexString(MAX_VERSION);
			this.file.close();
			throw new IOException("Incorrect Application Version!\nPlease update your the application.\nCode: " + details);
		}

		// The view starts unsorted and unfiltered over every record, though the maps it needs
		// exist only after open.
		recordTotal = header.recordCount;
		matchCount = recordTotal;
		sortOrder = 0;
		currentFilter = IDENTITY_FILTER;

		// Loaded here rather than in open, so phone lookups work without the indexes that open
		// loads.
		phoneKeys = readIntArray(recordLengths[28]);
	}

	// ///////////////////////////////////////////////////// Sorts and Filters
	// //////////////////////////////////////////////////////

	private int toSortedIndex(int index)
	{ // matched index to record index
		// Positions at or past matchCount give -1; others go through whichever map
		// updateSortAndFilter last installed.
		return (index < matchCount) ? currentMap.getShort(index) : -1;
	}

	// /////////////////////////////////////////// Readers ///////////////////////////////////////////

	private static byte[] decodeBytes(byte[] bytes, byte compression)
	{
		short offset = 0;
		int iMax = bytes.length;

		// Each byte is complemented and then reduced by its position modulo 256, in place; a zero
		// byte becomes 0xFF at position 0 and 0xFE at position 1.
		if ((compression & 0x02) == 0x02) // bytes are inverted with a running offset
		{
			for (int i = 0; i < iMax; i++)
			{
				bytes[i] = (byte) ((~bytes[i] - offset) & 0xFF);
				offset = (short) ((offset + 1) & 0xFF);
			}
		}

		// Bit 0x01 is tested after the inversion, so the array has already been changed when this
		// throws.
		if ((compression & 0x01) == 0x01) // not supported
			throw new RuntimeException("Corrupt Data File!");

		return bytes;
	}

	/**
	 * Returns 0 if the read fails; the stack trace is printed and no error reaches the caller.
	 */
	private int readUnsignedShortAt(int sectionID, int offset)
	{
		int result = 0;
		try
		{
			int off = recordOffsets[sectionID] + offset;
			// The seek and the read must happen together under the lock, because every reader
			// shares the one file pointer.
			synchronized (file)
			{
				file.seek(off);
				result = file.readUnsignedShort();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return result;
	}


	private int[] readIntArray(int length)
	{
		// Always reads from record 28, whatever length is given; the length only sets the count,
		// so 400 bytes gives 100 ints. A failed read leaves the remaining ints 0.
		int count = length / (Integer.SIZE / Byte.SIZE);
		int[] result = new int[count];

		try
		{
			int off = recordOffsets[28];
			synchronized (file)
			{
				file.seek(off);
				for (int i = 0; i < count; i++)
					result[i] = file.readInt();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return (result);
	}

	protected static boolean isHidden(RecordHeader rec)
	{
		return rec.hidden;
	}

	protected final int readSpouseOffset(RecordHeader rec)
	{
		// When the extended flag is clear, spouseOrEntry is the spouse offset itself; otherwise it
		// selects a 32-byte entry in the EXTENDED_RECORDS record whose field at offset 2 holds it.
		if (!rec.extended)
			return rec.spouseOrEntry;

		return readUnsignedShortAt(EXTENDED_RECORDS, rec.spouseOrEntry * 32 + 2);
	}

	protected final String readName(RecordHeader rec)
	{
		// Hidden listings take their names from record 10 instead of NAMES_RECORD, at the same
		// offset.
		return readString(rec.hidden ? 10 : NAMES_RECORD, rec.nameOffset);
	}

	protected final String readFirstName(RecordHeader rec)
	{
		return readString(FIRST_NAMES_RECORD, rec.firstNameOffset);
	}

	protected final String readSpouseName(RecordHeader rec)
	{
		return readString(SPOUSE_NAMES_RECORD, readSpouseOffset(rec));
	}

	private String readCityName(RecordHeader rec)
	{
		if (rec.extended == false)
			return "";

		// Extended entries are 32 bytes: this code reads city at byte 8, second phone at 10, zip
		// at 12, county at 14 and sub ids from 16. Only the low byte picks the city, each in an
		// 8-byte slot of record 29, so 0x0203 gives city 3 at offset 24.
		int value = readUnsignedShortAt(EXTENDED_RECORDS, rec.spouseOrEntry * 32 + 8);
		int city = (value & 0xFF);

		return readString(29, (city * 8));
	}

	private String readZipCode(RecordHeader rec)
	{
		// The field at byte 12 indexes 4-byte slots in record 31; non-extended listings get an
		// empty string.
		return (rec.extended ? readString(31, readUnsignedShortAt(EXTENDED_RECORDS, rec.spouseOrEntry * 32 + 12) * 4) : "");
	}

	private String readCounty(RecordHeader rec)
	{
		// Same scheme as the zip code, using the field at byte 14 and record 32.
		return (rec.extended ? readString(32, readUnsignedShortAt(EXTENDED_RECORDS, rec.spouseOrEntry * 32 + 14) * 4) : "");
	}

	private int[] readSubIds(RecordHeader rec)
	{
		if (rec.extended == false)
			return null;

		// Eight consecutive shorts from bytes 16 to 31 of the entry; non-extended listings get
		// null, not an empty array.
		int[] result = new int[8];
		int offset = rec.spouseOrEntry * 32 + 16;
		for (int i = 0; i < 8; i++)
		{
			result[i] = readUnsignedShortAt(EXTENDED_RECORDS, offset);
			offset += 2;
		}

		return result;
	}

	private byte readFlagByte(int sectionID)
	{
		byte result = 0;
		try
		{
			// Reads only the first byte of the record, which open uses as the entry count of the
			// category and type lists; a failed read returns 0 and leaves those lists empty.
			int off = recordOffsets[sectionID] + 0;
			synchronized (file)
			{
				file.seek(off);
				result = file.readByte();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return result;
	}


	private String findPrefixName(int recordID)
	{
		// Binary search over prefixIndex pairs by record id; the matching pair's second short is
		// an offset into record 21.
		int min = 0;
		int max = prefixCount - 1;
		int index = -1;
		int c = -1;
		int mid = 0;

		while ((min <= max) && (c != 0))
		{ // search
			mid = ((max - min) >> 1) + min;
			c = prefixIndex.getShort(mid * 2) - recordID;
			// On equality min still advances, but the loop ends because c is 0, and mid keeps the
			// hit.
			if (c <= 0)
				min = mid + 1;
			else if (mid > 0)
				max = mid - 1;
			else
				break; // mid = 0
		}
		if (c == 0)
			index = mid;

		// A record with no pair gets an empty prefix.
		return (index < 0 ? "" : readString(21, prefixIndex.getShort(index * 2 + 1)));
	}

	// ////////////////////////// Display Strings /////////////////////////////////////

	private static String padLeadingZero(String textValue)
	{
		// try to work out if there's a zero missing

		StringBuffer buffer = new StringBuffer(textValue);

		// A lone leading digit gets a zero in front so single-digit numbers sort with two-digit
		// ones: "5 Main" becomes "05 Main", while "12 Oak" is left alone.
		if ((buffer.length() > 0) && (buffer.charAt(0) >= '1') && (buffer.charAt(0) <= '9'))
		{
			if ((buffer.length() == 1) || ((buffer.charAt(1) < '0') || (buffer.charAt(1) > '9')))
				buffer.insert(0, '0');
		}
		else if ((buffer.length() > 2) && (Character.toUpperCase(buffer.charAt(0)) == 'E') && (buffer.charAt(1) == ' ') && (buffer.charAt(2) >= '1') && (buffer.charAt(2) <= '9'))
		{
			// The same rule applies after a leading "E ", so "E 7th" becomes "E 07th".
			if ((buffer.length() == 3) || ((buffer.charAt(3) < '0') || (buffer.charAt(3) > '9')))
				buffer.insert(2, '0');
		}

		return buffer.toString();
	}

	// /////////////////////////////////////////////////// Search Methods
	// ////////////////////////////////////////////////////////

	private static int compareKeys(String left, String right)
	{ // the result is passed back through the array
		// compare reports its result through the array, so a one-element array carries it
		// back.
		int[] result = { 0 };
		StringReader.compare(left, right, result);
		return result[0];
	}

	// /////////////////////////////////////////////////// Basic Retrieval Methods
	// ////////////////////////////////////////////////////////

	private String readString(int sectionID, int offset)
	{
		// Begins with a 24-byte read. If the decoded string fills the whole buffer, no terminator
		// was reached, so it rereads with 64 more bytes; a 30-character string takes reads of 24
		// and then 88 bytes.
		int length = 24;
		String val;
		byte[] bytes = readBytesAt(sectionID, offset, length);

		val = StringReader.fromCString(bytes);
		while (val.length() == length)
		{ // must be incomplete, note no unicode allowance!
			length += 64;
			bytes = readBytesAt(sectionID, offset, length);
			val = StringReader.fromCString(bytes);
		}

		return val;
	}

	private byte[] readBytesAt(int sectionID, int offset, int length)
	{
		// Java zeroes a new array, so bytes left unread by a short read or an IOException stay 0.
		byte[] bytes = new byte[length];
		try
		{
			int off = recordOffsets[sectionID] + offset;
			synchronized (file)
			{
				file.seek(off);
				file.read(bytes, 0, length);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return bytes;
	}

	private byte[] readRecord(int sectionID)
	{
		// Reads a whole record, using the length the constructor stored for it.
		return readBytesAt(sectionID, 0, recordLengths[sectionID]);
	}

	private Listing loadListing(int id)
	{
		// id is a raw record number here, not a view position.
		if (id >= recordTotal)
			return null;
		RecordHeader rec = new RecordHeader();

		// RecordHeader.readInto fills rec for this id from the listing table; every field below is
		// looked up through offsets it holds.
		RecordHeader.readInto(file, recordOffsets[LISTING_RECORDS], id, rec);

		Listing l = new Listing();

		l.id = id; // make sure to set ID so we can call later
		l.hidden = rec.hidden;

		l.lastName = readName(rec);
		l.firstName = readFirstName(rec);
		l.spouseName = readSpouseName(rec);

		StringBuffer addressText = new StringBuffer(64);
		String streetName = readString(15, rec.streetOffset);
		// PO box addresses put the number after the street text. All others put the house number
		// first, so 12 and "Oak St" give "12 Oak St".
		if (streetName.equalsIgnoreCase("po box"))
			addressText.append(streetName).append(' ').append(rec.houseNumber);
		else
			addressText.append(rec.houseNumber).append(' ').append(streetName);

		// A unit is added to the street only when there is a house number; otherwise
		// formatPhoneNumber appends it to the phone instead.
		if ((rec.unitOffset > 0) && (rec.houseNumber > 0))
			addressText.append(' ').append(readString(16, rec.unitOffset));
		l.street = rec.houseNumber > 0 ? addressText.toString() : "";

		l.phone = formatPhoneNumber(rec);

		String phoneNumber = "";

		if (rec.extended)
		{
			// The second phone is a zero-terminated string in a 10-byte slot of record 30, picked
			// by the entry field at byte 10.
			phoneNumber = StringReader.fromCString(readBytesAt(30, readUnsignedShortAt(EXTENDED_RECORDS, rec.spouseOrEntry * 32 + 10) * 10, 10));
			if (phoneNumber.length() > 0)
				phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
		}
		l.phone2 = phoneNumber;

		// City is filled only when a second phone was found; otherwise l.city keeps whatever
		// Listing starts with.
		if (l.phone2.length() > 0)
			l.city = readCityName(rec);

		l.postcode = readZipCode(rec);
		l.region = readCounty(rec);

		// Level, category, type, sub ids and prefix need the arrays and indexes open loads, so a
		// closed database returns listings without them.
		if (openCount > 0)
		{
			int idToUse = l.id;
			// The level is the flag byte's high nibble; a flag of 0x35 gives level 3, which marks
			// a listing as not a business.
			l.level = (byte) ((recordFlags[idToUse] >> 4) & 15);
			l.isBusiness = (l.level != 3);
			byte index = (byte) rec.categoryIndex;
			l.categoryName = categoryNames[index];
			l.categoryAbbrev = categoryAbbrevs[index];
			l.categoryCode = categoryCodes[index];
			l.type = index = (byte) rec.typeIndex;
			l.typeName = typeNames[index];
			l.typeCode = typeCodes[index];

			l.subIds = readSubIds(rec);
			l.prefix = findPrefixName(id);
		}

		return l;
	}

	private String formatPhoneNumber(RecordHeader rec)
	{
		// Hidden listings read their phone parts from ALTERNATE_PHONE_DATA.
		int dataSectionID = rec.hidden ? ALTERNATE_PHONE_DATA : PHONE_DATA;
		// The phone is stored as two shorts at rec.phoneOffset plus the last four digits in
		// rec.phoneLastFour.
		int prefix = readUnsignedShortAt(dataSectionID, rec.phoneOffset);
		int suffix = readUnsignedShortAt(dataSectionID, rec.phoneOffset + 2);

		StringBuffer buffer = new StringBuffer(24);

		// Adding 10000 keeps the leading zeros of the last four digits: 555, 123 and 4567 give
		// "555-12314567", and replacing index 7 gives "555-123-4567", while 42 ends in "-0042".
		// Index 7 lands on the added 1 only when prefix and suffix have three digits each.
		buffer.append(prefix).append('-').append(suffix).append(rec.phoneLastFour + 10000);
		buffer.setCharAt(7, '-');

		if ((rec.unitOffset > 0) && (rec.houseNumber == 0))
			buffer.append(' ').append(readString(16, rec.unitOffset));

		// A zero prefix means no phone, so the empty string is returned even though the buffer was
		// built.
		return (prefix > 0 ? buffer.toString() : "");
	}

	final public Listing getListing(int index)
	{
		// index is a position in the current view, translated to a record id before loading.
		if (index >= matchCount)
			return null;
		int id = toSortedIndex(index);
		return ((id < 0) || (id >= recordTotal)) ? null : loadListing(id);
	}

	final Listing findListingByPhone(String phone)
	{
		long keyToFind;
		int match = -1;

		try
		{
			// Anything that is not a plain decimal number returns null.
			keyToFind = Long.parseLong(phone);
		}
		catch (NumberFormatException nfe)
		{
			return null;
		} // invalid number

		// An eleven-digit number has its leading 1 removed, so 15551234567 becomes 5551234567;
		// after that only ten-digit values are searched.
		if (keyToFind >= 10000000000L) // shifting up
			keyToFind -= 10000000000L;
		if ((keyToFind < 1000000000L) || (keyToFind > 9999999999L))
			match = -1;
		else
		{
			// This 16-bit key is compared with the low half of each phoneKeys entry; the first
			// search stops at any entry with that key.
			int prefix = 0xFFFF & (int) ((keyToFind - 2000000000L) % 4000000000L);
			int min = 0;
			int max = phoneKeys.length - 1;
			long c = -1;
			int mid = 0;
			while ((min <= max) && (c != 0))
			{ // search
				mid = ((max - min) >> 1) + min;
				c = (phoneKeys[mid] & 0x0000FFFFL) - prefix;
				if (c <= 0)
					min = mid + 1;
				else if (mid > 0)
					max = mid - 1;
				else
					break; // mid = 0
			}
			if (c == 0)
			{ // narrow to extremes
				// phoneKeys is ordered by its low half, so equal keys form a run; min and max
				// widen around the hit to cover it.
				min = mid;
				max = mid + 1;
				// this loop narrows the range
				while ((min > 0) && ((phoneKeys[min - 1] & 0x0000FFFFL) - prefix == 0))
					min--;
				while ((max < phoneKeys.length) && ((phoneKeys[max] & 0x0000FFFFL) - prefix == 0))
					max++;
				max = Math.min(max, phoneKeys.length - 1);

				int index = -1;
				// now search the range by the full number
				c = -1;
				// Within the run, entries are compared by the full ten-digit number read back
				// through readPhoneKey, so the run must also be ordered by that number. Record ids
				// past recordTotal compare as 0, below any key.
				while ((min <= max) && (c != 0))
				{ // search
					mid = ((max - min) >> 1) + min;
					int recID = phoneKeys[mid] >>> 16;
					c = ((recID >= recordTotal) ? 0L : readPhoneKey(RecordHeader.read(file, recordOffsets[LISTING_RECORDS], recID))) - keyToFind;
					if (c <= 0)
						min = mid + 1;
					else if (mid > 0)
						max = mid - 1;
					else
						break; // mid = 0
				}
				if (c == 0)
					index = (phoneKeys[mid] >>> 16);

				match = index;

			}
		}

		// Only an exact full-number match loads a listing.
		return (match < 0 ? null : loadListing(match));
	}

	final String getDatabaseName()
	{
		return databaseName;
	}

	public final void setSortAndFilter(int sort, int filter, int category)
	{
		// Never forces a rebuild, so calling it with the current settings changes nothing.
		updateSortAndFilter(sort, filter, category, false);
	}

	final public void open(Context context)
	{
		// Only the first open loads the indexes; later calls just raise the count, so each open
		// needs a matching close.
		if (openCount <= 0)
		{
			recordFlags = readRecord(FLAGS_RECORD);
			categoryPairs = new ShortArray(readRecord(24));
			// Pair records are counted by shifting the data length right twice and order records
			// by shifting once, since each pair holds two values.
			categoryPairCount = categoryPairs.data.length >> 1 >> 1;
			categoryTable = new CategoryTable(readRecord(25));
			// Record 19 is the only one that may carry compression, so only it goes through
			// decodeBytes before the ad rotator gets it.
			adImages = new AdRotator(context, decodeBytes(readRecord(19), compression), readRecord(33), databaseName, "Main");
			prefixIndex = new ShortArray(readRecord(22));
			prefixCount = prefixIndex.data.length >> 1 >> 1;
			letterIndex = new ShortArray(readRecord(1));
			spouseOrder = new ShortArray(readRecord(2));
			spouseOrderInverse = new ShortArray(readRecord(3));
			spouseOrderCount = spouseOrder.data.length >> 1;
			phoneOrder = new ShortArray(readRecord(6));
			phoneOrderCount = phoneOrder.data.length >> 1;
			phoneOrderInverse = new ShortArray(readRecord(7));
			addressOrder = new ShortArray(readRecord(4));
			addressOrderInverse = new ShortArray(readRecord(5));
			addressOrderCount = addressOrder.data.length >> 1;
			// The filtered and reverse maps are sized for every record, so any filter result fits.
			identityMap = new ShortArray(recordTotal);
			filteredMap = new ShortArray(recordTotal);
			reverseMap = new ShortArray(recordTotal);
			for (int idx = 0; idx < recordTotal; idx++)
				identityMap.setShort(idx, idx);

			// make the category list, hold till end

			int listLength = readFlagByte(CATEGORIES_RECORD);
			categoryNames = new String[listLength];
			categoryAbbrevs = new String[listLength];
			categoryCodes = new String[listLength];
			// Entries start after the count byte. Each is four zero-terminated strings (id, name,
			// abbreviation, code), and each offset step adds one for the terminator. An entry
			// whose decimal id is not below the count is read but not stored, yet still counts
			// toward the total.
			int offset = 1;
			int index = 0;
			while ((offset < recordLengths[CATEGORIES_RECORD] - 2) && (index < listLength))
			{
				String id = readString(CATEGORIES_RECORD, offset);
				offset += id.length() + 1;
				String name = readString(CATEGORIES_RECORD, offset);
				offset += name.length() + 1;
				String abbrev = readString(CATEGORIES_RECORD, offset);
				offset += abbrev.length() + 1;
				String code = readString(CATEGORIES_RECORD, offset);
				offset += code.length() + 1;
				int slot = Integer.parseInt(id);
				if (slot < listLength)
				{
					categoryNames[slot] = name;
					categoryAbbrevs[slot] = abbrev;
					categoryCodes[slot] = code;
				}
				index++;
			}

			// make the type list, hold till end

			listLength = readFlagByte(TYPES_RECORD);
			typeNames = new String[listLength];
			typeCodes = new String[listLength];
			// Type entries use the same layout with three strings: id, name and code.
			offset = 1;
			index = 0;
			while ((offset < recordLengths[TYPES_RECORD] - 2) && (index < listLength))
			{
				String id = readString(TYPES_RECORD, offset);
				offset += id.length() + 1;
				String name = readString(TYPES_RECORD, offset);
				offset += name.length() + 1;
				String code = readString(TYPES_RECORD, offset);
				offset += code.length() + 1;
				int slot = Integer.parseInt(id);
				if (slot < listLength)
				{
					typeNames[slot] = name;
					typeCodes[slot] = code;
				}
				index++;
			}
			// apply filters, divides, and sorting
			openCount++;
			// force rebuilds the view because the maps were just allocated, even when sort and
			// filter are unchanged.
			updateSortAndFilter(sortOrder, currentFilter, yellowPagesCategory, true);
		}
		else
			openCount++;
	}

	final public void close(Context context)
	{
		// At zero the ad cache is saved and the indexes are released. The header, phoneKeys and
		// open file stay, so the next open reloads only what is dropped here.
		openCount--;
		if (openCount <= 0)
		{
			if (adImages != null)
			{
				adImages.saveCache(context);
				adImages = null;
			}

			// Indexes
			recordFlags = null;
			categoryPairs = null;
			categoryTable = null;
			prefixIndex = null;
			letterIndex = null;
			spouseOrder = null;
			spouseOrderInverse = null;
			phoneOrder = null;
			phoneOrderInverse = null;
			addressOrder = null;
			addressOrderInverse = null;
			identityMap = null;
			filteredMap = null;
			reverseMap = null;

			categoryNames = null;
			categoryAbbrevs = null;
			categoryCodes = null;
			typeNames = null;
			typeCodes = null;
		}
	}

	private void updateSortAndFilter(int sort, int filter, int category, boolean force)
	{
		int index = 0;
		// A nonzero category always forces the category filter and sort order 0.
		if (category != 0)
		{
			filter = CATEGORY_FILTER;
			sort = 0;
		}
		// sort is reduced modulo 4 to choose the base order map and its count.
		int i = sort % 4;
		// Nothing is rebuilt unless force is set or the sort, filter or category differs from the
		// current one.
		if (force || (sortOrder != i) || (currentFilter != filter) || (yellowPagesCategory != category))
		{
			yellowPagesCategory = category;
			sortOrder = i;
			if (sortOrder == 1)
			{
				matchCount = spouseOrderCount;
				currentMap = spouseOrder;
			}
			else if (sortOrder == 2)
			{
				matchCount = phoneOrderCount;
				currentMap = phoneOrder;
			}
			else if (sortOrder == 3)
			{
				matchCount = addressOrderCount;
				currentMap = addressOrder;
			}
			else
			{
				matchCount = recordTotal;
				currentMap = identityMap;
			}
			currentFilter = filter;
			// For any other filter, filteredMap gets each kept record's new position at that
			// record's slot, reverseMap gets each position's record, and filteredMap becomes the
			// current map.
			if (currentFilter != IDENTITY_FILTER)
			{ // composite
				// Setting reverseMap to -1 marks positions that no kept record fills.
				for (i = reverseMap.data.length - 1; i >= 0; i--)
					reverseMap.data[i] = -1;
				if (currentFilter == CATEGORY_FILTER)
				{
					i = categoryPairCount - 1;
					if (yellowPagesCategory == 0)
					{
						// Category 0 maps every pair in pair order.
						while (index <= i)
						{
							filteredMap.setShort(categoryPairs.getShort(index * 2 + 1), 0 + index);
							reverseMap.setShort(0 + index, categoryPairs.getShort(index * 2 + 1));
							index++;
						}
					}
					else
					{ // assign only category filtered listings
						int minimum = 0;
						int maximum = i;
						int middle = 0;
						int c = -1;

						// categoryPairs is sorted by category id, so a binary search finds one entry
						// and the loops below widen it to the full run.
						while ((minimum <= maximum) && (c != 0))
						{ // search
							middle = (maximum - minimum) / 2 + minimum;
							c = categoryPairs.getShort(middle * 2) - yellowPagesCategory;
							if (c <= 0)
								minimum = middle + 1;
							else if (middle > 0)
								maximum = middle - 1;
							else
								break; // mid = 0
						}
						// search for conjunct result matches
						if (c == 0)
						{
							// The search stops at any matching pair, so both ends are widened by
							// stepping: categories 3,3,5,5,5,8 searched for 5 give index1 2,
							// index2 4, matchCount 3 and positions 0 to 2.
							int index1 = middle, index2 = middle;

							while ((index1 > 0) && (categoryPairs.getShort((index1 - 1) * 2) == yellowPagesCategory))
								index1--;

							while ((index2 < categoryPairCount - 1) && (categoryPairs.getShort((index2 + 1) * 2) == yellowPagesCategory))
								index2++;
							matchCount = index2 - index1 + 1;
							for (index = index1; index <= index2; index++)
							{
								filteredMap.setShort(categoryPairs.getShort(index * 2 + 1), index - index1);
								reverseMap.setShort(index - index1, categoryPairs.getShort(index * 2 + 1));
							}
						}
						else
							// no items found
							matchCount = 0;
					}
				}
				else
				{
					// Level filter: walks the base order chosen above and keeps records whose flag
					// high nibble equals the filter, so kept positions stay in that order.
					for (i = 0; i < matchCount; i++)
						if (currentFilter == ((byte) (recordFlags[currentMap.getShort(i)] >> 4) & 15))
						{
							filteredMap.setShort(currentMap.getShort(i), index);
							reverseMap.setShort(index++, currentMap.getShort(i));
						}

					matchCount = index;
				}
				currentMap = filteredMap;
			}
		}
	}

	final void setCurrentFilter(int filter)
	{
		// Passes category 0 so updateSortAndFilter does not replace the filter with
		// CATEGORY_FILTER.
		setSortAndFilter(this.sortOrder, filter, 0);
	}

	final int readStatistic(int index)
	{
		// Statistics are consecutive unsigned shorts in record 18, two bytes per index.
		return (readUnsignedShortAt(STATISTICS_RECORD, index * 2));
	}

	final void setFilter(int usersCatID)
	{
		setSortAndFilter(sortOrder, CATEGORY_FILTER, usersCatID);
	}

	final public void restoreState(Bundle state)
	{
		// Missing keys keep the current values; the forced rebuild needs the indexes loaded by
		// open.
		sortOrder = state.getInt("_sortOrder", sortOrder);
		currentFilter = state.getInt("_currentFilter", currentFilter);
		yellowPagesCategory = state.getInt("_currentYellowPagesCategory", yellowPagesCategory);
		updateSortAndFilter(sortOrder, currentFilter, yellowPagesCategory, true);
	}

	public final void saveState(Bundle state)
	{
		state.putInt("_sortOrder", sortOrder);
		state.putInt("_currentFilter", currentFilter);
		state.putInt("_currentYellowPagesCategory", yellowPagesCategory);
	}

	final boolean readRecordAt(int index, RecordHeader rec)
	{
		// Values below matchCount are view positions; larger values are used unchanged as record
		// ids, and anything at or past recordTotal returns false.
		if (index < matchCount)
			index = toSortedIndex(index);
		if (index >= recordTotal)
			return false;
		RecordHeader.readInto(file, recordOffsets[LISTING_RECORDS], index, rec);
		return true;
	}

	final boolean matchesPrefix(int index, String prefix)
	{
		int count = prefix.length();
		if (count == 0)
			return false;

		RecordHeader rec = new RecordHeader();
		if (!readRecordAt(index, rec))
			return false;
		
		String key = readName(rec);
		String firstName = readFirstName(rec);
		String secondary = firstName;
		
		// In spouse order the secondary name is the spouse name, falling back to the first name
		// when that is empty.
		if ((sortOrder == 1) && ((secondary = readSpouseName(rec)) == null || secondary.length() == 0))
			secondary = firstName;
		String left = key.toLowerCase();
		String right = secondary.toLowerCase();
		int result = -1;
		// result starts at -1, so only a compare that gives 0 makes this return true.
		if ((left.length() > 0) && (left.charAt(0) == prefix.charAt(0)))
			result = StringReader.compare(prefix, left, count);
		if (result != 0)
			if ((right.length() > 0) && (right.charAt(0) == prefix.charAt(0)))
				result = StringReader.compare(prefix.substring(1), left, count - 1);

		return (result == 0);
	}

	final boolean findLetterRange(String prefix, int[] index)
	{
		// Only letters A to Z or a to z land in 0 to 25; anything else returns false.
		int letter = prefix.charAt(0); // offset letter
		if ((letter < 'A') || (letter > 'Z'))
			letter -= 'a'; // if lowercase
		else
			letter -= 'A';

		if ((letter < 0) || (letter > 25))
			return (false);

		// letterIndex gives the first record id for the letter; the start walks forward while
		// resolveIndex gives 0xFFFF, the value this code treats as absent from the view.
		int recordMinimum = letterIndex.getShort(letter);
		int recordMaximum = 0xFFFF;
		int sortedMinimum = recordMaximum; // default no match
		while (recordMinimum < recordTotal && (sortedMinimum = resolveIndex(recordMinimum)) == 0xFFFF)
			recordMinimum++;
		if (sortedMinimum == 0xFFFF)
			return false; // not found
		// find max
		recordMaximum = letterIndex.getShort(letter + 1);
		int sortedMaximum = 0xFFFF;
		if ((recordMaximum > 0) && (recordMaximum != 0xFFFF))
			recordMaximum--;
		for (; recordMaximum >= recordMinimum; recordMaximum--)
			if ((sortedMaximum = resolveIndex(recordMaximum)) != 0xFFFF)
				break;
		if (sortedMaximum == 0xFFFF || sortedMinimum > sortedMaximum)
			return false; // not found

		// now search!
		int searchLen = prefix.length();
		// A one-letter prefix needs no name comparison; the whole letter range is returned.
		if (searchLen == 1)
		{ // i.e. one char only
			index[0] = sortedMinimum;
			index[1] = sortedMaximum;
			return true;
		}

		prefix = prefix.toLowerCase();
		boolean found = false;
		int i;
		RecordHeader currentRecord = new RecordHeader();
		while (true)
		{
			// Binary search inside the letter range for any position whose name compares equal to
			// the prefix.
			i = sortedMinimum + ((sortedMaximum - sortedMinimum) + 1 >> 1);
			if (!readRecordAt(i, currentRecord))
				break;
			int cp = StringReader.compare(prefix, readName(currentRecord), searchLen);
			if (cp == 0)
			{ // found first char match
				found = true;
				break;
			}

			if ((sortedMinimum >= sortedMaximum) // continue loop?
					|| (cp < 0))
			{ // not yet found
				if (sortedMinimum >= sortedMaximum)
					break;
				sortedMaximum = i - 1;
			}
			else
				sortedMinimum = i + 1;
		}
		// now narrow range to find chunk
		if (found)
		{
			// Two further binary searches move the lower bound down and the upper bound up to the
			// edges of the run of matches; index receives both inclusive ends.
			int lowerBound = i;
			while (sortedMinimum < lowerBound)
			{
				int m = sortedMinimum + ((lowerBound - sortedMinimum) >> 1);
				if (!readRecordAt(m, currentRecord))
					break;
				int c = StringReader.compare(prefix, readName(currentRecord), searchLen);
				if (c == 0)
					lowerBound = m;
				else if (c > 0)
					sortedMinimum = m + 1;
			}
			index[0] = sortedMinimum;
			// now for the higher range
			int upperStart = i;
			while (upperStart < sortedMaximum)
			{
				int m = upperStart + ((sortedMaximum - upperStart + 1) >> 1);
				if (!readRecordAt(m, currentRecord))
					break;
				int c = StringReader.compare(prefix, readName(currentRecord), searchLen);
				if (c == 0)
					upperStart = m;
				else if (c < 0)
					sortedMaximum = m - 1;
			}
			index[1] = sortedMaximum;
		}
		return found;
	}

	/**
	 * Returns 514 when stepping forward from past the end, 533 when the steps would leave the
	 * list, and 0 after storing the resulting position in baseIndex[0].
	 */
	protected final int scanIndex(int[] baseIndex, int steps, short direction)
	{
		int distance = baseIndex[0];
		if (distance >= matchCount)
			if (direction == 1)
				return 514; // past the end
			else
				// direction = -1
				distance = matchCount - 1;

		// A negative start is clamped to position 0.
		if (distance < 0)
			distance = 0;
		// startPoint counts the positions left in the chosen direction, the current one included;
		// with matchCount 10, position 8 and direction 1 it is 2, so one step ends at 9 and two
		// steps return 533.
		int startPoint;
		if (direction == 1)
			startPoint = matchCount - distance;
		else
			startPoint = distance + 1;
		int pow = startPoint;
		while (pow > 0)
		{
			pow--;
			baseIndex[0] = distance;
			if (steps == 0)
				return 0;
			distance += direction;
			steps--;
		}
		return 533;
	}

	final boolean findMatchRange(String prefix, int[] matchRange, boolean[] isExactMatch)
	{
		// determines the position of the closest match for the prefix in the
		// current order and whether the match covers the whole prefix
		int left = 0;
		int right;
		int c = 0;
		int index;
		int rightEdge;
		int leftEdge;
		RecordHeader rec = new RecordHeader();
		int[] mid = new int[1];
		int[] search = new int[1];
		StringBuffer buffer = new StringBuffer();
		// An empty prefix reports an exact match but no range.
		if ((prefix == null) || (prefix.length() == 0))
		{
			isExactMatch[0] = true;
			return false;
		}
		right = matchCount;
		if (right == 0)
			return false;
		// Address keys are padded by fillDisplayBuffer, so the prefix is padded the same way
		// before comparing.
		if (sortOrder == 3)
			prefix = padLeadingZero(prefix);
		// Lower-bound binary search over view positions: when the prefix sorts after a record's
		// key the search moves right past mid, and empty keys count as below the prefix. With
		// matchCount 8 the first probe is position 4.
		while (right > 0)
		{
			index = right >> 1;
			mid[0] = left + index;
			if (!readRecordAt(mid[0], rec))
				break;
			fillDisplayBuffer(rec, buffer);
			c = (buffer.length() != 0) ? StringReader.compare(prefix, buffer.toString()) : 1;
			if (c > 0)
			{
				left = mid[0] + 1;
				right -= index + 1;
			}
			else
				right = index;
		}
		// If the last probe was still below the prefix, the nearest candidate is the next
		// position.
		if (c > 0)
			mid[0]++; // found nearest match above
		search[0] = mid[0];
		rightEdge = 0;
		// scanIndex with zero steps only checks that mid is inside the view. rightEdge and
		// leftEdge hold compareKeys results for the candidate and the position before it, and a
		// value equal to the prefix length counts as a full match.
		if ((scanIndex(mid, 0, (short) 1) == 0) && readRecordAt(mid[0], rec))
		{
			fillDisplayBuffer(rec, buffer);
			if (buffer.length() != 0)
				rightEdge = compareKeys(prefix, buffer.toString());
		}
		search[0] = mid[0] - 1;
		if ((mid[0] != 0) && (scanIndex(search, 0, (short) -1) == 0))
		{
			leftEdge = 0;
			if (readRecordAt(search[0], rec))
			{
				fillDisplayBuffer(rec, buffer);
				if (buffer.length() > 0)
					leftEdge = compareKeys(prefix, buffer.toString());
			}
			// When the earlier entry matches at least as well, the range start walks back while
			// the comparison value stays the same.
			if (rightEdge <= leftEdge)
			{
				// Both zero means neither neighbour matches any part of the prefix.
				if ((rightEdge == 0) && (leftEdge == 0))
				{
					isExactMatch[0] = false;
					return false;
				}
				matchRange[0] = search[0];
				while (scanIndex(search, 1, (short) -1) == 0)
				{
					if (!readRecordAt(search[0], rec))
						return false;
					fillDisplayBuffer(rec, buffer);
					if (((buffer.length() > 0) ? compareKeys(prefix, buffer.toString()) : 0) != leftEdge)
						break;
					matchRange[0] = search[0];
				}

				isExactMatch[0] = (leftEdge == prefix.length());
				return true;
			}
			isExactMatch[0] = (rightEdge == prefix.length());
			matchRange[0] = mid[0];
			return true;
		}
		// At position 0 only the candidate itself can match.
		if (rightEdge > 0)
		{ // found nearest match above
			matchRange[0] = mid[0];
			isExactMatch[0] = (rightEdge == prefix.length());
			return true;
		}
		isExactMatch[0] = false;
		return false; // not found, no match value
	}

	final int getDataVersion()
	{
		return header.recordSize + 13879;
	}

	final String getDatabaseDate()
	{
		return header.date;
	}

	final String getDatabaseEdition()
	{
		return header.edition;
	}

	final String getDatabaseUrl()
	{
		return header.url;
	}

	final long readPhoneKey(RecordHeader rec)
	{
		// A zero last four returns 0, which findListingByPhone never takes as a match, since it
		// only searches values of at least 1000000000.
		if (rec.phoneLastFour == 0)
			return 0;

		int dataSectionID = rec.hidden ? ALTERNATE_PHONE_DATA : PHONE_DATA;

		// Rebuilds the ten-digit number: 555, 123 and 4567 give 5550000000 + 1230000 + 4567 =
		// 5551234567.
		return readUnsignedShortAt(dataSectionID, rec.phoneOffset) * 10000000L + readUnsignedShortAt(dataSectionID, rec.phoneOffset + 2) * 10000L + rec.phoneLastFour;
	}

	public final int resolveIndex(int index)
	{
		// A filtered view reads reverseMap; otherwise the inverse map of the sort order is used,
		// and sort 0 returns index unchanged.
		if (currentFilter != IDENTITY_FILTER)
			index = reverseMap.getShort(index);
		else
			// get the original index -> normal
		if (sortOrder == 1)
			index = spouseOrderInverse.getShort(index);
		else if (sortOrder == 2)
			index = phoneOrderInverse.getShort(index);
		else if (sortOrder == 3)
			index = addressOrderInverse.getShort(index);

		return index;
	}


	// fills the buffer with the sort key of the record for the current order
	private int fillDisplayBuffer(RecordHeader rec, StringBuffer buffer)
	{
		// Returns a code for the field used, 2 to 4, or 5 with an empty buffer when the record has
		// none; the callers here use only the buffer.
		if (sortOrder == 0)
		{ // name, then first name
			if (rec.nameOffset > 0)
			{
				buffer.setLength(0);
				buffer.append(readName(rec));
				return 2;
			}

			if (rec.firstNameOffset > 0)
			{
				buffer.setLength(0);
				buffer.append(readFirstName(rec));
				return 3;
			}
		}
		else if (sortOrder == 1)
		{ // name, then spouse name, then first name
			if (rec.nameOffset > 0)
			{
				buffer.setLength(0);
				buffer.append(readName(rec));
				return 2;
			}
			if (rec.spouseOrEntry > 0)
			{
				buffer.setLength(0);
				buffer.append(readSpouseName(rec));
				return 3;
			}

			if (rec.firstNameOffset > 0)
			{
				buffer.setLength(0);
				buffer.append(readFirstName(rec));
				return 4;
			}
		}
		else if (sortOrder == 3)
		{
			if (rec.streetOffset > 0)
			{
				buffer.setLength(0);
				// Street keys go through padLeadingZero, matching the prefix padding in
				// findMatchRange.
				buffer.append(padLeadingZero(readString(15, rec.streetOffset)));
				return 2;
			}
		}
		else if ((sortOrder == 2) && (rec.phoneOffset > 0))
		{ // phone
			buffer.setLength(0);
			buffer.append(formatPhoneNumber(rec));
			return 2;
		}
		
		// Reached when no field applies, including phone order with no phone offset.
		buffer.setLength(0);
		return 5;
	}

	public final ArrayList listUsedImages()
	{
		ArrayList imageURLList = new ArrayList<>();
		if (adImages != null)
		{
			// Collects the banner images at widths 320 and 480 for each ad, skipping nulls; the
			// list is empty while the database is closed.
			for (int i = 0; i < adImages.adCount; i++)
			{
				if (adImages.getBannerImage(i, 320) != null)
					imageURLList.add(adImages.getBannerImage(i, 320));
				if (adImages.getBannerImage(i, 480) != null)
					imageURLList.add(adImages.getBannerImage(i, 480));
			}
		}
		return imageURLList;
	}
}
