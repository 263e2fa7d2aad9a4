package com.nortetec.elist;

/**
 * An ad, a fixed-layout record: the banner id and the advertised listing's id (two shorts), the
 * listing's phone (12 bytes), the weight and flags (two bytes), three phones whose listings bring
 * the ad up (14 bytes each), two 48-byte strings and three 4-byte colors.
 */
final class ListingRecord
{	
	protected long listingPhone, matchPhoneA, matchPhoneB, matchPhoneC;
	protected short bannerId, listingId;
	protected byte weight, flags;
	protected int primaryColor, secondaryColor, tertiaryColor;
	protected String title, subtitle;
	
	ListingRecord(String argTitle, String argSubTitle)
	{
		bannerId = 0; 
		listingId = 0;
		listingPhone = 0;
		// Default record has weight 4, flags 1, and colors 0x00FF0000 then 0x00FFFFFF twice.
		weight = 4;
		matchPhoneA = 0;
		matchPhoneB = 0;
		matchPhoneC = 0;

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
		bannerId = other.bannerId; 
		listingId = other.listingId;
		listingPhone = other.listingPhone;
		weight = other.weight;
		matchPhoneA = other.matchPhoneA;
		matchPhoneB = other.matchPhoneB;
		matchPhoneC = other.matchPhoneC;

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
		bannerId =  (short) ShortArray.bytesToShort(rawData[offset++], rawData[offset++]);
		listingId = (short) ShortArray.bytesToShort(rawData[offset++], rawData[offset++]);
		listingPhone = StringReader.parsePhoneKey(StringReader.fromCString(rawData, offset));
		offset += 12;
		weight = rawData[offset++];
		flags = rawData[offset++];
		matchPhoneA = StringReader.parsePhoneKey(StringReader.fromCString(rawData, offset));
		offset += 14;
		matchPhoneB = StringReader.parsePhoneKey(StringReader.fromCString(rawData, offset));
		offset += 14;
		matchPhoneC = StringReader.parsePhoneKey(StringReader.fromCString(rawData, offset));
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
