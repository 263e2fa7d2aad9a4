/*
 * Holds pending shown and click tallies for one banner key, with its listing phone.
 */
package com.nortetec.elist;

final class BannerCount  {
	int shown;
	int clicks;
	long listingPhone;
}
