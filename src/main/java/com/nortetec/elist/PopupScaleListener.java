/*
 * Lets a pinch gesture resize the caller ID popup's name and number text. Each scale step
 * multiplies the popup's shared fontScale, clamps it, and applies viewFontSize times fontScale, in
 * sp, to both text views, then lays out the window again.
 */
package com.nortetec.elist;

import android.util.TypedValue;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.TextView;

final class PopupScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
	final CallerIDPopup popup;

	PopupScaleListener(CallerIDPopup popup){
		super();
		this.popup = popup;
	}

	private void updateTextSize(){
		WindowManager.LayoutParams params = (WindowManager.LayoutParams)popup.getLayoutParams();
		TextView display;
		display = (TextView)popup.view.findViewById(R.id.display_name);
		display.setTextSize(TypedValue.COMPLEX_UNIT_SP, popup.viewFontSize*popup.fontScale);
		display = (TextView)popup.view.findViewById(R.id.display_number);
		display.setTextSize(TypedValue.COMPLEX_UNIT_SP, popup.viewFontSize*popup.fontScale);
		// Passing the popup's current params back to the window manager makes it measure the popup
		// again for the new text size.
		popup.windowManager.updateViewLayout(popup, params);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector){
		// For example, fontScale 2.0 and a factor of 1.2 give 2.4, which the clamp below lowers to
		// maxScale if that is smaller.
		this.popup.fontScale*=detector.getScaleFactor();
		// The scale is clamped between minScale and maxScale after each step.
		this.popup.fontScale = Math.max(this.popup.minScale,this.popup.fontScale);
		this.popup.fontScale = Math.min(this.popup.maxScale,this.popup.fontScale);
		this.updateTextSize();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) { return this.popup.enabled; }

	@Override
	public void onScaleEnd(ScaleGestureDetector detector){ this.updateTextSize(); }
}
