/*
 * Runnable that, when run, registers the selector as its own item-selected listener.
 */
package com.nortetec.elist;

final class DeferredListenerAttach implements Runnable {
	
	final YellowPagesCategorySelector selector;
	
	DeferredListenerAttach(YellowPagesCategorySelector yellowpagesspinner)	{
		super();
		selector = yellowpagesspinner;
	}

	public final void run() {
		selector.setOnItemSelectedListener(selector);
	}
}
