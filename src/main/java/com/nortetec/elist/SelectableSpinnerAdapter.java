/*
 * An ArrayAdapter over a shared list that also remembers one chosen position, starting at 0; the
 * setter stores the index without checking it against the list size.
 */
package com.nortetec.elist;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

final class SelectableSpinnerAdapter extends ArrayAdapter {
	int selected;

    SelectableSpinnerAdapter(Context context, List list)
    {
        super(context, android.R.layout.simple_spinner_item, list);
		selected = 0;
    }

    final int getSelected() {
        return selected;
    }

    final void setSelected(int selected1) {
        selected = selected1;
    }
}
