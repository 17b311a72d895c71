/*
 * Callback that DependencyGraph invokes on each registered listener when a dependent item's
 * prerequisites are all satisfied.
 */
package com.evrerix.util.DependencyGraph;

public interface DependencySatisfactionListener<E>
{
	/**
	 * Runs synchronously inside satisfy, on the caller's thread.
	 */
	public void dependencySatisfied(DependencySatisfactionEvent<E> dep);
}
