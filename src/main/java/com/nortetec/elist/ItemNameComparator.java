package com.nortetec.elist;

import java.util.Comparator;

/**
 * Orders DownloadItems by the name they are shown with, ignoring case.
 */
final class ItemNameComparator implements Comparator<DownloadItem> {
	@Override
	public final int compare(DownloadItem left, DownloadItem right) {
		// Names differing only in case compare as equal.
		return left.displayName.compareToIgnoreCase(right.displayName);
	}
}
