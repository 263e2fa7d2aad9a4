/*
 * Runnable that hides the second and third category spinners of the fragment it holds and shows
 * the first; as a view change it must run on the UI thread.
 */
package com.nortetec.elist;

import android.view.View;

/**
 * Shows only the first spinner.
 */
final class CategoryInitTask implements Runnable {
	final FragmentList fragment;

	CategoryInitTask(FragmentList fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		this.fragment.categorySpinnerThree.setVisibility(View.GONE);
		this.fragment.categorySpinnerTwo.setVisibility(View.GONE);
		this.fragment.categorySpinnerOne.setVisibility(View.VISIBLE);
	}
}
