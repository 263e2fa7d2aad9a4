/*
 * Downloads banner images on a background thread with one GET per name taken from the pending set,
 * fetching baseUrl followed by the name. Each body goes to a randomly named temp file in targetDir
 * and is then renamed to the image name, so only a complete download carries the final name. Names
 * that resolve outside targetDir are skipped. Five failed requests in a row end the run early.
 */
package com.nortetec.elist;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

final class BannerImageDownloader extends Thread
{
	Context context;
	/**
	 * Shared with the caller; run removes each name as it takes it, so the set shrinks as the
	 * download proceeds.
	 */
	HashSet pendingNames;
	String baseUrl;
	String targetDir;
	
	BannerImageDownloader(Context context, String baseUrl, String targetDir, HashSet argImages)
	{
		this.context = context.getApplicationContext();
		this.baseUrl = baseUrl;
		this.targetDir = targetDir;
		this.pendingNames = argImages;
	}
	
	public final void run()
	{
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
		int failures = 0;
		boolean stop = false;

		for (Iterator i = pendingNames.iterator(); (i.hasNext()) && (!stop);)
		{
			String imageName = (String)i.next();
			i.remove();
			// A name such as "../x" resolves outside targetDir and is rejected.
			if (!isInsideTargetDir(new File(targetDir, imageName)))
			{
				Log.w("GETIMAGE", "Skipping image with invalid name " + imageName);
				continue;
			}
			String url = baseUrl + imageName;
			HttpGet httpRequest = new HttpGet(url);
			Random generator = new Random(); 
			// Temp suffix lies in 1..999999999, giving names like "img_42temp.tmp".
			int tempImageNum = generator.nextInt(999999999) + 1;
			File tempFile = new File(targetDir, "img_" + tempImageNum + "temp.tmp");
			try
			{
				HttpResponse response = httpClient.execute(httpRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK)  
				{
					Log.w("GETIMAGE", "Error " + statusCode + " while retrieving bitmap from " + url);
					// A non-200 response is skipped and does not count as a failure; its connection
					// is released.
					httpRequest.abort();
					continue;
				}
				HttpEntity entity = response.getEntity();

				if (entity != null)
				{
					if (tempFile.exists())
						tempFile.delete();
					FileOutputStream fos = new FileOutputStream(tempFile);
					try {
						entity.writeTo(fos);
						entity.consumeContent();
						fos.flush();
					} finally {
						fos.close();
					}
					
					// download to a temp file first so a partial image is never cached
					File newFile = new File(targetDir, imageName);
					boolean ret = tempFile.renameTo(newFile);
				}
                // Any response that completes resets the count, so only back-to-back failures stop
                // the loop.
                failures = 0;
			}
			catch (Exception ex)
			{
				httpRequest.abort();
				if (tempFile.exists())
					tempFile.delete();
				Log.w("GETIMAGE", "Error while retrieving image from " + url + "  " + ex.toString());
				failures++;
				if (failures >= 5)
					stop = true;
			}
		}
		
		if (httpClient != null)
			httpClient.close();
	}

	private boolean isInsideTargetDir(File file)
	{
		try
		{
			// Canonical paths fold "..", "." and links before the prefix test. The added separator
			// stops a sibling such as "bannerImagesOld/a" passing as inside "bannerImages", and it
			// also rejects the directory itself. A path that cannot be resolved counts as outside.
			String base = new File(targetDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException ex)
		{
			return false;
		}
	}

}
