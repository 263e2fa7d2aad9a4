/*
 * Shows a banner image stored in the app's files directory inside a WebView, centred horizontally
 * by margins worked out from the screen width in density-independent pixels. init stores the
 * activity and listing and installs an AdWebViewClient built around this view. loadBanner then
 * picks the 480- or 320-wide image, builds a small HTML body whose link points at a "listing:"
 * reference, and loads it. Both methods return bannerStatus: the listing's bannerId after a
 * successful load, or -1 when the image is missing or loading throws.
 */
package com.nortetec.elist;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;

public class AdvertBannerWebView extends WebView {
	public AdvertBannerWebView(Context context) { super(context); }
	public AdvertBannerWebView(Context context, AttributeSet attrs) { super(context, attrs); }
    public AdvertBannerWebView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    
    SherlockFragmentActivity activity;
    ListingRecord ad;
    /**
     * Shared result of init and loadBanner; keeps its previous value (0 before any load) when
     * loadBanner is given a null banner.
     */
    short bannerStatus;
    
    public final short init(SherlockFragmentActivity activity, ListingRecord ad) {
		this.activity = activity;
		this.ad = ad;
		
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		AdWebViewClient client = new AdWebViewClient(this);
		setWebViewClient(client);
		
		return bannerStatus;
    }
    
    public final short loadBanner(ListingRecord ad, BannerEntry banner) {
    	String dir;
    	String file;
    	String ref;
    	Resources r;
    	DisplayMetrics metrics;
    	int width;
    	String html;
    	String actionbarColor;
    	
    	this.ad = ad;
    	
		if(banner != null) {
			dir = new StringBuilder(String.valueOf(getContext().getFilesDir().getAbsolutePath())).append("/").toString();
			// Link target is the prefix, the id and the title run together, e.g. bannerId 12 and
			// title "Acme" give "listing:12Acme".
			ref =  BANNER_LINK + ad.bannerId + ad.title;
			
	        bannerStatus = ad.bannerId;
			r = this.getContext().getResources();
			metrics = r.getDisplayMetrics();
			// Width in dp, e.g. 720 px at density 2.0 gives 360, which is under 480, so the 320
			// image is used.
			width = Math.round(metrics.widthPixels / metrics.density);

			// A wide screen still falls back to the 320 image when the banner has no 480 image.
			if (width < LARGE_BANNER || banner.image480 == null) {
				// Loads the 320 wide banner.
				file = banner.image320;
				if (file != null) {
					if (new File(new StringBuilder(dir).append(BANNER_DIRECTORY).append(file).toString()).exists()) {
						actionbarColor = getResources().getString(R.string.actionbar_grey_color);
						// The spare width becomes the left margin after halving, e.g. 360 - 320 =
						// 40 gives leftmargin 20.
						width = width - SMALL_BANNER;
						html = HTML_START + actionbarColor + HTML_MARGIN + width/2 + HTML_TOPMARGIN_LINK + ref + HTML_IMAGE + file + HTML_LINK_END;
						try {
							loadDataWithBaseURL("file://" + dir + DATA_DIRECTORY, html, "text/html", "utf-8", "");
						} catch (Exception e) {
							bannerStatus = BANNER_FAILED;
						}
						
					} else bannerStatus = BANNER_FAILED;
				} else bannerStatus = BANNER_FAILED;
			} else {
				// Loads the 480 wide banner.
				file = banner.image480;
				if (file != null) {
					if (new File(new StringBuilder(dir).append(BANNER_DIRECTORY).append(file).toString()).exists()) {
						actionbarColor = getResources().getString(R.string.actionbar_grey_color);
						width = width - LARGE_BANNER;
						// Half the spare width is written to both side-margin attributes, e.g. 600
						// - 480 = 120 puts 60 on each side.
						html = HTML_START + actionbarColor + HTML_RIGHTMARGIN + width/2 + HTML_MARGIN + width/2 + HTML_TOPMARGIN_LINK + ref + HTML_WIDE_IMAGE + file + HTML_LINK_END;
						try {
							loadDataWithBaseURL("file://" + dir + DATA_DIRECTORY, html, "text/html", "utf-8", "");
						} catch (Exception e) {
							bannerStatus = BANNER_FAILED;
						}
					} else bannerStatus = BANNER_FAILED;
				} else bannerStatus = BANNER_FAILED;
			}
		}
		return bannerStatus;
    }

	private static final short BANNER_FAILED = -1;
	private static final int LARGE_BANNER = 480;
	private static final int SMALL_BANNER = 320;
	private static final String DATA_DIRECTORY = "data/";
	private static final String BANNER_DIRECTORY = "data/bannerImages/";

	private static final String HTML_START = "<body bgcolor=\"";
	private static final String HTML_RIGHTMARGIN = "\" righttmargin=\"";
	private static final String HTML_MARGIN = "\" leftmargin=\"";
	private static final String HTML_TOPMARGIN_LINK = "\" topmargin=\"0\" ><a href=\"";
	private static final String HTML_LINK_END = " \" align=\"middle\" ></a></body>";
	private static final String HTML_IMAGE = "\"><img src=\"bannerImages/";
	private static final String HTML_WIDE_IMAGE = "\"><img  src=\"bannerImages/";
	private static final String BANNER_LINK = "listing:";	
}
