package com.nortetec.elist;

/**
 * A fixed-layout record: two shorts, a 12-byte field, two bytes, three 14-byte fields, two 48-byte
 * strings and three 4-byte colors.
 */
final class ListingRecord
{	
	protected long offsetA, offsetB, offsetC, offsetD;
	protected short widthCode, heightCode;
	protected byte kind, flags;
	protected int primaryColor, secondaryColor, tertiaryColor;
	protected String title, subtitle;
	
	ListingRecord(String argTitle, String argSubTitle)
	{
		widthCode = 0; 
		heightCode = 0;
		offsetA = 0;
		// Default record has kind 4, flags 1, and colors 0x00FF0000 then 0x00FFFFFF twice.
		kind = 4;
		offsetB = 0;
		offsetC = 0;
		offsetD = 0;

		title = argTitle;
		subtitle = argSubTitle;
		primaryColor = 0x00FF0000;
		secondaryColor = 0x00FFFFFF;
		tertiaryColor = 0x00FFFFFF;
		flags = 1;
	}

	/**
	 * Copies field by field; both strings are shared with the source record.
	 */
	ListingRecord(ListingRecord other)
	{
		widthCode = other.widthCode; 
		heightCode = other.heightCode;
		offsetA = other.offsetA;
		kind = other.kind;
		offsetB = other.offsetB;
		offsetC = other.offsetC;
		offsetD = other.offsetD;

		title = other.title;
		subtitle = other.subtitle;
		primaryColor = other.primaryColor;
		secondaryColor = other.secondaryColor;
		tertiaryColor = other.tertiaryColor;
		flags = other.flags;
	}
	
	/**
	 * The buffer must hold the whole fixed layout, and each field starts at its fixed offset.
	 */
	ListingRecord(byte[] rawData)
	{
		int offset = 0;
		widthCode =  (short) ShortArray.bytesToShort(rawData[offset++], rawData[offset++]);
		heightCode = (short) ShortArray.bytesToShort(rawData[offset++], rawData[offset++]);
		offsetA = StringReader.parsePhoneKey(StringReader.fromCString(rawData, offset));
		offset += 12;
		kind = rawData[offset++];
		flags = rawData[offset++];
		offsetB = StringReader.parsePhoneKey(StringReader.fromCString(rawData, offset));
		offset += 14;
		offsetC = StringReader.parsePhoneKey(StringReader.fromCString(rawData, offset));
		offset += 14;
		offsetD = StringReader.parsePhoneKey(StringReader.fromCString(rawData, offset));
		offset += 14;
		title = StringReader.fromCString(rawData, offset);
		offset += 48;
		subtitle = StringReader.fromCString(rawData, offset);
		offset += 48;
		primaryColor = (int) ShortArray.bytesToLong(rawData[offset], rawData[offset + 1], rawData[offset + 2], rawData[offset + 3]); 
		offset += 4;
		secondaryColor = (int) ShortArray.bytesToLong(rawData[offset], rawData[offset + 1], rawData[offset + 2], rawData[offset + 3]); 
		offset += 4;
		tertiaryColor = (int) ShortArray.bytesToLong(rawData[offset], rawData[offset + 1], rawData[offset + 2], rawData[offset + 3]); 
		offset += 4;
	}

}
