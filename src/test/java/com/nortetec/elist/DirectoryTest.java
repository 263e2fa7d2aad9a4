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
				for (String part : line.substring(8).split("\\|"))
					f.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
				source.add(f);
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
		return f.containsKey(key) ? f.get(key) : "";
	}

	private static String written(Map<String, String> f)
	{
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
		return String.join("|", l.name, l.firstName, l.spouseName, l.street, l.phone, l.phone2, l.getCity(), l.postcode,
				l.region, Byte.toString(l.category), l.categoryName, l.typeName, l.prefix, l.hidden ? "1" : "");
	}

	private List<Listing> readAll()
	{
		List<Listing> list = new ArrayList<>();
		for (int i = 0; i < db.matchCount; i++)
			list.add(db.getListing(i));
		return list;
	}

	private TreeSet<String> names()
	{
		TreeSet<String> names = new TreeSet<>();
		for (Listing l : readAll())
			names.add(l.name);
		return names;
	}

	@Test
	public void everyListingReadsBackAsWrittenInEachSortOrder()
	{
		assertEquals("5.02", db.getDatabaseSource());
		assertEquals("December 2026", db.getDatabaseTitle());
		TreeSet<String> all = new TreeSet<>(), withStreet = new TreeSet<>();
		for (Map<String, String> f : source)
		{
			all.add(written(f));
			if (f.containsKey("street"))
				withStreet.add(written(f));
		}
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
				String ka = sort == 2 ? a.phone : a.name, kb = sort == 2 ? b.phone : b.name;
				if (sort < 3)
					assertTrue(ka + " before " + kb, StringReader.compare(ka, kb) <= 0);
			}
			assertEquals("sort " + sort, sort == 3 ? withStreet : all, got);
		}
		// the address order pads a single-digit street number: 2nd St comes before 10th Ave
		assertEquals("Levine", db.getListing(0).name);
		assertEquals("Weiss", db.getListing(1).name);
		int[] range = new int[1];
		assertTrue(db.findMatchRange("Oak", range, new boolean[1]));
		assertEquals("14 Oak St", db.getListing(range[0]).street);
	}

	@Test
	public void filtersAndYellowPagesCategoriesNarrowTheList()
	{
		db.setSortAndFilter(0, 4, 0);
		assertEquals(new TreeSet<>(java.util.Arrays.asList("Congregation Ahavas Achim", "Kehillas Maplewood", "Young Israel of Maplewood")), names());
		db.setSortAndFilter(0, 3, 0);
		assertEquals(14, db.matchCount);
		for (Listing l : readAll())
			assertEquals(3, l.category);

		assertEquals(16, db.lookupTable.count);
		assertEquals("Restaurants | Dairy", db.lookupTable.describeCode(CategoryTable.packCode(1, 4, 1)));
		db.setFilter(CategoryTable.packCode(1, 4, 0)); // a roll-up is listed under its subcategory
		assertEquals(new TreeSet<>(java.util.Arrays.asList("Grill House", "Milk and Honey Cafe")), names());
		db.setFilter(CategoryTable.packCode(1, 3, 0));
		assertEquals(new TreeSet<>(java.util.Arrays.asList("KC Market", "Kosher Corner Grocery", "Oak Pharmacy", "Pharmacy on Oak")), names());
		db.setFilter(CategoryTable.packCode(4, 0, 0));
		assertEquals(new TreeSet<>(java.util.Arrays.asList("Seforim Center")), names());
		db.setFilter(CategoryTable.packCode(2, 1, 0));
		assertEquals(CategoryTable.packCode(2, 1, 0), db.getListing(0).subIds[0]);
	}

	@Test
	public void findListingByPhoneFindsAListedNumberOnly()
	{
		assertEquals("Main Street Butcher", db.findListingByPhone(Listing.normalizeNumber("(555) 210-2000")).name);
		Listing cohen = db.findListingByPhone("15552011234");
		assertEquals("Moshe", cohen.firstName);
		assertFalse(cohen.hidden);
		assertEquals("Kosher Corner Grocery", db.findListingByPhone("5552103000").name);
		assertNull(db.findListingByPhone("5552102001"));
		assertNull(db.findListingByPhone("5559999999"));
	}

	@Test
	public void letterLookupFindsALastNameAndTheInitialWithLastName()
	{
		int[] range = { 0, 65535 };
		assertTrue(db.findLetterRange("coh", range));
		List<String> firsts = new ArrayList<>();
		for (int i = range[0]; i <= range[1]; i++)
		{
			assertEquals("Cohen", db.getListing(i).name);
			firsts.add(db.getListing(i).firstName);
			assertEquals(db.getListing(i).firstName.equals("Moshe"), db.matchesPrefix(i, "mcohen"));
		}
		assertEquals(java.util.Arrays.asList("Aaron", "Dovid", "Moshe"), firsts);
		assertTrue(db.findLetterRange("y", range));
		assertEquals("Yeshiva of Maplewood", db.getListing(range[0]).name);
		assertFalse(db.findLetterRange("q", range));
		assertFalse(db.findLetterRange("cz", range));
	}

	@Test
	public void statisticsMatchTheFile()
	{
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
		assertEquals(source.size(), db.readIndexAt(1));
		for (int level = 1; level <= 4; level++)
			assertEquals(levels[level], db.readIndexAt(2 + level));
		assertEquals(unique.get("last").size(), db.readIndexAt(18));
		assertEquals(unique.get("first").size(), db.readIndexAt(19));
		assertEquals(unique.get("spouse").size(), db.readIndexAt(20));
		assertEquals(unique.get("street").size(), db.readIndexAt(21));
		assertEquals(unique.get("alt").size(), db.readIndexAt(22));
	}

	@Test
	public void adsAreTiedToTheirListingsByIdAndPhone()
	{
		assertEquals(4, db.adImages.adCount);
		assertEquals(new HashSet<>(java.util.Arrays.asList("mw-grill-320.png", "mw-grill-480.png", "mw-pharmacy-320.png")),
				new HashSet<>(db.listUsedImages()));
		ListingRecord ad = db.adImages.selectAd(true, "555-210-5000", -1);
		assertEquals("Grill House", ad.title);
		assertEquals("Grill House", db.getListing(db.resolveIndex(ad.heightCode)).name);
		assertEquals(5552105000L, ad.offsetA);
		assertNotNull(db.adImages.getAd(ad.widthCode));
		ad = db.adImages.selectAd(true, "", db.adImages.ads[0].heightCode);
		assertEquals("Maplewood Bakery", ad.title);
		assertNull(db.adImages.getAd(ad.widthCode)); // a text ad
	}

	@Test
	public void aFileOfAnotherVersionIsRefused() throws IOException
	{
		byte[] data = Files.readAllBytes(SampleDirectory.FILE.toPath());
		int header = ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) + 1; // record 0 follows the table
		data[header + 560] = 0x0D;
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
