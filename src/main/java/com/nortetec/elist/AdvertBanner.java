/*
 * Shows one ad from an AdRotator, as a web banner when the pool has an image for it and as two
 * lines of text otherwise. Banners can be linked through previousBanner so a call to showAd also
 * updates the linked banner and picks an ad unlike its neighbours. As a Runnable the banner posts
 * itself every flipInterval milliseconds while animating and focused, and each run either swaps
 * the text lines or loads a new ad. A BannerTracker records events, recreated on attach and
 * released on detach, and init must run before showAd or drawing.
 */
package com.nortetec.elist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class AdvertBanner extends FrameLayout implements Runnable {
	int lineCount = 2;
	/**
	 * Delay in milliseconds between flips.
	 */
	final int flipInterval = 3000;
	String listingPhone;
	int listingId;
	Rect bounds = new Rect();
	private Paint titlePaint;
	private Paint backgroundPaint;
	BannerTracker adTracker;
	/**
	 * Deadline for the next flip; run ignores callbacks that arrive before it, such as ones posted
	 * by an earlier schedule.
	 */
	private long nextFlipTime;
	private boolean flipped;
	boolean animating;
	private AdvertBanner nextBanner;
	private AdvertBanner previousBanner;
	/**
	 * -1 means nothing is loaded, which makes onDraw load a child view for the current ad.
	 */
	private short shownAdId = -1;
	private ListingRecord currentAd;
	private AdRotator adPool;
	private BannerEntry imageAd;
	
	private boolean imageRequested = false;
	AdvertBannerTextView textAd;
	AdvertBannerWebView webAd;
	boolean hasImage;
	
	public AdvertBanner(Context context) {
		super (context);
	}
	
	public AdvertBanner(Context context, AttributeSet attributeSet) {
		super (context, attributeSet);
	}
	
	/**
	 * Posts only while animating and focused, so flipping stops on losing focus and restarts
	 * through onWindowFocusChanged.
	 */
	private void scheduleFlip() {
		if (animating && hasWindowFocus()) {
			nextFlipTime = SystemClock.uptimeMillis() + flipInterval;
			postDelayed(this, flipInterval);
		}
	}
	
	/**
	 * Each call records event 2 for the current ad; currentAd is set by init, so this needs init
	 * first.
	 */
	public final int getCurrentAdId() {
		adTracker.recordBannerEvent(currentAd, 2);
		return currentAd.listingId;
	}
	
	public final void start(SherlockFragmentActivity context, AdRotator ads) {
		init(context, ads, null, true);
	}
	
	/**
	 * Finds both child views by id, so the layout must contain them; nextBanner is always cleared
	 * here and only otherBanner links banners.
	 */
	public final void init(SherlockFragmentActivity parent, AdRotator ads, AdvertBanner otherBanner, boolean animateMe) {
		previousBanner = otherBanner;
		nextBanner = null;
		animating = animateMe;
		hasImage = ads.isCopy();

		adPool = ads;
		// The first ad is picked with no phone and listing id -1.
		currentAd = adPool.selectAd(false, "", -1);
		
		lineCount = 2;
		titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		backgroundPaint = new Paint ();

		adTracker = new BannerTracker();
		adTracker.acquire(this.getContext());
		
		setFocusable(false);

		webAd = (AdvertBannerWebView)findViewById(R.id.button_ad_webview);
		//Have the view do some initialization so that it can handle its own drawing
		webAd.init(parent, currentAd);

		textAd = (AdvertBannerTextView)findViewById(R.id.button_ad_textview);
		textAd.bind(currentAd, lineCount, flipped);

		this.setWillNotDraw(false);
		invalidate();
	}

	
	public final void showAd(String listingPhone, int listingId) {

		this.listingPhone = listingPhone;
		this.listingId = listingId;

		//Make sure the other button shows the same ad.
		if (nextBanner != null) {
			// The linked banner gets the same phone and listing id first, so the uniqueness check
			// below compares against its new ad.
			nextBanner.showAd(listingPhone, listingId);
		}
		else if (previousBanner != null) {
			previousBanner.showAd(listingPhone, listingId);
		}
		
		//Get a new ad record that is different from the previous two banners.
		boolean unique = true;
		// Up to 100 picks are tried; if none differs by reference from both neighbours' ads, the
		// last pick is kept.
		int uniqueTries = 0;
		ListingRecord previousAd = previousBanner == null ? null : previousBanner.currentAd;
		ListingRecord nextAd = nextBanner == null ? null : nextBanner.currentAd; 

		flipped = false;

		do {
			currentAd = adPool.selectAd(true, listingPhone, listingId);
			unique = ((previousAd == null) || (currentAd != previousAd)) & ((nextAd == null) || (currentAd != nextAd));
			uniqueTries ++;
		} while ((uniqueTries < 100) && !unique);
		
		//Update the image.
		imageAd = adPool.getAd(currentAd.bannerId);

		//Draw these changes.
		invalidate();
		// The next flip is timed from this new ad.
		scheduleFlip();

		// Event 1 is recorded for every ad shown.
		adTracker.recordBannerEvent(currentAd, 1);
	}

	final int getDatabaseIndex() {
		return adPool.getDatabaseIndex();
	}

	@Override
	protected void onAttachedToWindow() {
		// I am being re-attached
		if ((adTracker == null) && !isInEditMode()) {
			adTracker = new BannerTracker();
			adTracker.acquire(this.getContext());
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// I am being removed
		if (adTracker != null) {
			adTracker.release();
		}
		adTracker = null;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Child views are reloaded only when the banner id changed. A negative result from
		// loadBanner falls back to the text view, and shownAdId stays -1, so the next draw tries
		// again.
		if ((currentAd != null) && (shownAdId != currentAd.bannerId)) {
			shownAdId = -1;

			if (imageAd != null){
				webAd.setVisibility(VISIBLE);
				textAd.setVisibility(GONE);
				shownAdId = webAd.loadBanner(currentAd, imageAd);
			}
			
			if (shownAdId < 0){
				textAd.setVisibility(VISIBLE);
				webAd.setVisibility(GONE);
				textAd.bind(currentAd, lineCount, flipped);
				textAd.invalidate();
			}
			return;
		}
		else {
			super.onDraw(canvas);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Regaining focus restarts the flip cycle that scheduleFlip stopped on focus loss.
		if (hasWindowFocus) {
			scheduleFlip();
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public void run() {
		AdvertBanner banner = this;
		
		// Walks the linked banners, swapping the text lines of each one without an image, and
		// shows a new ad on the first one with an image. For example, if this banner has no image
		// and the previous one has, this one flips and the previous one gets a new ad. A chain
		// with no image ends in return.
		if (animating && hasWindowFocus() && (SystemClock.uptimeMillis() >= nextFlipTime)) {
			while(!banner.hasImage){
				banner.flipped = !banner.flipped;
				banner.invalidate();
				banner.scheduleFlip();
				
				if (banner.nextBanner != null) {
					banner = banner.nextBanner;
				}
				else if (banner.previousBanner != null) {
					banner = banner.previousBanner;
				}
				else {
					return;
				}
			}
			
			banner.showAd(banner.listingPhone, banner.listingId);
		}
	}

	/**
	 * Decides whether run only flips this banner's text or loads a new ad.
	 */
	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}
}
