/*
 * A floating caller-ID overlay. The constructor inflates toast_caller_id, fills in the name and
 * number, and sets the text size to the saved view font size times a saved scale. show adds the
 * view to the WindowManager as a phone window that never takes focus, and hide removes it.
 * Dragging changes the offsets and a pinch goes to a PopupScaleListener. hide writes offsets and
 * scale back to "smartlistOptions" only when they differ from the values read at construction.
 * onTouchEvent reads the WindowManager.LayoutParams that show attached, so dragging works only
 * after show.
 */
package com.nortetec.elist;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CallerIDPopup extends LinearLayout {
	public CallerIDPopup(Context context, String name, String number) {
		super(context);
		
		this.context = context;
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		SharedPreferences preference = context.getSharedPreferences("smartlistOptions", Context.MODE_PRIVATE);
		// Initial values are kept so hide can tell whether anything changed.
		xOffset = initialXOffset = preference.getInt("CallerIDToastXoffset",0);
		yOffset = initialYOffset = preference.getInt("CallerIDToastYoffset",0);
		fontScale = initialFontScale = preference.getFloat("CallerIDFontScale", 1);
		
		preference = context.getSharedPreferences("smartlist", Context.MODE_PRIVATE);
		viewFontSize = preference.getInt("ViewFontSize", 16);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.toast_caller_id, null);
		
		TextView nameView = (TextView)view.findViewById(R.id.display_name);
		nameView.setText(name);
		// Text size is in sp, e.g. a font size of 16 with scale 1.5 gives 24 sp.
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewFontSize * fontScale);

		TextView phoneView  = (TextView)view.findViewById(R.id.display_number);
		phoneView.setText(number);
		phoneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, viewFontSize * fontScale);
		
		this.addView(view);
	}

	final void show() {
		try {
			// FLAG_NOT_TOUCH_MODAL passes touches outside the popup to the windows behind it, and
			// FLAG_NOT_FOCUSABLE keeps key input away from it.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);

			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.format = PixelFormat.TRANSLUCENT;
			// With leftGravity false (its default) the popup is centred horizontally and only the
			// vertical offset applies.
			params.gravity = (leftGravity == true) ? Gravity.TOP | Gravity.LEFT : Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			params.x = (leftGravity == true) ? xOffset : 0;
			params.y = yOffset;
			windowManager.addView(this, params);
		} catch (Exception ex) {
			Log.e("CallerID", "Popup not shown: " + ex.toString());
		}
	}

	final void hide() {
		try {
			windowManager.removeView(this);
			// Preferences are written only when the user moved or rescaled the popup, sparing a
			// commit on every hide.
			if(xOffset != initialXOffset || yOffset != initialYOffset || fontScale != initialFontScale) {
				SharedPreferences preference = context.getSharedPreferences("smartlistOptions", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preference.edit();
				editor.putInt("CallerIDToastXoffset", xOffset);
				editor.putInt("CallerIDToastYoffset", yOffset);
				editor.putFloat("CallerIDFontScale", fontScale);
				editor.commit();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector is created on first touch and only on API 8 or later; older devices get
		// dragging without pinch.
		if(scaleDetector == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			scaleDetector = new ScaleGestureDetector(context, new PopupScaleListener(this));
		}
			
		if(scaleDetector != null) {
			scaleDetector.onTouchEvent(event);
			// During a pinch the drag code is skipped, so scaling does not also move the window.
			if(scaleDetector.isInProgress()) return true;
		}
		
		int xRaw = (int)event.getRawX();
		int yRaw = (int)event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
				try {
					WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)this.getLayoutParams();
					// The touch offset is the pointer's distance from the window origin; e.g.
					// window y 100 and touch at raw y 130 give 30, so a move to 200 puts the
					// window at 170.
					touchOffsetX = xRaw - layoutParams.x;
					touchOffsetY = yRaw - layoutParams.y;
				} catch(Exception ex) { }
			}
			break;
		case MotionEvent.ACTION_MOVE:
			try {
				WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)this.getLayoutParams();
				if(leftGravity) xOffset = xRaw  - touchOffsetX;
				yOffset = yRaw - touchOffsetY;
				// Offsets are clamped at zero so the popup cannot be dragged past the top or left
				// edge.
				if(xOffset < 0) xOffset = 0;
				if(yOffset < 0) yOffset = 0;
				if(leftGravity) layoutParams.x = xOffset;
				layoutParams.y = yOffset;
				windowManager.updateViewLayout(this, layoutParams);
			} catch(Exception ex) { }
			break;
		}
		// Every touch is consumed, even ones outside the handled actions.
		return true;
	}

	Context context;
	WindowManager windowManager;
	private ScaleGestureDetector scaleDetector;
	View view;
	boolean leftGravity = false;
	boolean enabled = true;

	// drag variables.
	int touchOffsetX;
	int touchOffsetY;
	int viewFontSize;
	int initialXOffset;
	int initialYOffset;
	int xOffset;
	int yOffset;
	final float maxScale = 2.0f;
	final float minScale = .5f;
	float initialFontScale;
	float fontScale;
}
