/*
 * A contacts list that passes typing to a linked EditText. Key down, up and repeat events for any
 * key other than D-pad up, down and centre, Enter, Menu and Back go to editText and are reported
 * handled; those six keys get normal list handling. refresh sets the current adapter again,
 * selects the first row and redraws.
 */
package com.nortetec.elist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ContactsListView extends ListView {
	public ContactsListView(Context context, AttributeSet attrs) { super(context, attrs); }
    public ContactsListView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	public ContactsListView(Context context) { super(context); }
	
    private static boolean isNavigationKey(int keyCode) {
        int[] keys = {KeyEvent.KEYCODE_DPAD_UP,KeyEvent.KEYCODE_DPAD_DOWN,
        			KeyEvent.KEYCODE_DPAD_CENTER,
        			KeyEvent.KEYCODE_ENTER,
        			KeyEvent.KEYCODE_MENU,KeyEvent.KEYCODE_BACK};
        for (int index = keys.length - 1; index >= 0; --index) {
        	if (keys[index] == keyCode) {
        		return true;
        	}
        }
        return false;
    }
    public final void refresh() {
		ListAdapter adapter = getAdapter();
		// Setting the same adapter again makes the list rebuild its rows from the adapter's
		// current data.
		setAdapter(adapter);
		setSelection(0);
		invalidateViews();
	}
	final void setEditText(EditText editText) {
    	this.editText = editText;
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isNavigationKey(keyCode)) {
        	if (editText != null) editText.onKeyDown(keyCode, event);
            // Non-navigation keys are reported handled even when no EditText is linked, so the
            // list ignores them.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (!isNavigationKey(keyCode)) {
        	if (editText != null) editText.onKeyMultiple(keyCode, repeatCount, event);
            return true;
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isNavigationKey(keyCode)) {
        	if (editText != null) editText.onKeyUp(keyCode, event);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    EditText editText;

}
