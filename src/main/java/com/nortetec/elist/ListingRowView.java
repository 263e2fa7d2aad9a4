/*
 * Draws one list row in two columns: a primary text clipped to the left column, then a secondary
 * text that starts at a column edge chosen by columnType. bind must run before drawing. It picks
 * both texts and, from the query, the character range to embolden. onDraw reads these fields and
 * draws the primary text in up to four runs, switching fake bold on and off.
 */
package com.nortetec.elist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.TextView;

final class ListingRowView extends TextView
{
	String primaryText, secondaryText;
	TextPaint paint;
	Rect textBounds = new Rect();
	private int columnType;
	private int matchStart, matchEnd;
	private boolean highlighted;

	public ListingRowView(Context context)
	{
		super(context);
    	setTextSize(TypedValue.COMPLEX_UNIT_SP, smartlist.getListFontSize());
		// Row height is 2.5 times the text size in pixels, so 32 px text gives an 80 px row.
		int height = (int)(getTextSize() * 2.5);
		this.setHeight(height);
		this.setMinHeight(height);
		this.setWidth(AbsListView.LayoutParams.MATCH_PARENT);
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		setPadding(1, 3, 1, 3);
		paint = new TextPaint();
	}
	
	/**
	 * columnType 3 and 2 show the address or phone first, with the title second. Any other type
	 * shows the name with the first (or spouse's) name first and the phone second.
	 */
	public final void bind(Listing listing, int columnType, String text)
	{
		this.columnType = columnType;
		String sortField, title;
		if (listing == null)
		{
			primaryText = "";
			secondaryText = "";
		}
		else
		{
			// The bold typeface marks type-4 listings, and only in the list named
			// "hatzolah-medical".
			highlighted =  (listing.type == 4) && smartlist.getCurrentName().equals("hatzolah-medical");
			setTypeface(null, highlighted ? Typeface.BOLD : Typeface.NORMAL);
			
			title = (listing.firstName.length() > 0) ? listing.lastName + ", " + listing.firstName : listing.lastName;
			matchStart = 0;
			// With matchStart 0 and matchEnd 999, the text draws plain unless a match below moves
			// them.
			matchEnd = 999;
			if (columnType == 3)
			{
				sortField = listing.street;
				primaryText = sortField;
				secondaryText = title;
			}
			else if (columnType == 2)
			{
				sortField = listing.phone;
				primaryText = sortField;
				secondaryText = title;
			}
			else
			{
				String givenName;
				if ((columnType == 1) && (listing.spouseName.length() > 0))
					givenName = listing.spouseName;
				else
					givenName = listing.firstName;
				
				primaryText = "";

				// looking for paired match
				if ((text != null) && (text.length() > 0))
				{
					String nlc = listing.lastName.toLowerCase();
					// The query is compared with the lowercased last name, so an uppercase query
					// letter never matches. A direct prefix match bolds that many leading
					// characters, e.g. "smi" bolds "Smi" in "Smith, John".
					if (nlc.startsWith(text))
						matchStart = text.length();
					else if ((givenName != null) && (givenName.length() > 0) && (nlc.startsWith(text.substring(1))) && (Character.toLowerCase(givenName.charAt(0)) == text.charAt(0)))
					{
						// Paired match: the first query character matches the given name's start and
						// the rest is a prefix of the name. The name prefix is bold, and one bold
						// character sits at nlc.length() + 2, just past ", ".
						matchStart = text.length() - 1;
						// Example: query "jsm" on Smith, John gives matchStart 2 and matchEnd 7,
						// drawn as bold "Sm", plain "ith, ", bold "J", then plain "ohn".
						matchEnd = nlc.length() + 2;
					}
				}
				
				if (givenName.length() > 0)
					primaryText = listing.lastName + ", " + givenName;
				else
					primaryText = listing.lastName;
				secondaryText = listing.phone;
			}
		}
	}
	
	@Override
	protected final void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight() - 2;

        // Copying the view's paint picks up its current text size, typeface and color on every
        // draw.
        paint.set(this.getPaint());
        paint.getTextBounds(primaryText, 0, primaryText.length(), textBounds);
		int rowHeight = textBounds.bottom - textBounds.top;
		// Centres the primary text's ink height; a height of 48 and a text height of 20 put the
		// baseline at 34.
		int baseline = height - (int)((height - rowHeight) / 2);

        paint.getTextBounds(secondaryText, 0, secondaryText.length(), textBounds);
		int recordNumberWidth;
		// Left edge of the secondary text: 45% of the width for addresses, just past a sample
		// phone number for phones, and one sample phone number back from the right edge otherwise.
		if (columnType == 3)
			recordNumberWidth = (int)((width) * .45);
		else if (columnType == 2)
			recordNumberWidth = (int)paint.measureText("000-000-0000    ");
		else
			recordNumberWidth = width - (int)paint.measureText("000-000-0000 ");
		
		// breakText below counts how many primary characters fit in this width, 11 pixels short of
		// the secondary column; the rest is cut off.
		int clipWidth = recordNumberWidth - 1 - 10;
		
		int primaryWidth = paint.breakText(primaryText, true, clipWidth, null);
		
		// bold up to matchStart, plain up to matchEnd, one bold char at matchEnd, then plain
		String substr = primaryText.substring(0, Math.min(primaryWidth, matchStart));
		int xRun = 1;
		if (substr.length() > 0)
        {
            paint.setFakeBoldText(true);
            canvas.drawText(substr, 1, baseline, paint);
            xRun += (int)paint.measureText(substr);
        }
		// Each run is clipped to primaryWidth, so any part of the match range past the cut draws
		// nothing.
		if (primaryWidth > matchStart)
        {
			substr = primaryText.substring(matchStart, Math.min(primaryWidth, matchEnd));
			if (substr.length() > 0)
            {
                paint.setFakeBoldText(false);
                canvas.drawText(substr, xRun, baseline, paint);
				xRun += (int) paint.measureText(substr);
            }
        }
		if (primaryWidth > matchEnd)
        {
			substr = primaryText.substring(matchEnd, Math.min(primaryWidth, matchEnd+1));
			if (substr.length() > 0)
            {
                paint.setFakeBoldText(true);
                canvas.drawText(substr, xRun, baseline, paint);
				xRun += (int) paint.measureText(substr);
            }
        }
		if (primaryWidth > matchEnd+1)
        {
			substr = primaryText.substring(matchEnd+1, primaryWidth);
			if (substr.length() > 0)
            {
                paint.setFakeBoldText(false);
                canvas.drawText(substr, xRun, baseline, paint);
				xRun += (int) paint.measureText(substr);
            }
        }

		canvas.drawText(secondaryText, recordNumberWidth, baseline, paint);
	}
	
}
