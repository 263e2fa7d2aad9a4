package com.nortetec.elist;

public final class CategoryTable {

	int count;
	Category categories[];

	/**
	 * Each record is 18 bytes: a big-endian 16-bit code, then the label read from offset 2.
	 * Trailing bytes that do not fill a whole record are ignored.
	 */
	CategoryTable(byte[] buffer) {
		count = buffer.length / 18;
		categories = new Category[count];

		for(int idx = 0, offset = 0; idx < count; offset += 18, idx ++) 
		{
			int code = ShortArray.bytesToShort(buffer[offset], buffer[offset + 1]);
			String category = StringReader.fromCString(buffer, offset + 2);
			categories[idx] = new Category(code, category);
		}
	}

	/**
	 * The inverse of the split in CategoryAdapter, e.g. packCode(1, 3, 0) = 0x0830. Parts are not
	 * masked, so values that are too large run into the higher fields.
	 */
	static int packCode(int cat, int sub, int r) {
		return cat << 11 | sub << 4 | r;
	}

	private String findLabel(int categoryCode) {

		// Returned when no category has exactly this code.
		String label = "Error";
		for(int i = 0; i < categories.length; i++) {
			if(categories[i].getCode() == categoryCode) {
				label = categories[i].label;
				break;
			}
		}

		return label;
	}

	/**
	 * @param categoryCode encoded category code as category(5) | subCategory(7) | roll up (4)
	 * @return Label of the sub category, followed by the roll up label if a roll up is set, or "None" if no sub category is set.
	 */
	public final String describeCode(int categoryCode) {
		
		// The 0xfff0 mask clears the roll-up bits to find the parent subcategory, e.g. 0x0835
		// looks up 0x0830 and then 0x0835.
		if(categoryCode != 0 && (categoryCode>>4 & 0x7f)!= 0) 			
			return (categoryCode & 0xF) == 0 
					? findLabel(categoryCode) 
					: String.format("%s | %s"
							,findLabel(categoryCode & 0xfff0)
							,findLabel(categoryCode));
		else
			return "None" ;
	}
}
