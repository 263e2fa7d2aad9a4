/*
 * Static helpers. startDownload wraps its arguments in a DownloadTask and executes it as an
 * AsyncTask, and copyFile copies the bytes of one file to another path.
 */
package com.nortetec.elist;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DownloadHelper {

	static void startDownload(Context activity, String url, String directory,
			String fileName, Runnable onSuccess, Runnable onFailure,
			int listIndex, DownloadItem downloadItem, boolean dismissDialog) {
		AsyncTask task = new DownloadTask(url, directory,
				fileName, activity, downloadItem, listIndex, dismissDialog,
				onFailure, onSuccess);
		task.execute(new Void[] {});
	}

	public static void copyFile(String src, String dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream. Each chunk of up to 1024 bytes is written using
			// the count actually read.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			// Both streams are closed even when a read or write throws. out stays null if opening
			// the destination failed.
			in.close();
			if (out != null) out.close();
		}
	}
}
