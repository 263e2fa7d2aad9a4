/*
 * A spinner level in a cascade of category selectors, linked upward by parentSelector and downward
 * by childSelector, each filled from a shared CategoryTable. Choosing a non-zero entry either
 * drills into the child level or, when there is no further choice, reports the chosen Category to
 * the hosting FragmentList through the ActivityList context. The host calls setup on each level
 * and then setChild to link them.
 */
package com.nortetec.elist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

class YellowPagesCategorySelector extends Spinner implements AdapterView.OnItemSelectedListener {

	private CategoryAdapter categoryAdapter;
	private YellowPagesCategorySelector childSelector;
	private int selectedIndex = 0;
	
	int level;

	final void setup(int level, int selectedIndex, YellowPagesCategorySelector parent, CategoryTable table) {
		this.level = level;
		this.parentSelector = parent;
		categoryAdapter  = new CategoryAdapter(this, table);
		setAdapter(categoryAdapter);
		// A negative saved index skips restoring a selection.
		if (selectedIndex >= 0) {
			selectPosition(selectedIndex);
		}
		// Posted to the view's message queue, so it runs after setup and the restored selection
		// have returned.
		DeferredListenerAttach runnable = 
			new DeferredListenerAttach(this);
		post(runnable);
	}

	final void setChild(YellowPagesCategorySelector child) {
		childSelector = child;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	YellowPagesCategorySelector parentSelector;

	public YellowPagesCategorySelector(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public YellowPagesCategorySelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YellowPagesCategorySelector(Context context) {
		super(context);
	}

	public final int getCategoryCount() {
		return categoryAdapter.getCount();
	}

	public final Object getItem(int position) {
		return categoryAdapter.getItem(position);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Only the top level, which has no parent, opens its dropdown when focus arrives moving
		// upward.
		if (gainFocus && direction == FOCUS_UP) {
			if (parentSelector == null) {
				performClick();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView parent, View v, int position, long id) {
		selectPosition(position);
		// Position 0 never reports a category or touches the children.
		if (position > 0) {
			if (childSelector != null) {
				// Force final selection on child
				childSelector.selectPosition(0);
				// Rebuild children levels
				childSelector.categoryAdapter.rebuildItems();
				YellowPagesCategorySelector deeper = childSelector.childSelector;
				// Counts the child's entries other than position 0, read after the rebuild. For
				// example, a count of 4 gives 3 choices: the grandchild is hidden, the child is
				// shown and its dropdown opened, and nothing is reported yet.
				int childCount = childSelector.categoryAdapter.getCount() - 1;
				if (deeper != null && childCount != 1) {
					deeper.setVisibility(GONE);
				}
				// With no choices the child is hidden and control falls through to report this
				// level's own category.
				if (childCount == 0) {
					childSelector.setVisibility(GONE);
				} else {
					if (childCount == 1) {
						childSelector.setVisibility(VISIBLE);
						childSelector.categoryAdapter.rebuildItems();
						// Implicit last level selection - select item 1 on child
						childSelector.selectPosition(1);
						ActivityList activity = (ActivityList)getContext();
						((FragmentList) activity.getListFragment()).onCategorySelected((Category) childSelector.getItem(1));
					} else if (childCount > 1) {
						childSelector.setVisibility(VISIBLE);
						childSelector.categoryAdapter.rebuildItems();
						// Startup prompt for user
						childSelector.performClick();
					}
					// After drilling down, this level's category is not reported; the child's
					// selection does that.
					return;
				}
			}
			ActivityList activity = (ActivityList)getContext();
			((FragmentList) activity.getListFragment()).onCategorySelected((Category) getItem(position));
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}

	private void selectPosition(int position) {
		selectedIndex = position;
		// Out-of-range positions are recorded as -1, which getSelectedIndex later hands back for
		// saving; setSelection still receives the position passed in.
		if (selectedIndex >= categoryAdapter.getCount() || selectedIndex < -1) {
			selectedIndex = -1;
		}
		setSelection(position);
	}
}
