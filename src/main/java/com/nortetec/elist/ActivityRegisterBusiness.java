/*
 * Shows a web registration page with JavaScript turned on, plus buttons to cancel, open the dialer
 * or send a prepared message. onCreate clears the WebView and loads the page through
 * RegisterWebViewClient, and the Back key steps through the page history before it leaves the
 * activity.
 */
package com.nortetec.elist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class ActivityRegisterBusiness extends SherlockActivity {
	WebView webView;

	/**
	 * Dispatches on the clicked view's id; ids matching no case do nothing.
	 */
	public void onButtonClicked(View v) {
		
		switch(v.getId()){
    	case R.id.buttonCancel:
    		finish();
    		break;

    	case R.id.buttonPhone:
    		// ACTION_DIAL only opens the dialer with the number filled in; the user still places
    		// the call.
    		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+"5550100100")));
    		break;

    	case R.id.buttonMessage:
    		Intent msg=new Intent(Intent.ACTION_SEND);
    		msg.setType("text/plain");
    		msg.putExtra(Intent.EXTRA_EMAIL, new String[] { "register@vendor.example" });
    		msg.putExtra("address", "register@vendor.example");
    		msg.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.register_message_subject));
    		msg.putExtra(Intent.EXTRA_TEXT, getString(R.string.register_message));
    		msg.setType("text/plain");
    		// The chooser lets the user pick which app sends the prefilled subject and text.
    		startActivity(Intent.createChooser(msg, getString(R.string.share_message_title)));
    		break;

		}
		
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.register_business_screen);

	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);

		webView = (WebView)findViewById(R.id.webview);
		// Cache and history are cleared so each visit starts from a fresh copy and Back never
		// returns to earlier sessions.
		webView.clearCache(true);
		webView.clearHistory();
		webView.getSettings().setJavaScriptEnabled(true); // enable javascript

		webView.setWebViewClient(new RegisterWebViewClient(this));

		webView.loadUrl("http://registration.example/register/yp/advert");

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first, and only with none left does it fall through
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return false;
	}
	
}
