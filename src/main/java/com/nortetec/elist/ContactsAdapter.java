package com.nortetec.elist;

import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

/**
 * White or yellow pages list over the open directory. Rows are ListingRowViews and item ids are
 * the index in the open list. While a lookup runs, only the matches that the LookupHandler reports
 * are shown; the phone and address orders instead scroll to the closest row.
 */
final class ContactsAdapter extends BaseAdapter
{
	final ContactsListView listView;
	final boolean yellowPages;
	final ListingDatabase store;

	private HandlerThread lookupThread;
	LookupHandler lookupHandler;
	private LookupRequest lookupRequest;

	/**
	 * Starts at 64 and doubles when full (addItems).
	 */
	private int[] items = new int[64];	// lookup matches, as index in the open list
	private int itemCount;
	private boolean lookupActive;
	private String query = "";
	private int selectedPosition;

	ContactsAdapter(ContactsListView listView, boolean yellowPages)
	{
		this.listView = listView;
		this.yellowPages = yellowPages;
		store = smartlist.getCurrentEntry();

		// the white pages do not keep a yellow pages category
		if (!yellowPages && store.currentFilter == ListingDatabase.CATEGORY_FILTER)
			store.setSortAndFilter(store.sortOrder, ListingDatabase.IDENTITY_FILTER, 0);

		// Lookups run on their own thread so typing is not held up. Message 1 hands the handler
		// the request that receives the results.
		lookupThread = new HandlerThread("lookup");
		lookupThread.start();
		lookupHandler = new LookupHandler(lookupThread.getLooper(), store);
		lookupRequest = new LookupRequest(this);
		lookupHandler.sendMessage(lookupHandler.obtainMessage(1, lookupRequest));
	}

	final void setSelectedPosition(int position)
	{
		selectedPosition = position;
	}

	/**
	 * Shows the whole list again and returns to the selected row.
	 */
	final void reset()
	{
		lookupActive = false;
		itemCount = 0;
		notifyDataSetChanged();
		// Falls back to row 0 when the saved row is beyond the current count.
		listView.setSelection((selectedPosition < getCount()) ? selectedPosition : 0);
	}

	final void release()
	{
		lookupRequest.callback = null;
		lookupHandler.sendEmptyMessage(3);
		lookupHandler.sendEmptyMessage(99);
	}

	final void search(EditText editText)
	{
		String text = editText.getText().toString().toLowerCase();
		// The phone and address orders jump to the closest row instead of filtering.
		if ((store.sortOrder == 2) || (store.sortOrder == 3))
		{
			// go to the closest row in the phone or address order
			int[] matchRange = new int[1];
			boolean[] isExactMatch = new boolean[1];
			// Empty text shows the whole list again.
			if (text.length() == 0)
				reset();
			else if (store.findMatchRange(text, matchRange, isExactMatch))
			{
				selectedPosition = matchRange[0];
				listView.setSelection(selectedPosition);
			}
			return;
		}
		// stop a running lookup and start the new one
		query = text;
		// A queued lookup that has not begun is dropped, so only the latest text is searched.
		// query is set first so rows highlight that text.
		lookupHandler.removeMessages(2);
		lookupHandler.sendEmptyMessage(3);
		lookupHandler.sendMessage(lookupHandler.obtainMessage(2, text));
	}

	// LookupRequest callbacks

	final void addItems(int index)
	{
		// Doubles when full: 64, 128, 256.
		if (itemCount == items.length)
		{
			int[] grown = new int[items.length * 2];
			System.arraycopy(items, 0, grown, 0, itemCount);
			items = grown;
		}
		items[itemCount++] = index;
	}

	final void clearItems()
	{
		// The list switches to matches as soon as a lookup begins, starting empty.
		lookupActive = true;
		itemCount = 0;
		notifyDataSetChanged();
	}

	final void refresh()
	{
		listView.refresh();
	}

	// BaseAdapter

	@Override
	public final int getCount()
	{
		if (lookupActive)
			return itemCount;
		// the yellow pages show a category once one is chosen
		return (yellowPages && (store.currentFilter != ListingDatabase.CATEGORY_FILTER)) ? 0 : store.matchCount;
	}

	@Override
	public final Object getItem(int position)
	{
		return store.getListing((int) getItemId(position));
	}

	@Override
	public final long getItemId(int position)
	{
		// During a lookup the position maps through items. Otherwise it is the index itself.
		return lookupActive ? items[position] : position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view is reused only when it is a ListingRowView.
		ListingRowView row = (convertView instanceof ListingRowView) ? (ListingRowView) convertView
				: new ListingRowView(parent.getContext());
		// The query is highlighted only while a lookup is shown.
		row.bind((Listing) getItem(position), store.sortOrder, lookupActive ? query : null);
		row.invalidate();
		return row;
	}
}
