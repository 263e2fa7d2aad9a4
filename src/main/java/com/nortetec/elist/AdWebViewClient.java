/*
 * Intercepts banner link clicks whose URL contains "listing:", sets the banner status to -1 and
 * passes the click to the host screen's onClick; returning true stops the WebView loading such
 * URLs, while other URLs load normally.
 */
package com.nortetec.elist;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortetec.elist.view.ActivityView;

final class AdWebViewClient extends WebViewClient
{
	final AdvertBannerWebView view;
	
	AdWebViewClient(AdvertBannerWebView view)
	{
		this.view = view;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView v, String u)
	{
		boolean processed = false;
		if (u.indexOf("listing:") != -1)
		{
			// The class must match exactly, so subclasses of these screens are not handled.
			if (view.activity.getClass() == ActivityHome.class)
			{
				view.bannerStatus = -1;
				((ActivityHome) view.activity).onClick(v);
			}
			else if (view.activity.getClass() == ActivityList.class)
			{
				view.bannerStatus = -1;
				((FragmentList) ((ActivityList) view.activity).getListFragment()).onClick(v);
			}
			else if (view.activity.getClass() == ActivityView.class)
			{
				view.bannerStatus = -1;
				((ActivityView) view.activity).onClick(v);
			}
			processed = true;
		}
		return processed;
	}
}
