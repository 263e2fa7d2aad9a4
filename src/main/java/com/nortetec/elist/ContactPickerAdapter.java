/*
 * Adapts a list of Contact objects into picker rows, each showing the contact's name beside a
 * spinner bound to that contact's own adapter. Rows are recycled, so the spinner listener pointing
 * back to this adapter is attached only when a row is first inflated. The name, spinner adapter
 * and saved selection are reapplied on every call.
 */
package com.nortetec.elist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

final class ContactPickerAdapter extends ArrayAdapter {

	final ActivityContactPicker activity;

	ContactPickerAdapter(ActivityContactPicker activity, Context context, List objects) {
		super(context, R.layout.contacts_list_item, objects);
		this.activity = activity;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Spinner spinner;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.contacts_list_item, null);
			spinner = (Spinner) view
					.findViewById(R.id.contactItemMethod);
			spinner.setOnItemSelectedListener(new AdapterSelectionListener(ContactPickerAdapter.this));
		}
		Contact c = (Contact) getItem(position);
		TextView tv = (TextView) view.findViewById(R.id.contactItemName);
		tv.setText(c.name);
		// The spinner is looked up again because the variable is only assigned on the inflate
		// path. Reapplying c.adapter.selected keeps a recycled row showing this contact's choice,
		// not the previous occupant's.
		spinner = (Spinner) view
				.findViewById(R.id.contactItemMethod);
		spinner.setAdapter(c.adapter);
		c.adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setSelection(c.adapter.selected);
		return view;
	}

}
