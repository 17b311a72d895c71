package com.evrerix.GUI;

/**
 * A generic interface through which things like progress bars can be driven.
 */
public interface ProgressListener
{
	/**
	 * Update the progress of a task.
	 * @param percent The percent complete.
	 */
	public void updateProgress(float percent);
}
