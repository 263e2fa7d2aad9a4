/*
 * Search box for a ContactsListView. Each text change runs the adapter's search, and when the
 * current entry's sortOrder is 2 the input is first reduced to digits grouped as xxx-xxx-xxxx.
 * Until setListView is called, text changes only edit the field.
 */
package com.nortetec.elist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ContactsListEditText extends EditText {
    public ContactsListEditText(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public ContactsListEditText(Context context, AttributeSet attrs) { super(context, attrs); }
	public ContactsListEditText(Context context) { super(context); }

	final void setListView(ContactsListView listView) {
    	this.listView = listView;
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
    	if (listView != null)
    	{
    		if (smartlist.getCurrentEntry().sortOrder == 2) {
    			// Keep only digits and insert dashes as xxx-xxx-xxxx.
    			char[] chars = new char[12];
    			int count = text.length();
    			int index1 = 0;
    			int index2 = 0;
    			for (index1 = 0; index1 < count; ++index1) {
    				if (index2 == 3 || index2 == 7) chars[index2++] = '-';
    				char c = text.charAt(index1);
    				if (c >= '0' && c <= '9' && index2 < 12) {
    					chars[index2++] = c;
    				}
    			}
    			// Setting formatted text fires onTextChanged again; that pass finds the text
    			// unchanged and searches, so search runs once per edit.
    			if (text.toString().equals(new String(chars, 0, index2))) {
    				((ContactsAdapter)(listView.getAdapter())).search(this);
    			} else {
    				String formatted = new String(chars, 0, index2);
    				setTextKeepState(formatted);
    				// The cursor is moved to the end of the reformatted text.
    				setSelection(index2);
    			}
    		} else {
    			((ContactsAdapter)(listView.getAdapter())).search(this);
    		}
    	}
	}

	ContactsListView listView;
}
