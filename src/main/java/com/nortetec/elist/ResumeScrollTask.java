/*
 * Restores the category spinners on resume from the saved selections, acting on the deepest level
 * that has a saved choice. The next spinner is hidden when it holds fewer than two entries, or
 * opened when its saved selection is exactly 0. Without a first-level choice it opens the first
 * spinner and hides the other two.
 */
package com.nortetec.elist;

import android.view.View;

final class ResumeScrollTask implements Runnable {
	final FragmentList fragment;

	ResumeScrollTask(FragmentList fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		if ((fragment.savedSelectionThree <= 0) && fragment.savedSelectionTwo > 0) {
			if (fragment.categorySpinnerThree.getCount() < 2) {
				fragment.categorySpinnerThree.setVisibility(View.GONE);
			} else {
				if (fragment.savedSelectionThree == 0) {
					fragment.categorySpinnerThree.performClick();
				}
			}
		} else if ((fragment.savedSelectionTwo <= 0) && (fragment.savedSelectionOne > 0)
				&& (fragment.categorySpinnerTwo.getVisibility() == View.VISIBLE)) {
			if (fragment.categorySpinnerTwo.getCount() < 2) {
				fragment.categorySpinnerTwo.setVisibility(View.GONE);
			} else {
				if (fragment.savedSelectionTwo == 0) {
					fragment.categorySpinnerTwo.performClick();
				}
			}
			fragment.categorySpinnerThree.setVisibility(View.GONE);
		} else if (fragment.savedSelectionOne <= 0) {
			fragment.categorySpinnerOne.performClick();
			fragment.categorySpinnerTwo.setVisibility(View.GONE);
			fragment.categorySpinnerThree.setVisibility(View.GONE);
		}
	}
}
