package org.garlatro.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A matrix, using 2-dimensional indices.
 */
public class Matrix<I1, I2, E> 
{
	/**
	 * Rows are keyed by the first index, and each row is a table keyed by the second index.
	 */
	private Hashtable<I1, Hashtable<I2, E>> matrix;

	/**
	 * Basic constructor.
	 */
	public Matrix() 
	{
		this.matrix = new Hashtable<I1, Hashtable<I2, E>>();
	}

	/**
	 * Place the given object into the matrix at the specified coordinates.
	 * 
	 * @param i1
	 *            First coordinate.
	 * @param i2
	 *            Second coordinate.
	 * @param e
	 *            Object (or null).
	 * 
	 * @return Previous object at this location (or null).
	 */
	public E put(I1 i1, I2 i2, E e) 
	{
		Hashtable<I2, E> table = this.matrix.get(i1);

		if (table == null) 
		{
			table = new Hashtable<I2, E>();
			// A row is created the first time a value is put into it.
			this.matrix.put(i1, table);
		}

		return table.put(i2, e);
	}

	/**
	 * Get the object located at the given coordinates.
	 * 
	 * @param i1
	 *            First coordinate.
	 * @param i2
	 *            Second coordinate.
	 * 
	 * @return Object at this location (or null).
	 */
	public E get(I1 i1, I2 i2) 
	{
		Hashtable<I2, E> table = this.matrix.get(i1);

		if (table == null)
			return null;

		return table.get(i2);
	}

	/**
	 * Remove the object located at the given coordinates.
	 * 
	 * @param i1
	 *            First coordinate.
	 * @param i2
	 *            Second coordinate.
	 * 
	 * @return Previous object at this location (or null).
	 */
	public E remove(I1 i1, I2 i2)
	{
		Hashtable<I2, E> table = this.matrix.get(i1);

		if (table == null)
		{
			return null;
		}

		E e = table.remove(i2);

		// An emptied row is dropped, so keys1 lists only rows that still hold values.
		if (table.size() == 0)
		{
			this.matrix.remove(i1);
		}

		return e;
	}
	
	/**
	 * Get an enumeration of all first dimension keys.
	 */
	public Enumeration<I1> keys1() 
	{
		// This enumerates the live table and does not take a copy.
		return this.matrix.keys();
	}
	
	/**
	 * Get an enumeration of keys containing the given column.
	 * 
	 * @param i2
	 *            The second dimension lookup value.
	 * 
	 * @return An enumeration of first dimension lookup keys.
	 */
	public Enumeration<I1> keys1(I2 i2) 
	{
		Vector<I1> keys = new Vector<I1>();

		for (Enumeration<I1> en = matrix.keys(); en.hasMoreElements();) 
		{
			I1 k1 = en.nextElement();

			if (matrix.get(k1).containsKey(i2))
				keys.add(k1);
		}

		return keys.elements();
	}

	/**
	 * Get an enumeration of all second dimension keys.
	 */
	public Enumeration<I2> keys2() 
	{
		// A second key used in several rows appears once per row. For example, rows a:{x} and
		// b:{x} give x twice.
		Vector<I2> keys = new Vector<I2>();

		for (Enumeration<I1> en = this.matrix.keys(); en.hasMoreElements();) 
		{
			I1 k1 = en.nextElement();

			keys.addAll(this.matrix.get(k1).keySet());
		}

		return keys.elements();
	}

	/**
	 * Get keys containing an object at the given row.
	 * 
	 * @param i1
	 *            The first dimension lookup value.
	 * 
	 * @return An enumeration of second dimension lookup values.
	 */
	public Enumeration<I2> keys2(I1 i1) 
	{
		// Asking for an unknown row creates an empty row and keeps it, so keys1() lists i1
		// afterwards even though it holds nothing.
		Hashtable<I2, E> table = this.matrix.get(i1);

		if (table == null) 
		{
			table = new Hashtable<I2, E>();
			this.matrix.put(i1, table);
		}

		return table.keys();
	}

	/**
	 * Get the total number of items stored in this matrix.
	 * 
	 * @return The number.
	 */
	public int size() 
	{
		// The total is the sum of the row sizes. For example, rows a:{x,y} and b:{x} give 3.
		int count = 0;

		for (Enumeration<I1> en = keys1(); en.hasMoreElements();) 
		{
			count += this.matrix.get(en.nextElement()).size();
		}

		return count;
	}

	/**
	 * Get a Collection of all of the values in the matrix.
	 * 
	 * @return A Collection of all of the values in the matrix.
	 */
	public Collection<E> values() 
	{
		// The result is a new Vector in hashtable order. Changing it does not change the matrix.
		Vector<E> values = new Vector<E>();
		for (Enumeration<I1> en = this.keys1(); en.hasMoreElements();)
		{
			Hashtable<I2, E> table = this.matrix.get(en.nextElement());

			for (Enumeration<I2> en2 = table.keys(); en2.hasMoreElements();)
			{
				values.add(table.get(en2.nextElement()));
			}
		}

		return values;
	}
}
