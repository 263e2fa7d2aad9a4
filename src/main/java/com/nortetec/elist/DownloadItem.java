package com.nortetec.elist;

/**
 * One file the update server offers (a FILE element of its answer), filled by UpdateFetcher.
 * installed and installedVersion tell whether and which version of it this device holds.
 */
final class DownloadItem {
	/**
	 * Every text starts empty, never null, so it can be compared and shown before being filled.
	 */
	String type = "", name = "", displayName = "", year = "", version = "";
	String minVersion = "", maxVersion = "", os = "", osMinVersion = "", osMaxVersion = "";
	String recordID = "", link = "", fileName = "", info = "";
	int index;
	boolean installed;
	String installedVersion = "";
}
