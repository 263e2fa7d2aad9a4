/*
 * Long-press handler that shows the updates/downloads hint as a toast; returning true consumes the
 * press.
 */
package com.nortetec.elist;

import android.view.View;

final class HomeUpdatesLongClickListener
    implements android.view.View.OnLongClickListener
{

    HomeUpdatesLongClickListener(ActivityHome activityhome)
    {
        home = activityhome;
    }

    @Override
    public final boolean onLongClick(View view)
    {
        home.showToast(home.getResources().getString(R.string.updatesdownloads));
        return true;
    }

    final ActivityHome home;
}
