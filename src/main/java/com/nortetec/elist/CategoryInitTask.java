package com.nortetec.elist;

/**
 * Shows only the first spinner; 8 is View.GONE and 0 is View.VISIBLE.
 */
final class CategoryInitTask implements Runnable {
	final FragmentList fragment;

	CategoryInitTask(FragmentList fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		this.fragment.categorySpinnerThree.setVisibility(8);
		this.fragment.categorySpinnerTwo.setVisibility(8);
		this.fragment.categorySpinnerOne.setVisibility(0);
	}
}
