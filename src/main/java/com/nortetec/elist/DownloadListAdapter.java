/*
 * List adapter that renders DownloadItem entries as rows showing a display name, a version and a
 * progress bar. It inflates a row only when Android supplies no recycled view.
 */
package com.nortetec.elist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public final class DownloadListAdapter extends ArrayAdapter<Object> {

	private List items;

	public DownloadListAdapter(Context context, List items) {
		super(context, android.R.layout.simple_list_item_1, items);
		this.items = items;
	}

	@Override
	public final View getView(int pos, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.download_progress_item, null);
		}
		// Every element of items must be a DownloadItem, or this cast throws. A null element
		// leaves the row's views as they were.
		DownloadItem p = (DownloadItem) items.get(pos);
		if (p != null) {
			TextView t1 = (TextView) v.findViewById(R.id.database_name);
			ProgressBar p1 = (ProgressBar) v
					.findViewById(R.id.download_db_progress);
			TextView t2 = (TextView) v.findViewById(R.id.database_version);

			if (t1 != null) {
				t1.setText(p.displayName);
			}
			if (p1 != null) {
				// Each bind resets the bar to 0 out of 100, so progress left on a recycled row is
				// cleared.
				p1.setProgress(0);
				p1.setMax(100);
			}
			if (t2 != null) {
				t2.setText(p.version);
			}
		}
		return v;
	}
}
