package com.nortetec.elist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * <b>Databases Activity</b>
 *
 * <br><br>-- Lists the directories the update server offers, marks those installed and those
 * with a newer version, and downloads the chosen one into the database directory. <br>
 * Leaving it returns to the home screen, which then shows the installed directories. <br><br>
 */
public class ActivityDatabases extends SherlockListActivity
{
	/** the download progress dialog: a ListView download_progress_list, one row per download */
	static Dialog progressDialog;

	private static final String DOWNLOAD_PREFIX = "download-";
	private static final String DOWNLOAD_SUFFIX = ".tmp";
	private static final String DATABASE_SUFFIX = ".list";

	/** what the update server offers */
	UpdateFetcher updates = new UpdateFetcher();

	/**
	 * The directory that holds the installed directories (name.list) and, under bannerImages,
	 * the banner images.
	 */
	static String getDatabaseDirectory(Context context)
	{
		return context.getFilesDir().getAbsolutePath() + "/data";
	}

	/**
	 * Where the daily update leaves its finished downloads (download-file.tmp); loadDatabases
	 * installs them.
	 */
	static String getDownloadDirectory(Context context)
	{
		// Downloads and installed directories share one directory, so installing one is a rename
		// within it.
		return getDatabaseDirectory(context);
	}

	/**
	 * Whether a contact value is an e-mail address (otherwise it is a phone number).
	 */
	static boolean isEmailAddress(String value)
	{
		return Patterns.EMAIL_ADDRESS.matcher(value).matches();
	}

	/**
	 * Runs at the app's start: installs the finished downloads of the daily update, then hands
	 * the installed directories to smartlist.
	 */
	static void loadDatabases(Context context)
	{
		File directory = new File(getDatabaseDirectory(context));
		directory.mkdirs();

		File[] files = directory.listFiles();
		for (File file : files)
		{
			String name = file.getName();
			if (name.startsWith(DOWNLOAD_PREFIX) && name.endsWith(DOWNLOAD_SUFFIX))
			{
				File target = new File(directory, name.substring(DOWNLOAD_PREFIX.length(),
						name.length() - DOWNLOAD_SUFFIX.length()));
				// The old file is deleted first so the rename never meets an existing target.
				target.delete();
				file.renameTo(target);
			}
		}

		List<String> names = new ArrayList<String>();
		// The directory is listed again after the renames, so the files just installed are
		// counted.
		for (String name : directory.list())
		{
			// Only .list files count as directories; .tmp files and the bannerImages directory are
			// passed over.
			if (name.endsWith(DATABASE_SUFFIX))
				names.add(name.substring(0, name.length() - DATABASE_SUFFIX.length()));
		}
		smartlist.setEntries(context, names);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any finished download is installed before the list is shown and fetched.
		loadDatabases(getApplicationContext());
		setContentView(R.layout.databases_screen);
		new UpdateTask(null).execute();
	}

	/**
	 * Shows what the update server offers, each with whether it is installed and whether a newer
	 * version is there.
	 */
	final void showUpdates(UpdateFetcher fetcher, int result)
	{
		// Any nonzero result is a failure. The list stays empty and the empty view shows the
		// unavailable text.
		if (result != 0)
		{
			((TextView) findViewById(android.R.id.empty)).setText(R.string.downloads_unavailable);
			return;
		}
		updates = fetcher;

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (DownloadItem item : updates.files)
		{
			Map<String, String> row = new HashMap<String, String>();
			String status;
			if (!item.installed)
				status = getString(R.string.downloads_not_installed, item.version);
			else if (item.installedVersion.compareToIgnoreCase(item.version) < 0)
				status = getString(R.string.downloads_newer, item.version, item.installedVersion);
			else
				status = getString(R.string.downloads_installed, item.installedVersion);
			row.put("name", item.displayName);
			row.put("status", status);
			rows.add(row);
		}
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "status" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	/**
	 * Downloads the directory the server authorised, with the progress dialog; a failure keeps
	 * the installed file and shows the failure toast.
	 */
	final void startDownload(UpdateFetcher authority, int result)
	{
		// The answer to a download request carries the authorised file first. No file means no
		// download, and only the first file is used.
		if (result != 0 || authority.files.length == 0)
		{
			new FailedUpdateToast(this).run();
			return;
		}
		DownloadItem download = authority.files[0];

		progressDialog = new Dialog(this);
		progressDialog.setTitle(R.string.downloads_progress_title);
		progressDialog.setContentView(R.layout.download_progress);
		// Not cancellable, so the back key cannot close it while the download runs.
		progressDialog.setCancelable(false);
		((ListView) progressDialog.findViewById(R.id.download_progress_list))
				.setAdapter(new DownloadListAdapter(this, Arrays.asList(new Object[] { download })));
		progressDialog.show();

		// On success InstallTask installs the file and refreshes the list. On failure the failure
		// toast shows.
		DownloadHelper.startDownload(this, download.link, getDatabaseDirectory(this), download.fileName,
				new InstallTask(), new FailedUpdateToast(this), 0, download, true);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		// Rows were built in the order of updates.files, so the position indexes it directly.
		new UpdateTask(updates.files[position]).execute();
	}

	/**
	 * Back goes to the home screen (the home screen finished itself when it opened this one).
	 */
	@Override
	public void onBackPressed()
	{
		startActivity(new Intent(this, ActivityHome.class));
		// This screen finishes so that back from the new home screen does not return here.
		finish();
	}

	/**
	 * Asks the update server for its list (item null) or for the download of one item.
	 */
	private final class UpdateTask extends AsyncTask<Void, Void, Integer>
	{
		final DownloadItem item;
		final UpdateFetcher fetcher = new UpdateFetcher();

		UpdateTask(DownloadItem item)
		{
			this.item = item;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			// The list request sends no contact. A download request sends the device id.
			if (item == null)
				return fetcher.request(null, "");
			return fetcher.request(item, smartlist.getUuidEmail(ActivityDatabases.this));
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// Runs on the UI thread, so the list and the dialog can be touched here.
			if (item == null)
				showUpdates(fetcher, result);
			else
				startDownload(fetcher, result);
		}
	}

	/**
	 * A download finished: install it and show the list again, now marked installed.
	 */
	private final class InstallTask implements Runnable
	{
		@Override
		public void run()
		{
			loadDatabases(getApplicationContext());
			new UpdateTask(null).execute();
		}
	}
}
