/*
 * Keeps the registration page's navigation inside its own WebView. Every link is loaded in that
 * view and reported as handled, and a form resubmission is always allowed by sending the resend
 * message.
 */
package com.nortetec.elist;

import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class RegisterWebViewClient
	extends WebViewClient
{

	final ActivityRegisterBusiness business;
	
	RegisterWebViewClient(ActivityRegisterBusiness activityregisterbusiness)
	{
		business = activityregisterbusiness;
	}

	@Override
	public final void onFormResubmission(WebView webview, Message message, Message message1)
	{
		message1.sendToTarget();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView webview, String s)
	{
		webview.loadUrl(s);
		return true;
	}
	
}
