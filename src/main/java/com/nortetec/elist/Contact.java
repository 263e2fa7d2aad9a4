/*
 * Holds one address-book entry for sharing: its id, name, hash and time values, and a spinner
 * adapter over its LabeledValue phone entries.
 */
package com.nortetec.elist;

import android.content.Context;

import java.util.ArrayList;

final class Contact {
	public int id;
	public String name;
	public int hash, time;
	public SelectableSpinnerAdapter adapter;
	public ArrayList phones = new ArrayList(); // holds LabeledValue entries

	public Contact(Context context)
	{
		super();
		adapter = new SelectableSpinnerAdapter(context, phones);
	}
}
