/*
 * Click handler that closes the statistics screen by finishing its activity.
 */
package com.nortetec.elist;

final class StatisticsCloseListener implements android.view.View.OnClickListener
{
	final ActivityStatistics activity;

	StatisticsCloseListener(ActivityStatistics activity)
	{
		this.activity = activity;
	}

	public final void onClick(android.view.View v)
	{
		activity.finish();
	}
}
