/*
 * Callback for reporting a progress value against its current maximum.
 */
package com.nortetec.elist;

interface ProgressListener {
	void onProgress(int progress, int maxProgress);
}
