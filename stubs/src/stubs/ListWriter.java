/*
 * Stand-in for the publisher's directory builder: writes a ".list" directory file, as
 * com.nortetec.elist.ListingDatabase reads it, from a small plain-text source (see
 * stubs/data/maplewood.txt for the line formats). Sort orders use the app's own collation
 * (StringReader.compare) and the address order's key padding, so the lookups agree.
 * Run: java -cp target/classes stubs.ListWriter stubs/data/maplewood.txt stubs/data/maplewood.list
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public final class ListWriter
{
	static final int RECORD_SIZE = 32; // com.nortetec.elist.RecordHeader.SIZE

	/** One listing (or ad) line: its key=value fields. */
	static final class Item
	{
		final Map<String, String> f = new HashMap<>();
		boolean hidden;
		int id;

		String get(String key)
		{
			String v = f.get(key);
			return v == null ? "" : v;
		}
	}

	/** A string section: zero-terminated strings, offset 0 is the empty string. */
	static final class Pool
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final Map<String, Integer> offsets = new HashMap<>();
		final int align;

		Pool(int align)
		{
			this.align = align;
			pad();
		}

		private void pad()
		{
			do
				out.write(0);
			while (out.size() % align != 0);
		}

		/** Offset of s (divided by align), 0 for the empty string. */
		int add(String s)
		{
			if (s.isEmpty())
				return 0;
			Integer at = offsets.get(s);
			if (at == null)
			{
				at = out.size() / align;
				offsets.put(s, at);
				out.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
				pad();
			}
			return at;
		}
	}

	public static void main(String[] args) throws Exception
	{
		List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
		try (OutputStream out = new FileOutputStream(args[1]))
		{
			write(lines, out);
		}
	}

	private static Object call(String className, String name, Object... args)
	{
		try
		{
			Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++)
				types[i] = args[i].getClass();
			Method m = Class.forName(className).getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(null, args);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static int collate(String a, String b)
	{
		return (Integer) call("com.nortetec.elist.StringReader", "compare", a, b);
	}

	private static Comparator<Item> by(String... keys)
	{
		return (a, b) -> {
			for (String k : keys)
			{
				int c = collate(a.get(k), b.get(k));
				if (c != 0)
					return c;
			}
			return Boolean.compare(a.hidden, b.hidden);
		};
	}

	/** The street key of the address order: ListingDatabase.padLeadingZero's rule ("5th" is "05th"). */
	static String padLeadingZero(String s)
	{
		int at = (s.length() > 2 && Character.toUpperCase(s.charAt(0)) == 'E' && s.charAt(1) == ' ') ? 2 : 0;
		boolean single = s.length() > at && s.charAt(at) >= '1' && s.charAt(at) <= '9'
				&& (s.length() == at + 1 || s.charAt(at + 1) < '0' || s.charAt(at + 1) > '9');
		return single ? s.substring(0, at) + '0' + s.substring(at) : s;
	}

	/** The yellow-pages code cat.sub.rollup, packed as CategoryTable.packCode does. */
	static int code(String dotted)
	{
		String[] p = dotted.trim().split("\\.");
		return Integer.parseInt(p[0]) << 11 | Integer.parseInt(p[1]) << 4 | Integer.parseInt(p[2]);
	}

	private static Item parse(String line)
	{
		Item item = new Item();
		String[] parts = line.split("\\|");
		for (int i = 1; i < parts.length; i++)
		{
			int eq = parts[i].indexOf('=');
			item.f.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
		}
		return item;
	}

	private static byte[] fixed(String s, int size)
	{
		byte[] b = new byte[size];
		byte[] src = s.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(src, 0, b, 0, Math.min(src.length, size));
		return b;
	}

	private static byte[] shorts(int[] values)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int v : values)
		{
			b.write(v >> 8);
			b.write(v);
		}
		return b.toByteArray();
	}

	private static int[] inverse(List<Item> order, int total)
	{
		int[] inv = new int[total];
		java.util.Arrays.fill(inv, 0xFFFF);
		for (int i = 0; i < order.size(); i++)
			inv[order.get(i).id] = i;
		return inv;
	}

	private static int[] ids(List<Item> order)
	{
		int[] r = new int[order.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = order.get(i).id;
		return r;
	}

	private static long phoneKey(String phone)
	{
		return phone.isEmpty() ? 0 : Long.parseLong(phone.replace("-", ""));
	}

	public static void write(List<String> lines, OutputStream target) throws IOException
	{
		Map<String, String> header = new HashMap<>();
		String[] headerNames = new String[16];
		LinkedHashMap<Integer, String[]> categories = new LinkedHashMap<>(), types = new LinkedHashMap<>();
		Map<String, Integer> categoryIds = new HashMap<>(), typeIds = new HashMap<>();
		List<int[]> ypCodes = new ArrayList<>();
		List<String> ypLabels = new ArrayList<>();
		List<Item> items = new ArrayList<>(), ads = new ArrayList<>();

		for (String line : lines)
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] p = line.split("\\|");
			switch (p[0])
			{
			case "header":
				header.putAll(parse(line).f);
				break;
			case "filter": // filter|number|name
				headerNames[Integer.parseInt(p[1])] = p[2];
				break;
			case "category": // category|index|name|abbrev|code
				categories.put(Integer.parseInt(p[1]), new String[] { p[2], p[3], p[4] });
				categoryIds.put(p[2], Integer.parseInt(p[1]));
				break;
			case "type": // type|index|name|code
				types.put(Integer.parseInt(p[1]), new String[] { p[2], p[3] });
				typeIds.put(p[2], Integer.parseInt(p[1]));
				break;
			case "yp": // yp|cat.sub.rollup|label
				ypCodes.add(new int[] { code(p[1]) });
				ypLabels.add(p[2]);
				break;
			case "listing":
				Item item = parse(line);
				items.add(item);
				if (!item.get("alt").isEmpty())
				{ // the alternate name is a record of its own, names from 10, phone from 14
					Item alt = new Item();
					alt.f.putAll(item.f);
					alt.f.put("last", item.get("alt"));
					alt.hidden = true;
					items.add(alt);
				}
				break;
			case "ad":
				ads.add(parse(line));
				break;
			default:
				throw new IOException("Unknown line: " + line);
			}
		}

		// record order: last name, first name (sort order 0 reads records in id order)
		items.sort(by("last", "first", "spouse"));
		int total = items.size();
		Map<String, Item> byKey = new HashMap<>();
		for (int i = 0; i < total; i++)
		{
			Item it = items.get(i);
			it.id = i;
			it.f.put("secondary", it.get("spouse").isEmpty() ? it.get("first") : it.get("spouse"));
			it.f.put("streetKey", padLeadingZero(it.get("street")));
			it.f.put("houseKey", String.format("%05d", it.get("house").isEmpty() ? 0 : Integer.parseInt(it.get("house"))));
			if (!it.hidden && !it.get("key").isEmpty())
				byKey.put(it.get("key"), it);
		}

		Pool altNames = new Pool(1), names = new Pool(1), firsts = new Pool(1), streets = new Pool(1), units = new Pool(1),
				spouses = new Pool(1), prefixes = new Pool(1), cities = new Pool(8), zips = new Pool(4), counties = new Pool(4);
		Map<String, Integer> phonePairs = new HashMap<>(), altPhonePairs = new HashMap<>();
		ByteArrayOutputStream phones = new ByteArrayOutputStream(), altPhones = new ByteArrayOutputStream(),
				phones2 = new ByteArrayOutputStream(), extended = new ByteArrayOutputStream(), records = new ByteArrayOutputStream();
		phones.write(new byte[4], 0, 4);
		altPhones.write(new byte[4], 0, 4);
		phones2.write(new byte[10], 0, 10);
		byte[] flags = new byte[total];
		int[] stats = new int[23];
		List<int[]> sorted = new ArrayList<>(), prefixIndex = new ArrayList<>();
		List<long[]> phoneKeys = new ArrayList<>();
		int extendedCount = 0;

		for (Item it : items)
		{
			int level = Integer.parseInt(it.get("level"));
			flags[it.id] = (byte) (level << 4);
			stats[2 + level]++;

			String phone = it.get("phone");
			int phoneAt = 0, last4 = 0;
			if (!phone.isEmpty())
			{
				String[] d = phone.split("-");
				Map<String, Integer> pairs = it.hidden ? altPhonePairs : phonePairs;
				ByteArrayOutputStream pdata = it.hidden ? altPhones : phones;
				String pair = d[0] + "-" + d[1];
				if (!pairs.containsKey(pair))
				{
					pairs.put(pair, pdata.size());
					pdata.write(shorts(new int[] { Integer.parseInt(d[0]), Integer.parseInt(d[1]) }), 0, 4);
				}
				phoneAt = pairs.get(pair);
				last4 = Integer.parseInt(d[2]);
				if (!it.hidden)
				{
					long full = phoneKey(phone);
					phoneKeys.add(new long[] { it.id, 0xFFFF & (int) ((full - 2000000000L) % 4000000000L), full });
				}
			}

			String[] yp = it.get("yp").isEmpty() ? new String[0] : it.get("yp").split(",");
			int[] subIds = new int[8];
			TreeSet<Integer> codes = new TreeSet<>();
			for (int i = 0; i < yp.length; i++)
			{
				subIds[i] = code(yp[i]);
				codes.add(subIds[i]);
				if ((subIds[i] & 0xF) != 0) // a roll-up is listed under its subcategory too
					codes.add(subIds[i] & 0xFFF0);
			}
			for (int c : codes)
				sorted.add(new int[] { c, it.id });

			int spouse = spouses.add(it.get("spouse"));
			boolean isExtended = yp.length > 0 || !(it.get("phone2") + it.get("city") + it.get("zip") + it.get("county")).isEmpty();
			int spouseOrEntry = spouse;
			if (isExtended)
			{ // a 32-byte entry in section 23
				spouseOrEntry = extendedCount++;
				int phone2 = 0;
				if (!it.get("phone2").isEmpty())
				{
					phone2 = phones2.size() / 10;
					phones2.write(fixed(it.get("phone2").replace("-", ""), 10), 0, 10);
				}
				int[] entry = new int[16];
				entry[0] = it.id;
				entry[1] = spouse;
				entry[4] = cities.add(it.get("city"));
				entry[5] = phone2;
				entry[6] = zips.add(it.get("zip"));
				entry[7] = counties.add(it.get("county"));
				System.arraycopy(subIds, 0, entry, 8, 8);
				extended.write(shorts(entry), 0, 32);
			}

			if (!it.get("prefix").isEmpty())
				prefixIndex.add(new int[] { it.id, prefixes.add(it.get("prefix")) });

			DataOutputStream rec = new DataOutputStream(records);
			rec.writeByte((it.hidden ? 1 : 0) | (isExtended ? 2 : 0));
			rec.writeByte(categoryIds.get(it.get("cat")));
			rec.writeByte(typeIds.get(it.get("type")));
			rec.writeByte(0);
			rec.writeInt(it.hidden ? altNames.add(it.get("last")) : names.add(it.get("last")));
			rec.writeInt(firsts.add(it.get("first")));
			rec.writeInt(spouseOrEntry);
			rec.writeInt(streets.add(it.get("street")));
			rec.writeInt(units.add(it.get("unit")));
			rec.writeInt(phoneAt);
			rec.writeShort(it.get("house").isEmpty() ? 0 : Integer.parseInt(it.get("house")));
			rec.writeShort(last4);
		}
		stats[1] = total;
		stats[18] = names.offsets.size();
		stats[19] = firsts.offsets.size();
		stats[20] = spouses.offsets.size();
		stats[21] = streets.offsets.size();
		stats[22] = altNames.offsets.size();

		// letter index: first record at or after each letter, then the record count
		int[] letters = new int[27];
		for (int l = 0, i = 0; l < 26; l++)
		{
			while (i < total && collate(items.get(i).get("last"), String.valueOf((char) ('a' + l))) < 0)
				i++;
			letters[l] = i;
		}
		letters[26] = total;

		// sort orders 1 (last name, spouse), 2 (phone) and 3 (street, house number)
		List<Item> bySpouse = new ArrayList<>(items), byPhone = new ArrayList<>(), byStreet = new ArrayList<>();
		for (Item it : items)
		{
			if (!it.get("phone").isEmpty())
				byPhone.add(it);
			if (!it.get("street").isEmpty())
				byStreet.add(it);
		}
		bySpouse.sort(by("last", "secondary", "first"));
		byPhone.sort(by("phone", "last", "first"));
		byStreet.sort(by("streetKey", "houseKey", "last", "first"));

		sorted.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
		phoneKeys.sort((a, b) -> a[1] != b[1] ? Long.compare(a[1], b[1]) : Long.compare(a[2], b[2]));

		// header (record 0): filter names (the directory's title first), type names, format, counts
		headerNames[0] = header.get("title");
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(head);
		for (int i = 0; i < 16; i++)
			h.write(fixed(headerNames[i] == null ? "" : headerNames[i], 16));
		for (int i = 0; i < 19; i++)
			h.write(fixed(types.containsKey(i) ? types.get(i)[0] : "", 16));
		h.writeShort(Integer.parseInt(header.get("format"), 16));
		h.writeShort(total);
		// the directory's date as the app counts it (ListingDatabase.getDataVersion): days from 1 Jan 2008
		h.writeShort((int) (YearMonth.parse(header.get("date"), DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)).atDay(1).toEpochDay() - 13879));
		h.write(fixed(header.get("edition"), 8));
		h.write(fixed(header.get("date"), 16));
		h.write(fixed(header.get("url"), 16));

		// categories (26) and types (27): a count byte, then id, name, abbreviation, code
		ByteArrayOutputStream cat = new ByteArrayOutputStream(), typ = new ByteArrayOutputStream();
		cat.write(categories.size());
		for (Map.Entry<Integer, String[]> e : categories.entrySet())
			for (String s : new String[] { e.getKey().toString(), e.getValue()[0], e.getValue()[1], e.getValue()[2] })
				cat.write((s + "\0").getBytes(StandardCharsets.ISO_8859_1), 0, s.length() + 1);
		cat.write(new byte[2], 0, 2);
		typ.write(types.size());
		for (Map.Entry<Integer, String[]> e : types.entrySet())
			for (String s : new String[] { e.getKey().toString(), e.getValue()[0], e.getValue()[1] })
				typ.write((s + "\0").getBytes(StandardCharsets.ISO_8859_1), 0, s.length() + 1);
		typ.write(new byte[2], 0, 2);

		// yellow-pages table (25): code and a 16-byte label
		ByteArrayOutputStream ypTable = new ByteArrayOutputStream();
		for (int i = 0; i < ypCodes.size(); i++)
		{
			ypTable.write(shorts(ypCodes.get(i)), 0, 2);
			ypTable.write(fixed(ypLabels.get(i), 16), 0, 16);
		}

		// ads (19): 168 bytes each; banner index (33): 12-byte head, then one entry per banner ad
		ByteArrayOutputStream adData = new ByteArrayOutputStream(), banners = new ByteArrayOutputStream();
		int bannerCount = 0;
		for (Item ad : ads)
		{
			Item owner = byKey.get(ad.get("for"));
			if (owner == null)
				throw new IOException("Ad for an unknown listing: " + ad.get("for"));
			String[] triggers = ad.get("phones").isEmpty() ? new String[] { owner.get("phone"), owner.get("phone2") }
					: ad.get("phones").split(",");
			DataOutputStream a = new DataOutputStream(adData);
			a.writeShort(Integer.parseInt(ad.get("id")));
			a.writeShort(owner.id);
			a.write(fixed(owner.get("phone"), 12));
			a.writeByte(Integer.parseInt(ad.get("kind")));
			a.writeByte(1);
			for (int i = 0; i < 3; i++)
				a.write(fixed(i < triggers.length ? triggers[i] : "", 14));
			a.write(fixed(ad.get("title"), 48));
			a.write(fixed(ad.get("subtitle"), 48));
			for (String color : ad.get("colors").split(","))
				a.writeInt((int) Long.parseLong(color, 16));

			List<String[]> images = new ArrayList<>();
			for (String w : new String[] { "320", "480" })
				if (!ad.get("image" + w).isEmpty())
					images.add(new String[] { ad.get("image" + w), w });
			if (!images.isEmpty())
			{
				DataOutputStream b = new DataOutputStream(banners);
				b.writeShort(8 + 32 * images.size());
				b.writeShort(Integer.parseInt(ad.get("id")));
				b.writeShort(images.size());
				b.writeShort(0);
				for (String[] image : images)
				{
					b.write(fixed(image[0], 24));
					b.writeInt(0);
					b.writeShort(Integer.parseInt(image[1]));
					b.writeShort(50);
				}
				bannerCount++;
			}
		}
		byte[] bannerIndex = new byte[12 + banners.size()];
		System.arraycopy(shorts(new int[] { 0, 12, 1, 32, bannerCount, 1 }), 0, bannerIndex, 0, 12);
		System.arraycopy(banners.toByteArray(), 0, bannerIndex, 12, banners.size());

		int[] sortedPairs = new int[sorted.size() * 2], prefixPairs = new int[prefixIndex.size() * 2];
		for (int i = 0; i < sorted.size(); i++)
			System.arraycopy(sorted.get(i), 0, sortedPairs, i * 2, 2);
		for (int i = 0; i < prefixIndex.size(); i++)
			System.arraycopy(prefixIndex.get(i), 0, prefixPairs, i * 2, 2);
		ByteArrayOutputStream keys = new ByteArrayOutputStream();
		DataOutputStream k = new DataOutputStream(keys);
		for (long[] key : phoneKeys)
			k.writeInt((int) (key[0] << 16 | key[1]));

		byte[][] sections = new byte[34][];
		sections[0] = head.toByteArray();
		sections[1] = shorts(letters);
		sections[2] = shorts(ids(bySpouse));
		sections[3] = shorts(inverse(bySpouse, total));
		sections[4] = shorts(ids(byStreet));
		sections[5] = shorts(inverse(byStreet, total));
		sections[6] = shorts(ids(byPhone));
		sections[7] = shorts(inverse(byPhone, total));
		sections[8] = flags;
		sections[9] = records.toByteArray();
		sections[10] = altNames.out.toByteArray();
		sections[11] = names.out.toByteArray();
		sections[12] = firsts.out.toByteArray();
		sections[13] = phones.toByteArray();
		sections[14] = altPhones.toByteArray();
		sections[15] = streets.out.toByteArray();
		sections[16] = units.out.toByteArray();
		sections[17] = spouses.out.toByteArray();
		sections[18] = shorts(stats);
		sections[19] = adData.toByteArray();
		sections[20] = new byte[0];
		sections[21] = prefixes.out.toByteArray();
		sections[22] = shorts(prefixPairs);
		sections[23] = extended.toByteArray();
		sections[24] = shorts(sortedPairs);
		sections[25] = ypTable.toByteArray();
		sections[26] = cat.toByteArray();
		sections[27] = typ.toByteArray();
		sections[28] = keys.toByteArray();
		sections[29] = cities.out.toByteArray();
		sections[30] = phones2.toByteArray();
		sections[31] = zips.out.toByteArray();
		sections[32] = counties.out.toByteArray();
		sections[33] = bannerIndex;

		// offset table: its size in bytes, a spare short, then type << 24 | length (with the
		// compression byte); the sections follow in table order, each after its compression byte
		DataOutputStream out = new DataOutputStream(target);
		out.writeShort(4 + 4 * 34);
		out.writeShort(34);
		for (int i = 0; i < 34; i++)
			out.writeInt(i << 24 | (sections[i].length == 0 ? 0 : sections[i].length + 1));
		for (int i = 0; i < 34; i++)
			if (sections[i].length > 0)
			{
				out.writeByte(0);
				out.write(sections[i]);
			}
		out.flush();
	}
}
