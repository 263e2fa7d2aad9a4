/*
 * Searches in the background over the current list, or over every list when searchType is 3, and
 * streams each hit into SearchAdapter. A query of three digits followed by digits or dashes is
 * searched as a phone number. Any other query is a case-insensitive substring search over last,
 * alternate, first and spouse names. Hits go through publishResult and publishProgress to
 * onProgressUpdate on the UI thread, which grows the adapter a page at a time. onPreExecute,
 * onPostExecute and onCancelled set the title, the spinner and the visible row count.
 */
package com.nortetec.elist;

import android.os.AsyncTask;
import android.util.SparseIntArray;

final class SearchTask extends AsyncTask
{
	final SearchAdapter adapter;
	/**
	 * searchAll sets this for each table, and searchNumber and publishResult read it, so both must
	 * run inside searchAll's loop.
	 */
	ListingDatabase currentTable;
	int currentIndex;
	long lastProgressTime = 0;
	String query;
	
	public SearchTask(SearchAdapter adapter, String query)
	{
		this.adapter = adapter;
		this.query = query;
	}
	
	private Integer searchNumber(long phoneNumber)
	{
		Integer recsFound = 0;
		if (phoneNumber > 0)
		{
        	RecordHeader rh = new RecordHeader();
        	int count = currentTable.matchCount;
        	long divisor = 1;
        	// divisor becomes the smallest power of ten above the query; 1234 gives 10000.
        	while (phoneNumber >= divisor) 
        		divisor = divisor * 10;
			for (int i = 0; i < count; i++)
			{
				if (isCancelled()) return null;
				if (currentTable.readRecordAt(i, rh))
				{
					// The query matches any run of digits in the key: for query 1234, key
					// 5551234999 shrinks to 5551234, whose last four digits match. The break
					// publishes each record at most once.
					long n = currentTable.readPhoneKey(rh);
					// drop trailing digits until the number ends with the query digits
					while (n >= phoneNumber)
					{
						if (n % divisor == phoneNumber)
						{
							publishResult(i);
							recsFound++;
							break;
						}
						n = n / 10;
					}
				}
			}
		}
		else recsFound = null;

		return recsFound;
	}
	
	private Integer searchAll(String... params)
	{
		Integer localResultCount = 0;
		String text = params[0].toLowerCase();
		if ((text == null) || (text.length() < 1)) return localResultCount;

		long phoneNumber = 0;
		if (text.matches("^\\d\\d\\d(\\-|\\d)*$"))
		{
			// Dashes are dropped, so "555-1234" searches 5551234; a number too long for a long
			// falls back to a name search.
			try {phoneNumber = Long.parseLong(text.replace("-", ""));}
			catch (NumberFormatException ex) {phoneNumber = 0;}
		}

		int startIdx, endIdx;
		if (adapter.activity.searchType == 3)
		{
			startIdx = 0;
			endIdx = smartlist.getCount() - 1;
		}
		else
		{
			startIdx = smartlist.getPosition();
			endIdx = startIdx;
		}
		
		for (currentIndex = startIdx; currentIndex <= endIdx; currentIndex++)
		{
			Integer result;
			if (isCancelled()) break;
			if (adapter.activity.searchType == 3)
				currentTable = smartlist.selectEntry(currentIndex, false);
			else
				currentTable = smartlist.getCurrentEntry();
			if (currentTable != null) 
			{
				currentTable.open(adapter.activity);
				if (currentTable.currentFilter == ListingDatabase.CATEGORY_FILTER)
				{
					// The yellow pages category is reset to 0 before searching.
					currentTable.setFilter(0);
				}
				if (phoneNumber > 0)
					result = searchNumber(phoneNumber);
				else
				{
					Integer matchesFound = 0;
		        	RecordHeader rh = new RecordHeader();
		        	int count = currentTable.matchCount;
					// per-table caches of already tested keys: 1 = match, 0 = no match
					SparseIntArray lastNames = new SparseIntArray(currentTable.readStatistic(18) + 3);
					SparseIntArray firstNames = new SparseIntArray(currentTable.readStatistic(19) + 3);
					SparseIntArray spouseNames = new SparseIntArray(currentTable.readStatistic(20) + 3);
					SparseIntArray alternateNames = new SparseIntArray(currentTable.readStatistic(22) + 3);
					
					for (int i = 0; i < count; i++)
					{
						if (isCancelled()) 
						{
							// Cancelling yields null, so this table adds nothing to the total.
							matchesFound = null;
							break;
						}
						if (currentTable.readRecordAt(i, rh))
							{
							SparseIntArray cache;
							// Hidden records keep a cache of their own, apart from ordinary last
							// names.
							if (ListingDatabase.isHidden(rh)) // if alternate name
								cache = alternateNames;
							else
								cache = lastNames;
							// The name is tested first; the first name and the spouse's name are
							// consulted only while nothing has matched yet.
							int ret = cache.get(rh.nameOffset, -1);
							if (ret == -1)
							{
								ret = currentTable.readName(rh).toLowerCase().contains(text) ? 1 : 0;
								cache.append(rh.nameOffset, ret);
							}
							if (ret == 0)
							{
								ret = firstNames.get(rh.firstNameOffset, -1);
								if (ret == -1)
								{
									ret = currentTable.readFirstName(rh).toLowerCase().contains(text) ? 1 : 0;
									firstNames.append(rh.firstNameOffset, ret);
								}
							}
							if (ret == 0)
							{
								int spouseOffset = currentTable.readSpouseOffset(rh);
								ret = spouseNames.get(spouseOffset, -1);
								if (ret == -1)
								{
									ret = currentTable.readSpouseName(rh).toLowerCase().contains(text) ? 1 : 0;
									spouseNames.append(spouseOffset, ret);
								}
							}
							if (ret > 0)
							{
								publishResult(i);
								matchesFound++;
							}
						}
					}
					result = matchesFound;
				}
				if (result != null)
					localResultCount += result;
				currentTable.close(adapter.activity);
			}
		}
		
		return localResultCount;
	}
	
	private void publishResult(int listingId)
	{
		SearchResult result = new SearchResult(adapter.activity);
		Listing listing = currentTable.getListing(listingId);
		result.listIndex = currentIndex;
		result.listingId = listingId;
		// A phone search shows the phone as the name and "last, first" as the detail; a name
		// search shows the last name and the first name.
		result.name = (adapter.phoneSearch ? listing.phone : listing.lastName);
		result.detail = (adapter.phoneSearch ? (listing.lastName + ", " + listing.firstName) : listing.firstName);
		if (listing.spouseName.length() > 0)
			result.detail += " & " + listing.spouseName;
		// Hands this one result to onProgressUpdate on the UI thread.
		this.publishProgress(new SearchResult[] {result});
	}
	
	@Override
	protected final Object doInBackground(Object... params)
	{
		return searchAll((String[])params);
	}

    @Override
    protected final void onCancelled()
    {
        // A newer search owns the adapter by now.
        if (adapter.searchTask != null && adapter.searchTask != this) return;
        adapter.activity.setProgressBarIndeterminateVisibility(false);
        adapter.activity.setTitle("Search Canceled: " + query);
        // Drops the placeholder rows, so only the results found stay visible.
        adapter.visibleCount = adapter.resultCount;
        adapter.notifyDataSetChanged();
		super.onCancelled();
    }
    
	@Override
	protected final void onPostExecute(Object result)
	{
		Integer resultCount = (Integer)result;
		adapter.activity.setProgressBarIndeterminateVisibility(false);
		adapter.activity.setTitle("Search Results: " + query);
		adapter.visibleCount = adapter.resultCount;
		adapter.notifyDataSetChanged();
		super.onPostExecute(resultCount);
	}

	@Override
    protected final void onPreExecute()
    {
		adapter.activity.setProgressBarIndeterminateVisibility(true);
		adapter.activity.setTitle("Searching: " + query);
		// Shows a first page of 20 blank, disabled rows before any result arrives; resetting
		// resultCount to 0 lets the old results be overwritten.
		adapter.visibleCount = adapter.pageSize;
		adapter.resultCount = 0;
        adapter.notifyDataSetChanged();
        super.onPreExecute();
    }

	@Override
	protected final void onProgressUpdate(Object... values)
	{
		boolean incrementFlag = false;
		SearchResult[] result = (SearchResult[])values;
		// Updates that arrive after a cancel are dropped.
		if (!isCancelled())
		{
			SearchResult resultZero = result[0];
			// Overwrites a slot left by an earlier search instead of appending.
			if (adapter.results.size() > adapter.resultCount)
			{
				adapter.results.set(adapter.resultCount, resultZero);
				adapter.resultCount += 1;
			}
			else
			{
				adapter.results.add(resultZero);
				adapter.resultCount = adapter.results.size(); 
			}
			// The 21st result raises visibleCount from 20 to 40.
			if (adapter.resultCount > adapter.visibleCount)
			{
				adapter.visibleCount += adapter.pageSize;
				incrementFlag = true;
				adapter.notifyDataSetChanged();
			}
			long time = System.currentTimeMillis();
			// Redraws at most once a second unless a page was added.
			if (incrementFlag || (time > (lastProgressTime + 1000)))
			{
				adapter.activity.getListView().invalidateViews();
				lastProgressTime = time;
			}
			super.onProgressUpdate(result);
		}
	}
	
}
