package com.nortetec.elist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a text ad with the title and subtitle on two centred lines over the ad's colour, with a
 * 1-pixel white border.
 */
public class AdvertBannerTextView extends View {
	
	int lineCount = 2;
	final int flipInterval = 3000;
	Rect textBounds = new Rect();
	private Paint textPaint;
	private Paint fillPaint;
	private boolean swapLines;
	private ListingRecord ad;
	
	public AdvertBannerTextView(Context context) {
		super (context);
	}
	
	public AdvertBannerTextView(Context context, AttributeSet attributeSet) {
		super (context, attributeSet);
	}

	public AdvertBannerTextView(Context context, AttributeSet attributeSet, int defStyle) {
		super (context, attributeSet, defStyle);
	}

	
	/**
	 * Paints are rebuilt on every bind. flipped swaps which text goes on the top line.
	 */
	final void bind(ListingRecord ad, int lines, boolean flipped) {
		this.ad = ad;
		lineCount = lines;
		swapLines = flipped;

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		fillPaint = new Paint ();
		setFocusable(false);
	}

		
	@Override
	protected void onDraw(Canvas canvas) {
		//If we have an ad, then show it
		if (ad != null) {
			
			float textSize;
			String text;
			int adHeight;
			int adWidth;

			//Get the view size.
			adWidth = getWidth();
			adHeight = getHeight();

			//Calculate the size for each display line.
			int lineHeight = (adHeight - 2) / lineCount;
			
			//Fill the view with the primary color.
			fillPaint.setColor(ad.primaryColor | 0xFF000000);
			fillPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(2, 2, adWidth - 2, adHeight - 2, fillPaint);
			fillPaint.setColor(0xFFFFFFFF);
			fillPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(1, 1, adWidth - 1, adHeight - 1, fillPaint);

			//Set the default size the text can be.
			textSize = 0.75f * lineHeight;
			textPaint.setTextSize(textSize);

			int width = adWidth - 10;

			//Make sure that the text fits.
			while ((textSize * 2) > lineHeight) {
				textPaint.getTextBounds(ad.title, 0, ad.title.length(), textBounds);
				int textWidth = textBounds.right;

				int textWidth2 = 0;
				if (lineCount >= 2) {
					 textPaint.getTextBounds(ad.subtitle, 0, ad.subtitle.length(), textBounds);
					 textWidth2 = textBounds.right;
				}

				//If the text is to wide, then reduce the size and try again.
				if ((textWidth > width) ||  (textWidth2 > width)) {
					textSize = (float) (textSize * 0.95);
					textPaint.setTextSize(textSize);
				}
				else {
					break;
				}
			}
			
			//Set the paint color to the secondary text color. 
			textPaint.setColor(ad.secondaryColor | 0xFF000000);
			
			//Get the space between the lines.
			text = ad.title + ad.subtitle;
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			int separation = textBounds.bottom - textBounds.top;

			//Write out the top line
			if (!swapLines) text = ad.title;
			else text = ad.subtitle;
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			// Centred horizontally. The baseline is raised by half the spare height: with
			// lineHeight 24 and separation 14, 24 - 5 = 19.
			canvas.drawText(text, (adWidth - textBounds.right) / 2, lineHeight - ((lineHeight - separation) / 2), textPaint);
	
			//If there is a second line, set the paint color to the tertiary text color and write it out. 
			if (lineCount >= 2) {
				textPaint.setColor(ad.tertiaryColor | 0xFF000000);

				if (!swapLines) text = ad.subtitle;
				else text = ad.title;
				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				// The bottom line uses the full spare height: with a 50-pixel view, 50 - (24 - 14)
				// = 40.
				canvas.drawText(text, (adWidth - textBounds.right) / 2, adHeight - ((lineHeight - separation) / 1), textPaint);
			}
		}
		else {
	        super.onDraw(canvas);
	    }
	}

}
