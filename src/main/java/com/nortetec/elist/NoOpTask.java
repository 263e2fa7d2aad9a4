/*
 * Provides a Runnable whose run method does nothing.
 */
package com.nortetec.elist;

final class NoOpTask implements Runnable {
	@Override
	public final void run() { }
}
