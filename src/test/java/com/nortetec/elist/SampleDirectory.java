package com.nortetec.elist;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Installs the sample directory stubs/data/maplewood.list (made by stubs.ListWriter from
 * stubs/data/maplewood.txt) where ListingDatabase opens it: &lt;filesDir&gt;/data/maplewood.list.
 */
final class SampleDirectory
{
	static final String NAME = "maplewood";
	static final File SOURCE = new File("stubs/data/" + NAME + ".txt");
	static final File FILE = new File("stubs/data/" + NAME + ".list");

	/** Returns the entry name of the installed directory. */
	static String install(Context context) throws IOException
	{
		// mkdirs does nothing if the directory exists. REPLACE_EXISTING overwrites a copy that an
		// earlier test changed. Both paths are relative to the working directory.
		File dir = new File(context.getFilesDir(), "data");
		dir.mkdirs();
		Files.copy(FILE.toPath(), new File(dir, NAME + ".list").toPath(), StandardCopyOption.REPLACE_EXISTING);
		return NAME;
	}
}
