package com.nortetec.elist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The installed directories, in the user's order. A list view tagged "HOME" gets rows with the
 * white and yellow pages buttons (their clicks go to the activity), one tagged "LIST" a row with
 * the title only.
 */
public final class DatabaseListAdapter extends BaseAdapter
{
	private final Context context;
	/**
	 * names, databases and details are parallel lists. Every change keeps them the same length and
	 * order.
	 */
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<ListingDatabase> databases = new ArrayList<ListingDatabase>();
	private final ArrayList<String> details = new ArrayList<String>();

	DatabaseListAdapter(Context context)
	{
		this.context = context;
	}

	/**
	 * Takes a new list of names; a directory still open keeps its object, the others are read
	 * again when next asked for.
	 */
	final void setNames(List<String> newNames)
	{
		ArrayList<ListingDatabase> kept = new ArrayList<ListingDatabase>();
		for (String name : newNames)
		{
			int old = names.indexOf(name);
			ListingDatabase db = old >= 0 ? databases.get(old) : null;
			// Only a directory with openCount above zero keeps its object. The others become null
			// and getDatabase opens them again. Duplicate names all map to the first old match.
			kept.add(db != null && db.openCount > 0 ? db : null);
		}
		names.clear();
		names.addAll(newNames);
		databases.clear();
		databases.addAll(kept);
		details.clear();
		for (int i = 0; i < names.size(); i++)
			details.add("");
		notifyDataSetChanged();
	}

	final void swap(int a, int b)
	{
		// List.set returns the old value, so one line swaps: b gets a's value and a gets b's.
		names.set(b, names.set(a, names.get(b)));
		databases.set(b, databases.set(a, databases.get(b)));
		details.set(b, details.set(a, details.get(b)));
	}

	final void remove(int index)
	{
		names.remove(index);
		databases.remove(index);
		details.remove(index);
	}

	@Override
	public final int getCount()
	{
		return names.size();
	}

	/**
	 * The directory at index, or null when its file cannot be opened (getDetail tells why).
	 */
	final ListingDatabase getDatabase(int index)
	{
		ListingDatabase db = databases.get(index);
		if (db == null)
		{
			try {
				// On failure the entry stays null, so the next call tries again, and details keeps
				// the message.
				db = new ListingDatabase(context, names.get(index), getTitle(index));
				databases.set(index, db);
				details.set(index, "");
			} catch (IOException e) {
				details.set(index, e.getMessage());
			}
		}
		return db;
	}

	final String getName(int index)
	{
		return names.get(index);
	}

	/**
	 * The name as the screens show it: "hatzolah-medical" is "Hatzolah Medical".
	 */
	final String getTitle(int index)
	{
		StringBuilder title = new StringBuilder();
		// Splits on runs of -, _ or space and skips empty words. Only the first letter is raised:
		// "new_york city" gives "New York City".
		for (String word : names.get(index).split("[-_ ]+"))
			if (word.length() > 0)
				title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		return title.toString();
	}

	final String getDetail(int index)
	{
		return details.get(index);
	}

	@Override
	public final Object getItem(int index)
	{
		return names.get(index);
	}

	@Override
	public final long getItemId(int index)
	{
		return index;
	}

	@Override
	public final View getView(int index, View view, ViewGroup parent)
	{
		Context owner = parent.getContext();
		// The list's tag picks the row layout.
		if ("HOME".equals(parent.getTag()))
		{
			if (view == null)
				view = LayoutInflater.from(owner).inflate(R.layout.database_list_item, parent, false);
			TextView name = (TextView) view.findViewById(R.id.DatabaseName);
			View white = view.findViewById(R.id.ButtonWhitePages);
			View yellow = view.findViewById(R.id.ButtonYellowPages);
			name.setText(getTitle(index));
			// The buttons carry the row index so the activity's click handler knows the directory.
			white.setTag(index);
			yellow.setTag(index);
			// Listeners are set only when the context can take the clicks.
			if (owner instanceof View.OnClickListener)
			{
				name.setOnClickListener((View.OnClickListener) owner);
				white.setOnClickListener((View.OnClickListener) owner);
				yellow.setOnClickListener((View.OnClickListener) owner);
			}
			return view;
		}

		if (view == null)
			view = LayoutInflater.from(owner).inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(getTitle(index));
		return view;
	}
}
