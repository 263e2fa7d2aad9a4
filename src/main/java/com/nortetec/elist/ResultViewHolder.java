/*
 * Caches one search row's four text views, so getView skips repeated findViewById calls.
 */
package com.nortetec.elist;

import android.widget.TextView;

final class ResultViewHolder
{
	final SearchAdapter adapter;
	protected TextView nameView, detailView, listNameView, extraView;
	
	ResultViewHolder(SearchAdapter adapter)
	{
		this.adapter = adapter;
	}
}
