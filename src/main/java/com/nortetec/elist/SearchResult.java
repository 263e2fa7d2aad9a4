package com.nortetec.elist;

/**
 * One search hit: the table index, the listing id, and the two strings shown in the row.
 */
final class SearchResult
{
	final ActivitySearch activity;
	int listIndex;
	int listingId;
	String detail;
	String name;
	
	SearchResult(ActivitySearch activity)
	{
		this.activity = activity;
	}
}
