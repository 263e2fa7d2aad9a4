/*
 * Shows the payload of a received push message. HTML payloads render in a WebView layout and any
 * other type as plain text, while a missing or empty payload leaves the text layout empty. The
 * launch button starts the home activity with a launcher-style main intent.
 */
package com.nortetec.elist;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class MessageReceivedActivity extends SherlockActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonLaunchApplication) {
			Intent intent = new Intent();  
			intent.setAction(Intent.ACTION_MAIN);  
			intent.addCategory(Intent.CATEGORY_LAUNCHER);  
			intent.setComponent(new ComponentName(this, ActivityHome.class));  
			startActivity(intent);  
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Bundle b = getIntent().getExtras();
        
        setContentView(R.layout.message_result_text);
        if (b != null) {
        	String payload = b.getString("payload");
        	if (payload != null && payload.length() > 0) {
        		String type = b.getString("type");
        		if ("html".equals(type)) {
        			// Replaces the text layout set above; R.id.result is a WebView in this layout
        			// but a TextView in the other.
        			setContentView(R.layout.message_result_html);
        			WebView view = (WebView) findViewById(R.id.result);
        			view.loadData(payload, "text/html", null);
        		} else {
        			TextView tv = (TextView) findViewById(R.id.result);
        			tv.setText(payload);
        		}
        	}
        }
        super.onCreate(savedInstanceState);
		        
	}

}
