/*
 * Backs the search results list. SearchTask fills results and resultCount and sets visibleCount.
 * This adapter shows visibleCount rows, and rows at or past resultCount are blank, disabled
 * placeholders. startSearch cancels any running task and starts a new one for the query.
 */
package com.nortetec.elist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

final class SearchAdapter extends BaseAdapter
{
	final ActivitySearch activity;
	final int pageSize;
	/**
	 * visibleCount never falls below resultCount while a search runs; the rows in between are
	 * placeholders.
	 */
	int visibleCount, resultCount;
	/**
	 * Reused across searches, so slots past resultCount may still hold older results; getResult
	 * hides them.
	 */
	ArrayList results;
	boolean phoneSearch;
	SearchTask searchTask;
	
	public SearchAdapter(ActivitySearch activity)
	{
		this.activity = activity;
		pageSize = 20;

		visibleCount = 0;
		resultCount = 0;
		results = new ArrayList(visibleCount);
	}

	final void cancelSearch()
	{
		if (searchTask != null)
			searchTask.cancel(true);
		searchTask = null;
	}
	
	final void startSearch(String query)
	{
		if (searchTask != null)
			searchTask.cancel(true);
		// Three leading digits, then digits or dashes: "555-12" is a phone search, "55" is not.
		phoneSearch = query.matches("^\\d\\d\\d(\\-|\\d)*$");
		searchTask = new SearchTask(this, query);
		searchTask.execute(new String[] {query});
	}
	
	/**
	 * True only once no placeholder rows remain.
	 */
	public final boolean areAllItemsEnabled() {return resultCount == visibleCount;}
	public final int getCount() {return visibleCount;}

	private SearchResult getResult(int position)
	{
		return (position >= resultCount) ? null : (SearchResult)results.get(position);
	}
	
	public final Object getItem(int position)
	{
		return getResult(position);
	}

	public final long getItemId(int position)
	{
		// Placeholder rows report id -1.
		return (position >= resultCount) ? -1 : ((SearchResult)results.get(position)).listingId;
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		ResultViewHolder resultViewHolder;
		if (convertView == null)
		{
			convertView = View.inflate(activity, R.layout.search_list_item, null);
			resultViewHolder = new ResultViewHolder(this);
			resultViewHolder.nameView = (TextView)convertView.findViewById(R.id.text1);
			resultViewHolder.detailView = (TextView)convertView.findViewById(R.id.text2);
			resultViewHolder.listNameView = (TextView)convertView.findViewById(R.id.text3);
			resultViewHolder.extraView = (TextView)convertView.findViewById(R.id.text4);
			convertView.setTag(resultViewHolder);
		}
		else
		{
			resultViewHolder = (ResultViewHolder)convertView.getTag();
		}
		SearchResult result = getResult(position);
		// Placeholder rows clear the texts of a recycled view.
		if (result != null)
		{
			resultViewHolder.nameView.setText(result.name);
			resultViewHolder.detailView.setText(result.detail);
			resultViewHolder.listNameView.setText("(" + smartlist.getItemName(result.listIndex) + ")");
		}
		else
		{
			resultViewHolder.nameView.setText("");
			resultViewHolder.detailView.setText("");
			resultViewHolder.listNameView.setText("");
			resultViewHolder.extraView.setText("");
		}
		return convertView;
	}
	
	public final boolean isEnabled(int position)
	{
		return position < resultCount;
	}
	
}
