package com.evrerix.util.DependencyGraph;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * <p>Represents a dependency graph. Items may be added to the graph, then
 * dependencies can be added. Items may then be marked as satisfied, which
 * notifies dependents, possibly throwing some of them into satisfied state.
 * When this state change happens, DependencySatisfactionListeners are
 * notified.</p>
 * 
 * <p>Methods marked 'protected' are not marked as 'synchronized', but if
 * a fine-grained synchronization is desired, they may be synchronized by
 * locking on the 'listeners' List.</p>
 * 
 */
public class DependencyGraph<E>
{
	/**
	 * Items enter the graph only through addDependency, which creates at most one Node per key;
	 * both edge sets of a pair refer to those same Node objects.
	 */
	private Hashtable<E, Node<E>> graph;
	/**
	 * This list's monitor guards listener changes, and fireDependencySatisfaction copies the list
	 * under it before calling out.
	 */
	private List<DependencySatisfactionListener<E>> listeners;
	
	public DependencyGraph()
	{
		this.graph = new Hashtable<E, Node<E>>();
		this.listeners = new LinkedList<DependencySatisfactionListener<E>>();
	}
	
	/**
	 * Get a Set of items that have no dependencies.
	 * 
	 * @return A Set of items with no dependencies.
	 */
	public Set<E> getStartingItems()
	{
		// A new set is built on each call, so changing the result does not change the graph.
		Set<E> initialItems = new HashSet<E>();
		
		for (Enumeration<E> keys = graph.keys();
			 keys.hasMoreElements();)
		{
			E key = keys.nextElement();
			Node<E> node = graph.get(key);
			
			synchronized (node.dependsOn)
			{
				if (node.dependsOn.isEmpty())
				{
					initialItems.add(key);
				}
			}
		}
		
		return initialItems;
	}
	
	/**
	 * Get a Set of all items in the dependency graph.
	 * 
	 * @return A Set of all the items.
	 */
	public Set<E> getAllItems()
	{
		// This is the table's live key view, not a copy; removing from it removes the item's node
		// as well.
		return graph.keySet();
	}
	
	/**
	 * Gets the total number of items in the graph.
	 * 
	 * @return The total number of items in the graph.
	 */
	public int size()
	{
		return graph.size();
	}
	
	/**
	 * Adds a dependency satisfaction listener.
	 * 
	 * @param dsl The listener to add.
	 */
	public void addDependencySatisfactionListener(DependencySatisfactionListener<E> dsl)
	{
		synchronized (listeners)
		{
			listeners.add(dsl);
		}
	}
	
	/**
	 * Removes a dependency satisfaction listener.
	 * 
	 * @param dsl The listener to remove.
	 */
	public void removeDependencySatisfactionListener(DependencySatisfactionListener<E> dsl)
	{
		synchronized (listeners)
		{
			listeners.remove(dsl);
		}
	}
	
	/**
	 * Adds a dependency. The given prerequisite must be met before the given
	 * dependent.
	 * 
	 * @param prerequisite The prerequisite.
	 * @param dependent The dependent.
	 */
	public void addDependency(E prerequisite, E dependent)
	{
		// Make sure there is a node for each
		Node<E> preNode;
		Node<E> depNode;
		
		synchronized (graph)
		{
			preNode = graph.get(prerequisite);
			// If the same pair is added twice, the edge sets hold the same Node objects, so the second
			// call changes nothing.
			depNode = graph.get(dependent);
			
			if (preNode == null)
			{
				preNode = new Node<E>(prerequisite);
				graph.put(prerequisite, preNode);
			}
			
			if (depNode == null)
			{
				depNode = new Node<E>(dependent);
				graph.put(dependent, depNode);
			}
		}
		
		// Each edge set is locked separately, so another thread may see the dependent edge before
		// the matching dependsOn edge exists.
		synchronized (preNode.dependents)
		{
			preNode.dependents.add(depNode);
		}
		
		synchronized (depNode.dependsOn)
		{
			depNode.dependsOn.add(preNode);
		}
	}
	
	/**
	 * Query the satisfaction status of an item.
	 * 
	 * @param item The item.
	 * 
	 * @return Whether the item has been satisfied.
	 * 
	 * @throws NullPointerException If the item is not found in the graph.
	 */
	public boolean isSatisfied(E item)
	{
		Node<E> node = graph.get(item);
		
		if (node == null)
			throw new NullPointerException(
				"Cannot check satisfaction of a non-existent item");
		
		// The satisfied flag is volatile, so it is read here without a lock.
		return node.satisfied;
	}
	
	/**
	 * Mark an item as satisfied, and ask its dependents to check whether
	 * all of their dependencies are now satisfied.
	 * 
	 * @param item The item to mark as satisfied.
	 */
	public void satisfy(E item)
	{
		Node<E> node = graph.get(item);
		
		if (node == null)
			throw new NullPointerException(
				"Cannot satisfy a non-existent item");
		
		// Mark the node as satisfied
		node.satisfied = true;
		
		// Now ask each of its dependents if they are now satisfied
		synchronized (node.dependents)
		{
			// Dependents are only checked here; none is marked satisfied. Continuing the chain
			// needs a listener or caller to call satisfy on each reported item. Calling satisfy
			// again re-checks every dependent that is still unsatisfied.
			for (Node<E> dependent : node.dependents)
			{
				checkSatisfaction(dependent);
			}
		}
	}
	
	/**
	 * Returns the first unsatisfied dependency found for the given item.
	 * 
	 * @param item The item to find an unsatisfied dependency of.
	 * 
	 * @return The first unsatisfied dependency found, or null if there are no
	 *   unsatisfied dependencies.
	 */
	public E getFirstUnsatisfiedDependency(E item)
	{
		Node<E> node = graph.get(item);
		
		if (node == null)
			throw new NullPointerException(
				"Given item does not exist in this graph");
		
		// The order comes from the HashSet, so which unsatisfied prerequisite is returned is
		// unspecified when there are several.
		synchronized (node.dependsOn)
		{
			for (Node<E> depNode : node.dependsOn)
			{
				if (!depNode.satisfied)
					return depNode.data;
			}
			
			return null;
		}
	}
	
	/**
	 * Notifies listeners that the given item has had its last dependency
	 * satisfied.
	 * 
	 * @param item The item that has been fully satisfied.
	 */
	protected void fireDependencySatisfaction(E item)
	{
		// Don't hold the listener lock for too long
		List<DependencySatisfactionListener<E>> listenerList;
		
		// The copy lets listeners add or remove listeners during delivery, and no lock is held
		// while listener code runs.
		synchronized (listeners)
		{
			listenerList = new ArrayList<DependencySatisfactionListener<E>>(
				listeners);
		}
		
		// Send the event
		for (DependencySatisfactionListener<E> l : listenerList)
			l.dependencySatisfied(new DependencySatisfactionEvent<E>(this,
				item));
	}
	
	/**
	 * <p>Checks an item to see if all of its dependencies have been satisfied.
	 * If so, it notifies the listeners.</p>
	 * 
	 * @param node The item to check satisfaction of.
	 */
	protected void checkSatisfaction(Node<E> node)
	{
		// If the node is already marked as satisfied, we have nothing else
		// to do
		if (node.satisfied)
			return;
		
		// This is only reached for dependents, so dependsOn has at least one entry here.
		boolean checkPassed = true;
		
		// See if all of the dependencies have been satisfied
		synchronized (node.dependsOn)
		{
			for (Node<E> earlier : node.dependsOn)
			{
				if (!earlier.satisfied)
				{
					checkPassed = false;
					break;
				}
			}
		}
		
		// The event fires every time the check passes while the item itself is still unsatisfied,
		// so the same item can be reported more than once.
		if (checkPassed)
		{
			// Fire an event for this
			fireDependencySatisfaction(node.data);
		}
	}
	
	/**
	 * Prints a representation of this dependency graph.
	 * 
	 * @param stream The stream to print to.
	 */
	public void print(PrintStream stream)
	{
		for (Enumeration<E> keys = graph.keys();
			 keys.hasMoreElements();)
		{
			E key = keys.nextElement();
			
			stream.println(key + " ("
				+ (graph.get(key).satisfied ? "Satisfied" : "Unsatisfied")
				+ ")");
			
			// Each item is followed by the items that depend on it, not by its prerequisites.
			synchronized (graph.get(key).dependents)
			{
				for (Node<?> node : graph.get(key).dependents)
				{
					stream.println("\t==> " + node.data);
				}
			}
		}
	}
	
	/**
	 * A private little class to remember whether an item is satisfied or not,
	 * and to keep a list of its dependents.
	 */
	private static class Node<E>
	{
		public E data;
		public Set<Node<E>> dependsOn;
		public Set<Node<E>> dependents;
		/**
		 * volatile makes the write in satisfy visible to readers that take no lock.
		 */
		public volatile boolean satisfied;
		
		public Node(E data)
		{
			this.data = data;
			this.dependsOn = new HashSet<Node<E>>();
			this.dependents = new HashSet<Node<E>>();
			this.satisfied = false;
		}
	}
}
