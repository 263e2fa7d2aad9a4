/*
 * Runs a daily background upkeep pass as an IntentService. scheduleDailyUpdate sets a repeating
 * wake-up alarm that starts this service once a day. onHandleIntent then loads settings, sends two
 * tracker tables as XML reports, looks for newer downloadable items and starts their downloads,
 * clears temporary contacts, and refreshes banner images. Each step has its own try, so a failure
 * in one does not stop the steps after it.
 */
package com.nortetec.elist;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmReceiver extends IntentService {
	public AlarmReceiver() {
		super("EListUpdateService");
	}
	
	static void scheduleDailyUpdate(Context context) {
		Calendar cal = new GregorianCalendar();
		
		// The hour is 2 plus the current millisecond count mod 3, so 2, 3 or 4; minutes and
		// seconds stay those of the current time.
		int hour = (((int)(cal.getTimeInMillis() % 3L)) + UPDATE_HOUR);
		cal.set(Calendar.HOUR_OF_DAY,hour);
		
		Calendar nowCal = new GregorianCalendar();
		// The chosen time counts as passed unless it is after one minute ago, e.g. at 03:30 a
		// 02:30 slot moves to tomorrow.
		nowCal.add(Calendar.MINUTE, -1);
		if( !cal.after(nowCal) ) { // if the update time has passed today, update tomorrow.
			cal.add(Calendar.DATE,1);
		}

		// Schedule the daily update.
		Intent intent = new Intent(context, AlarmReceiver.class);
		// The fixed request code plus FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
		// so scheduling again replaces the earlier alarm instead of adding one.
		PendingIntent pendingIntent = PendingIntent.getService(context, UPDATE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			smartlist.loadSettings(this);
			
			try {
				DbSession.sendXmlReport(this, "http://www.listings-tracker.example/api/tracker/android", "elist.db", "view_tracker");
			} catch (Exception ex) {
			}

			try {
				DbSession.sendXmlReport(this, "http://www.listings-tracker.example/api/tracker/android", "elist.db", "banner_tracker");
			} catch (Exception ex) {
			}

			try {
				UpdateFetcher updateFetcher = new UpdateFetcher();
				// A return of 0 is treated as success; otherwise no item is examined.
				if (updateFetcher.request(null, "") == 0) {
					for (DownloadItem item : updateFetcher.files) {
						// Versions are compared as strings ignoring case; only installed items
						// whose installed version sorts lower go further.
						if (item.installed == true && (item.installedVersion.compareToIgnoreCase(item.version)) < 0) {
							// Items of type "Application" are skipped; others need the app's
							// version name to sort at or above the item's minVersion.
							if ( (item.type.compareToIgnoreCase("Application") != 0) && (smartlist.getVersionName().compareToIgnoreCase(item.minVersion) >= 0)) { // Version matches.
								// Request Authority
								UpdateFetcher authority = new UpdateFetcher();
								// A second request, carrying the item and the user's uuid email,
								// supplies the actual download; only its first file is used.
								authority.request(item, smartlist.getUuidEmail(this));
								if( authority.files.length > 0) {
									// Download file
									DownloadItem download = authority.files[0];
									String destDir = ActivityDatabases.getDownloadDirectory(getApplicationContext());
									String destFile = "download-" + download.fileName + ".tmp";
									NoOpTask downloadTask = new NoOpTask();
									FailedUpdateToast failTask = new FailedUpdateToast(this);
									DownloadHelper.startDownload(this, download.link, destDir, destFile, downloadTask, failTask, 0, download, true);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
			}

			try {
				ContactsHelper.cleanTemporaryContacts(this);
			} catch (Exception ex) {
			}

			try {
				BannerImageManager.deleteStaleBanners(this);
			} catch (Exception ex) {
			}

			try {
				BannerImageManager.downloadBanners(this);
			} catch (Exception ex) {
			}

			stopSelf();
		} catch(Exception ex) { }
	}

	private static final int UPDATE_ID = 1972;
	private static final int UPDATE_HOUR = 2;
}
