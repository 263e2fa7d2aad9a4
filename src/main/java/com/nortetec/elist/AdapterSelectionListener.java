/*
 * Passes the position of each spinner selection to that spinner's own adapter through setSelected;
 * clearing the selection does nothing.
 */
package com.nortetec.elist;

import android.view.View;
import android.widget.AdapterView;

final class AdapterSelectionListener implements AdapterView.OnItemSelectedListener{
	final ContactPickerAdapter owner;

	AdapterSelectionListener(ContactPickerAdapter owner){ this.owner = owner;}

	/**
	 * The spinner's adapter must be a SelectableSpinnerAdapter, or this cast throws.
	 */
	@Override
	public final void onItemSelected(AdapterView<?> spin, View view, int index, long id){
		((SelectableSpinnerAdapter)spin.getAdapter()).setSelected(index);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> spin){}
}
