/*
 * Parses a binary banner index into BannerEntry objects keyed by row id, and keeps the banner
 * image cache on disk in step with the listing databases. downloadBanners and deleteStaleBanners
 * both gather image names from every database through collectBannerNames. The first starts a
 * BannerImageDownloader for names not yet cached; the second deletes cached files that no database
 * names.
 */
package com.nortetec.elist;

import android.content.Context;
import android.util.SparseArray;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

public final class BannerImageManager
{
	int entryCount;
	int pageCount;
	SparseArray entries;
	
	BannerImageManager(byte[] rawData)
	{
		// Header layout: bytes 2-3 hold the first record's offset, 4-5 the index type, 6-7 the
		// stride of each image entry, 8-9 the record count and 10-11 the page count. Null or short
		// data, or a type other than 1, leaves entries null, so getEntry returns null for every
		// row.
		if ((rawData != null) && (rawData.length >= 12))
		{
			int indexSize = ShortArray.bytesToShort(rawData[2], rawData[3]);
			int indexType = ShortArray.bytesToShort(rawData[4], rawData[5]);
			int indexEntry = ShortArray.bytesToShort(rawData[6], rawData[7]);
			entryCount = ShortArray.bytesToShort(rawData[8], rawData[9]);
			pageCount = ShortArray.bytesToShort(rawData[10], rawData[11]);

			if (indexType == 1)
			{
				int offset = indexSize;
				int curr;
				entries = new SparseArray(entryCount);
				for (int j = 0; j < entryCount; j++)
				{
					BannerEntry entry = new BannerEntry();
					entry.image320 = null;
					entry.image480 = null;
					int recordStart = offset;
					// record size, relative to the record's start
					curr = ShortArray.bytesToShort(rawData[offset++], rawData[offset++]);
					int rowId = ShortArray.bytesToShort(rawData[offset++], rawData[offset++]);
					int imageCount = ShortArray.bytesToShort(rawData[offset++], rawData[offset++]);
					// Skips two bytes after the image count; the image entries follow.
					offset += 2;
					for (int k = 0; k < imageCount; k++)
					{
						int imageStart = offset;
						String image = StringReader.fromCString(rawData, offset);
		                // Skips the 24-byte name field and four single bytes that are never read;
		                // width and height follow.
		                offset += 24;
		                offset += 1;
		                offset += 1;
		                offset += 1;
		                offset += 1;
		                int width = ShortArray.bytesToShort(rawData[offset++], rawData[offset++]);
		                int height = ShortArray.bytesToShort(rawData[offset++], rawData[offset++]);
		                // The next image starts indexEntry bytes after this one, however many
		                // bytes were read.
		                offset = imageStart + indexEntry;

		                // Only 320x50 and 480x50 images are kept; a later image of the same size
		                // replaces an earlier one.
		                if ((width == 320) && (height == 50))
		                	entry.image320 = image;
		                else if ((width == 480) && (height == 50))
		                	entry.image480 = image;
					}
					entries.append(rowId, entry);
					// Advances by the record's own size, so unread trailing bytes are skipped.
					offset = recordStart + curr;
				}
			}
		}
	}

	static void downloadBanners(Context context)
	{
		HashSet images = collectBannerNames(context);
		if (images == null)
			return;
		String path = ActivityDatabases.getDatabaseDirectory(context.getApplicationContext()) + "/bannerImages";
		File bannerLocation = new File(path);
		if (!bannerLocation.exists())
			bannerLocation.mkdirs();
		// only download images that are not cached yet
		for (Iterator i = images.iterator(); i.hasNext();)
		{
			File f = new File(path + "/" + (String)i.next());
			if (f.exists())
				i.remove();
		}
       	BannerImageDownloader dl = new BannerImageDownloader(context, "http://api.directory-service.example:8802/bannerimages/image?filename=", path, images);
   		dl.start();
	}
	
	static void deleteStaleBanners(Context context) 
	{ 
		HashSet images = collectBannerNames(context);
		if (images == null)
			return;
		File location = new File(ActivityDatabases.getDatabaseDirectory(context.getApplicationContext()) + "/bannerImages");
		if (location.exists()) 
		{
			// Removes every file whose name no database lists, leftover download temp files
			// included.
			File[] files = location.listFiles();
			for (int j = 0; j < files.length; j++)
			{
				if (!images.contains(files[j].getName()))
					files[j].delete();
			}
		}
	}


	private static HashSet collectBannerNames(Context context)
	{
		DatabaseListAdapter dl = smartlist.getDatabase(context);
		if (dl == null)
			return null;
		int dbCount = dl.getCount();
		ListingDatabase db;
		HashSet images = new HashSet();
		for (int i = 0; i < dbCount; i++)
		{
			db = dl.getDatabase(i);
			if (db != null)
			{
				// A closed database is opened only for this read and closed again; one that is
				// already open is read in place, and its open count is left alone.
				if (db.openCount==0) {
					db.open(context);
					images.addAll(db.listUsedImages());
					db.close(context);
				}
				else{
					images.addAll(db.listUsedImages());
				}
			}
		}
		return images;
	}

	final BannerEntry getEntry(int rowId) {
		return (entries != null) ? ((BannerEntry) entries.get(rowId, null)) : null;
	}
}
