/*
 * Downloads one file on an AsyncTask worker into a temp file in the target directory and only then
 * renames it to the final name, so a failure before the rename leaves any existing file untouched.
 * Progress is published in thousands of bytes and drawn into the row at listIndex of the static
 * ActivityDatabases progress dialog. When the task ends, the dialog is optionally dismissed and
 * the failure or success runnable runs on the UI thread.
 */
package com.nortetec.elist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

final class DownloadTask extends AsyncTask {

	private final String url;
	private final String directory;
	private final String fileName;
	private final boolean dismissDialog;
	/**
	 * Largest total seen so far, in thousands of bytes; the bar's maximum is only ever raised.
	 */
	int maxProgress = 0;

	private final Context context;
	private final DownloadItem item;
	private final int listIndex;

	private final Runnable failureAction;

	private final Runnable successAction;

	DownloadTask(final String url, final String directory, final String fileName,
				 final Context context, final DownloadItem item, final int listIndex, boolean dismissDialog,
				 Runnable failureAction, Runnable successAction) {
		super();
		this.url = url;
		this.directory = directory;
		this.fileName = fileName;
		this.context = context;
		this.item = item;
		this.listIndex = listIndex;
		this.dismissDialog = dismissDialog;
		this.failureAction = failureAction;
		this.successAction = successAction;
	}

	private Integer download() {
		// fails becomes 0 on success or -1 on any exception, and the method returns 0 unless it is
		// negative.
		int fails = 1;
		long size = 0L;
		long written = 0L;

		File tempOut = null;
		InputStream inputStream = null;
		FileOutputStream outFile = null;
		try {
			URL downloadUrl = new URL(url);
			URLConnection urlc = downloadUrl.openConnection();

			// A Content-Fullsize header takes priority over Content-Length; with neither, a
			// fallback of 99999999 bytes gives a total of 100000 thousands that the bar will not
			// reach.
			size = urlc.getHeaderFieldInt("Content-Fullsize", -1);
			if (size <= 0) {
				size = urlc.getContentLength();
			}
			if (size <= 0) {
				size = 99999999L;
			}

			inputStream = urlc.getInputStream();
			if (inputStream == null) {
				throw new Exception("Null Stream");
			}

			reportProgress(0L, size);

			byte buffer[] = new byte[4096];
			File outdir = new File(directory);
			outdir.mkdirs();

			// Creating the temp file in the target directory lets renameTo move it into place on
			// the same file system.
			tempOut = File.createTempFile("TEMP-", ".TEMP", outdir);
			outFile = new FileOutputStream(tempOut);

			int numRead = 0;
			while ((numRead = inputStream.read(buffer)) != -1) {
				written += numRead;
				outFile.write(buffer, 0, numRead);
				// While reading, the position is capped at size - 1: with a size of 5000 and 6000
				// bytes read it reports 4999, shown as 4 of 5, so a full bar is left to the report
				// after the loop.
				reportProgress(written < size ? written : size - 1L, size);
			}
			outFile.close();
			inputStream.close();

			File newFile = new File(directory, fileName);
			// Any existing file of that name is deleted first, since File.renameTo may fail when
			// the target exists.
			newFile.delete();
			tempOut.renameTo(newFile);

			fails = 0;
		} catch (Exception f) {
			try {
				if (outFile != null) outFile.close();
				if (inputStream != null) inputStream.close();
			} catch (Exception e) {
			}
			// A temp file exists only when the failure came after the connection and directory
			// steps; earlier errors are logged without a toast.
			if (tempOut != null) {
				// The failure toast is posted to the main thread, which shows it.
				final String failed = "Failed to save " + tempOut.getName() + " database!";
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() { Toast.makeText(context, failed, Toast.LENGTH_LONG).show(); }
				});
				tempOut.delete();
			}

			f.printStackTrace();
			Log.e("FILEDOWNLOADER", "Failed to save Database. Got Error: " + f.getMessage());

			fails = -1;
		}
		// Runs on both paths; after a complete download of a known 1500 bytes, written equals size
		// and the bar ends full at (1500 + 999) / 1000 = 2.
		reportProgress(written, size);

		return fails < 0 ? fails : 0;

	}

	/**
	 * Builds the two Integers that publishProgress hands to onProgressUpdate: index 0 is the
	 * position, index 1 the rounded-up total.
	 */
	private void reportProgress(final long position, final long size) {
		final long progress1;
		final long progress2;

		// progress is reported in thousands of bytes;
		// when finished, the position is the rounded-up total
		if (size == position) {
			progress1 = (size + 999L) /  1000L;
			progress2 = progress1;
		} else {
			progress1 = (size + 999L) /  1000L;
			progress2 = position / 1000L;
		}

		this.publishProgress(new Integer[]{(int) progress2, (int) progress1});
	}

	/**
	 * Runs download on the worker thread; the Integer it returns reaches onPostExecute on the UI
	 * thread.
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		return download();
	}


	@Override
	protected final void onCancelled() {
		super.onCancelled();
	}


	@Override
	protected final void onPostExecute(Object result) {
		// The result is the Integer from download, either 0 for success or -1 for failure.
		Integer resultInt = (Integer)result;
		// The dialog is a static field seen by every DownloadTask, so only a task built with
		// dismissDialog closes it, and clearing the field makes later progress updates of any task
		// skip it.
		if ((ActivityDatabases.progressDialog != null) && this.dismissDialog) {
			ActivityDatabases.progressDialog.dismiss();
			ActivityDatabases.progressDialog = null;
		}

		try {
			// Exceptions thrown by either action are caught and logged.
			if (resultInt < 0) {
				if (this.failureAction != null) {
					this.failureAction.run();
				}
			} else {
				if (this.successAction != null) {
					this.successAction.run();
				}
			}
		} catch (Exception e) {
			Log.e("FILEDOWNLOADER", "Error in executing runnables. Error message: " + e.getMessage());
		}

		super.onPostExecute(result);
	}


	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}


	@Override
	protected final void onProgressUpdate(Object... values) {
		// values arrives as the Integer array built in reportProgress, holding the position then
		// the total.
		Integer[] arr = (Integer[])values;
		int progress = arr[0];
		int total = arr[1];

		// The total is fixed once a download starts, so normally only the first report raises the
		// bar's maximum.
		if (total > this.maxProgress) {
			this.maxProgress = total;
			if (ActivityDatabases.progressDialog != null) {
				ListView list = (ListView) ActivityDatabases.progressDialog.findViewById(R.id.download_progress_list);
				View view = list.getChildAt(this.listIndex);
				ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.download_db_progress);

				progressBar.setMax(this.maxProgress);
			}
		}

		if (ActivityDatabases.progressDialog != null) {
			ListView list = (ListView)ActivityDatabases.progressDialog.findViewById(R.id.download_progress_list);
			View view = list.getChildAt(this.listIndex);
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.download_db_progress);

			progressBar.setProgress(progress);
		}

		super.onProgressUpdate(values);
	}

}
