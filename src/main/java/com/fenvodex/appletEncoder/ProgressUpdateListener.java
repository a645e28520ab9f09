package com.fenvodex.appletEncoder;

import java.util.EventListener;

/**
 * Interface to signal a progression bar.
 */
public interface ProgressUpdateListener extends EventListener
{
	/**
	 * Update progress.
	 * 
	 * @param iProgress The progress
	 * @param iTotal The total number of block to read
	 * @param iStop If true stop, else start
	 */
	public void progress(int iProgress, int iTotal, boolean iStop);
}
