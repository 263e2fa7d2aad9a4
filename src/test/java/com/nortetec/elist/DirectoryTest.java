/*
 * Opens the sample directory through ListingDatabase and checks it against the source text it was
 * built from. setUp parses each "listing|key=value|…" line of the source into a map and adds a
 * hidden copy for each listing that has an alternate name. The tests rebuild every record as a '|'
 * row from the maps and from the Listing objects and compare the two sets in each sort order. They
 * also check the yellow-pages category filters, the stored statistics, and that a file with one
 * altered byte is refused with a version error.
 */
package com.nortetec.elist;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** The sample directory, opened through ListingDatabase as the app opens it. */
@RunWith(AppTestRunner.class)
public class DirectoryTest
{
	private Context context;
	private ListingDatabase db;
	private final List<Map<String, String>> source = new ArrayList<>();

	@Before
	public void open() throws IOException
	{
		context = RuntimeEnvironment.getApplication();
		db = new ListingDatabase(context, SampleDirectory.install(context), "Maplewood");
		db.open(context);
		for (String line : Files.readAllLines(SampleDirectory.SOURCE.toPath()))
			if (line.startsWith("listing|"))
			{
				Map<String, String> f = new HashMap<>();
				// The text after the 8-character "listing|" prefix splits on '|', and each part
				// splits at its first '='. "last=Grill House" maps "last" to "Grill House".
				for (String part : line.substring(8).split("\\|"))
					f.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
				source.add(f);
				// A listing with "alt" also yields a hidden record whose last name is the alt
				// value, so source holds one map per stored record.
				if (f.containsKey("alt"))
				{
					Map<String, String> alt = new HashMap<>(f);
					alt.put("last", f.get("alt"));
					alt.put("hidden", "1");
					source.add(alt);
				}
			}
	}

	private static String get(Map<String, String> f, String key)
	{
		// A missing key reads as "", matching the empty fields that read() produces.
		return f.containsKey(key) ? f.get(key) : "";
	}

	private static String written(Map<String, String> f)
	{
		// The street is built only when a house number exists: "PO Box" gives "PO Box 12", any
		// other street gives "12 Oak St", and a unit is appended after a space.
		String street = "";
		if (f.containsKey("house"))
			street = (f.get("street").equals("PO Box") ? "PO Box " + f.get("house") : f.get("house") + " " + f.get("street"))
					+ (f.containsKey("unit") ? " " + f.get("unit") : "");
		return String.join("|", get(f, "last"), get(f, "first"), get(f, "spouse"), street, get(f, "phone"), get(f, "phone2"),
				f.containsKey("phone2") ? get(f, "city") : "", get(f, "zip"), get(f, "county"), get(f, "level"),
				get(f, "cat"), get(f, "type"), get(f, "prefix"), get(f, "hidden"));
	}

	private static String read(Listing l)
	{
		// The fields follow the same order as written(); level is printed in decimal and hidden as
		// "1" or "".
		return String.join("|", l.lastName, l.firstName, l.spouseName, l.street, l.phone, l.phone2, l.getCity(), l.postcode,
				l.region, Byte.toString(l.level), l.categoryName, l.typeName, l.prefix, l.hidden ? "1" : "");
	}

	private List<Listing> readAll()
	{
		List<Listing> list = new ArrayList<>();
		// matchCount is the number of listings under the current sort and filter, read one by one
		// by index.
		for (int i = 0; i < db.matchCount; i++)
			list.add(db.getListing(i));
		return list;
	}

	private TreeSet<String> names()
	{
		TreeSet<String> names = new TreeSet<>();
		for (Listing l : readAll())
			names.add(l.lastName);
		return names;
	}

	@Test
	public void everyListingReadsBackAsWrittenInEachSortOrder()
	{
		assertEquals("5.02", db.getDatabaseEdition());
		assertEquals("December 2026", db.getDatabaseDate());
		TreeSet<String> all = new TreeSet<>(), withStreet = new TreeSet<>();
		for (Map<String, String> f : source)
		{
			all.add(written(f));
			if (f.containsKey("street"))
				withStreet.add(written(f));
		}
		// 35 distinct rows, counting the hidden alternate-name records.
		assertEquals(35, all.size());
		for (int sort = 0; sort < 4; sort++)
		{
			db.setSortAndFilter(sort, 16, 0);
			List<Listing> list = readAll();
			TreeSet<String> got = new TreeSet<>();
			for (int i = 0; i < list.size(); i++)
			{
				got.add(read(list.get(i)));
				if (i == 0)
					continue;
				Listing a = list.get(i - 1), b = list.get(i);
				// Sort 2 must be ordered by phone and sorts 0 and 1 by last name, compared with
				// StringReader.compare; sort 3's order is not checked.
				String ka = sort == 2 ? a.phone : a.lastName, kb = sort == 2 ? b.phone : b.lastName;
				if (sort < 3)
					assertTrue(ka + " before " + kb, StringReader.compare(ka, kb) <= 0);
			}
			// Sort 3 returns only records with a street, while the other sorts return every
			// record; comparing sets ignores order and duplicates.
			assertEquals("sort " + sort, sort == 3 ? withStreet : all, got);
		}
	}

	@Test
	public void yellowPagesCategoriesNarrowTheList()
	{
		assertEquals(16, db.categoryTable.count);
		db.setFilter(CategoryTable.packCode(1, 4, 0)); // a roll-up is listed under its subcategory
		assertEquals(new TreeSet<>(java.util.Arrays.asList("Grill House", "Milk and Honey Cafe")), names());
		db.setFilter(CategoryTable.packCode(1, 3, 0));
		assertEquals(new TreeSet<>(java.util.Arrays.asList("KC Market", "Kosher Corner Grocery", "Oak Pharmacy", "Pharmacy on Oak")), names());
		db.setFilter(CategoryTable.packCode(4, 0, 0));
		assertEquals(new TreeSet<>(java.util.Arrays.asList("Seforim Center")), names());
	}

	@Test
	public void statisticsMatchTheFile()
	{
		// Levels index the array directly, so a level outside 0–4 would throw; only levels 1 to 4
		// are compared, against statistics 3 to 6.
		int[] levels = new int[5];
		Map<String, HashSet<String>> unique = new HashMap<>();
		for (String key : new String[] { "last", "first", "spouse", "street", "alt" })
			unique.put(key, new HashSet<>());
		for (Map<String, String> f : source)
		{
			levels[Integer.parseInt(f.get("level"))]++;
			for (String key : unique.keySet())
				if (f.containsKey(key) && !(key.equals("last") && f.containsKey("hidden")))
					unique.get(key).add(f.get(key));
		}
		// Statistic 1 is the total number of records, including the hidden alternate-name records.
		assertEquals(source.size(), db.readStatistic(1));
		for (int level = 1; level <= 4; level++)
			assertEquals(levels[level], db.readStatistic(2 + level));
		assertEquals(unique.get("last").size(), db.readStatistic(18));
		assertEquals(unique.get("first").size(), db.readStatistic(19));
		assertEquals(unique.get("spouse").size(), db.readStatistic(20));
		assertEquals(unique.get("street").size(), db.readStatistic(21));
		assertEquals(unique.get("alt").size(), db.readStatistic(22));
	}

	@Test
	public void aFileOfAnotherVersionIsRefused() throws IOException
	{
		byte[] data = Files.readAllBytes(SampleDirectory.FILE.toPath());
		// The first two bytes form a big-endian length, and one is added: bytes 0x01 0x2C give 300
		// + 1 = 301.
		int header = ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) + 1; // record 0 follows the table
		data[header + 560] = 0x0D;
		// The altered copy is written under files/data as oldtown.list, so the constructor with
		// "oldtown" reads it; reaching fail() means no IOException was thrown.
		File old = new File(context.getFilesDir(), "data/oldtown.list");
		Files.write(old.toPath(), data);
		try
		{
			new ListingDatabase(context, "oldtown", "Old Town");
			fail();
		}
		catch (IOException e)
		{
			assertEquals("Incorrect Database Version!\nPlease update your Old Town database.\nCode: d01-e00", e.getMessage());
		}
	}
}
