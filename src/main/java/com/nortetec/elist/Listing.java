package com.nortetec.elist;

/**
 * One listing as ListingDatabase.loadListing reads it. Readers know some values under more than
 * one name; loadListing fills each name of a value:
 * <ul>
 * <li>name, lastName: the last (or business) name</li>
 * <li>address, firstName: the first name (the rows show "name, address")</li>
 * <li>addressSuffix, extraAddress, spouseName, partnerName, secondName: the spouse's name</li>
 * <li>street, sortKey: house number, street and unit</li>
 * <li>phone, phoneNumber: the phone; formattedPhone, phone2: the second phone</li>
 * <li>cityName, city, street2; zipCode, postcode; county, region</li>
 * <li>id, index, code: the record id; level, category: 1 commercial, 2 mosdos, 3 residential,
 * 4 shuls; type: the type index (typeName, typeCode)</li>
 * <li>prefixName, prefix: the title before the name</li>
 * </ul>
 * The file holds no suffix, e-mail, website, note or second-phone label: they stay empty.
 */
public final class Listing
{
	public int id, index, code, type;
	public boolean hidden, isBusiness, isWork;
	public byte level, category;

	public String name = "", lastName = "";
	public String address = "", firstName = "";
	public String addressSuffix = "", extraAddress = "", spouseName = "", partnerName = "", secondName = "";
	public String street = "", sortKey = "", street2 = "";
	public String phone = "", phoneNumber = "", formattedPhone = "", phone2 = "";
	public String cityName = "", city = "", zipCode = "", postcode = "", county = "", region = "";
	public String categoryName = "", categoryAbbrev = "", categoryCode = "", typeName = "", typeCode = "";
	public String prefixName = "", prefix = "";
	public String suffix = "", email = "", website = "", note = "", phone2Label = "";
	public int[] subIds;

	public final String getCity()
	{
		return city;
	}

	/**
	 * Keeps only the digits: "(555) 123-4567" gives "5551234567". An 11-digit number that starts
	 * with 1 loses that 1, as in findListingByPhone, so "+1 555-123-4567" gives the same.
	 */
	public static String normalizeNumber(String number)
	{
		StringBuilder digits = new StringBuilder();
		if (number != null)
			for (int i = 0; i < number.length(); i++)
				if (Character.isDigit(number.charAt(i)))
					digits.append(number.charAt(i));
		if (digits.length() == 11 && digits.charAt(0) == '1')
			digits.deleteCharAt(0);
		return digits.toString();
	}
}
