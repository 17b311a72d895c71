package com.evrerix.util.DependencyGraph;

import java.util.EventObject;

/**
 * Tells a {@link DependencySatisfactionListener} that every dependency of an item is satisfied.
 * The source is the {@link DependencyGraph} that holds the item.
 */
public class DependencySatisfactionEvent<E> extends EventObject
{
	private final E item;
	
	public DependencySatisfactionEvent(DependencyGraph<E> graph, E item)
	{
		super(graph);
		this.item = item;
	}
	
	/**
	 * @return The item whose dependencies are all satisfied.
	 */
	public E getItem()
	{
		return item;
	}
}
