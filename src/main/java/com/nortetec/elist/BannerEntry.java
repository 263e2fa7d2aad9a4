/*
 * One banner's image file names at 320x50 and 480x50; either may be null.
 */
package com.nortetec.elist;

final class BannerEntry
{
	String image320, image480;
}
