package com.nortetec.elist;

/**
 * One listing as ListingDatabase.loadListing reads it:
 * <ul>
 * <li>lastName: the last (or business) name; firstName; spouseName</li>
 * <li>street: house number, street and unit; city, postcode, region</li>
 * <li>phone; phone2: the second phone</li>
 * <li>id: the record id; level: 1 commercial, 2 mosdos, 3 residential, 4 shuls; type: the type
 * index (typeName, typeCode)</li>
 * <li>prefix: the title before the name</li>
 * </ul>
 * The file holds no suffix, e-mail, website, note or second-phone label: they stay empty.
 */
public final class Listing
{
	public int id, type;
	public boolean hidden, isBusiness;
	public byte level;

	/**
	 * Strings start empty, never null, so fields the file lacks can be shown as they are.
	 */
	public String lastName = "", firstName = "", spouseName = "";
	public String street = "", city = "", postcode = "", region = "";
	public String phone = "", phone2 = "";
	public String categoryName = "", categoryAbbrev = "", categoryCode = "", typeName = "", typeCode = "";
	public String prefix = "";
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
		// Only an 11-digit number starting with 1 loses it: "15551234567" gives "5551234567". Ten
		// digits are kept as they are, and null gives "".
		if (digits.length() == 11 && digits.charAt(0) == '1')
			digits.deleteCharAt(0);
		return digits.toString();
	}
}
