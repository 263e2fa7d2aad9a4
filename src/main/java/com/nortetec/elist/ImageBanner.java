/*
 * A WebView that also implements Runnable with an empty run method, so it can be handed to
 * anything that takes a Runnable, though running it does nothing.
 */
package com.nortetec.elist;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ImageBanner extends WebView implements Runnable {

	public ImageBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageBanner(Context context) {
		super(context);
	}

	@Override
	public void run() {
	}

}
