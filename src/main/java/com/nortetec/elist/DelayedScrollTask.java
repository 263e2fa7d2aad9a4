/*
 * Clears the fragment's lookup text field; as a view change it must run on the UI thread.
 */
package com.nortetec.elist;

final class DelayedScrollTask implements Runnable {
	final FragmentList fragment;

	DelayedScrollTask(FragmentList fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.lookupText.setText("");
	}
}
