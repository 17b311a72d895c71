package com.evrerix.Station;

import java.util.Enumeration;
import java.util.Hashtable;

import org.garlatro.util.Matrix;

/**
 * Keeps one shared, static set of undirected links between station IO points. Points joined
 * directly or through other points form a group, and every point in a group is given the group's
 * largest unsigned value.
 */
public class BussedConnection {
	public static final int T_DI = 1;
	public static final int T_DO = 2;
	public static final int T_AI = 3;
	public static final int T_AO = 4;
	
	// Connections are undirected; each pair is stored with the lower hash code as the first key
	private static Matrix<IOPoint, IOPoint, Boolean> connections = new Matrix<IOPoint, IOPoint, Boolean>();
	/**
	 * Tied value per point, written by addConnection and apply; the getters prefer it over the
	 * point's own reading.
	 */
	private static Hashtable<IOPoint, Short> values = new Hashtable<IOPoint, Short>();
	
	public static void addConnection(Station station1, int type1, short index1,
			Station station2, int type2, short index2) {
		IOPoint c1 = new IOPoint(station1, type1, index1);
		IOPoint c2 = new IOPoint(station2, type2, index2);
		
		// Reuse the instance already stored in the graph when there is one, because the marks and
		// last known value live on the object; a fresh IOPoint would carry its own separate flags.
		IOPoint tempc = find(c1), tempd = find(c2);
		
		// Order the pair by hash code so the same connection is always stored under the same keys
		if (tempc.hashCode() < tempd.hashCode()) {
			connections.put(tempc, tempd, true);
		} else {
			connections.put(tempd, tempc, true);
		}
		
		// Seed each tied value with the point's current reading; the forced computation below then
		// replaces it with the group maximum.
		values.put(tempc, tempc.getValue());
		values.put(tempd, tempd.getValue());
		
		// Compute our first batch from this new connection
		compute(true);
	}
	
	/**
	 * Returns the stored instance equal to point, or point itself when it is not in the graph yet.
	 * The search is linear over every stored key.
	 */
	private static IOPoint find(IOPoint point) {
		// Try and find it first
		for (Enumeration<IOPoint> en = connections.keys1();
				en.hasMoreElements(); ) {
			IOPoint c1 = en.nextElement();
			
			if (c1.equals(point)) {
				return c1;
			}
			
			for (Enumeration<IOPoint> en2 = connections.keys2(c1);
					en2.hasMoreElements(); ) {
				IOPoint c2 = en2.nextElement();
				
				if (c2.equals(point)) {
					return c2;
				}
			}
		}
		
		// Couldn't find it, so simply return the original one
		return point;
	}
	
	/**
	 * See if two points are connected.
	 * <p>Just like in the other methods, the order of the parameters does not
	 * matter.</p>
	 * @param station1 One of the two stations whose points are in question.
	 * @param type1 One of the {@link BussedConnection BussedConnection.T_[DA][IO]}
	 *     constants, specifying the kind of device.
	 * @param index1 The index of the DI/DO/AI/AO that is requested.
	 * @param station2 The station pointing to the second bussed point.
	 * @param type2 One of the {@link BussedConnection BussedConnection.T_[DA][IO]}
	 *     constants, specifying the kind of device.
	 * @param index2 The index of the DI/DO/AI/AO that is requested.
	 * @return Whether the 'from' and 'to' devices exist and are connected with a
	 *     bussed connection.
	 */
	public static boolean isConnected(Station station1, int type1, short index1,
			Station station2, int type2, short index2) {
		return isConnected(new IOPoint(station1, type1, index1),
				new IOPoint(station2, type2, index2));
	}
	
	private static boolean isConnected(IOPoint outPoint, IOPoint inPoint) {
		Boolean connected;
		
		// Uses the same ordering as addConnection, so either argument order reaches the stored
		// pair.
		if (outPoint.hashCode() < inPoint.hashCode()) {
			connected = connections.get(outPoint, inPoint);
		} else {
			connected = connections.get(inPoint, outPoint);
		}
		
		return (connected != null && connected);
	}
	
	/**
	 * Remove a connected device connection between two stations.
	 * <p>Just like in the other methods, the order of parameters does not
	 * matter.</p>
	 * @param station1 One of the two stations whose points are in question.
	 * @param type1 One of the {@link BussedConnection BussedConnection.T_[DA][IO]}
	 *     constants, specifying the kind of device.
	 * @param index1 The index of the DI/DO/AI/AO that is requested.
	 * @param station2 The station pointing to the second bussed point.
	 * @param type2 One of the {@link BussedConnection BussedConnection.T_[DA][IO]}
	 *     constants, specifying the kind of device.
	 * @param index2 The index of the DI/DO/AI/AO that is requested.
	 */
	public static void removeConnection(Station station1, int type1, short index1,
			Station station2, int type2, short index2) {
		removeConnection(new IOPoint(station1, type1, index1),
				new IOPoint(station2, type2, index2));
	}
	
	private static void removeConnection(IOPoint c1, IOPoint c2) {
		if (c1.hashCode() < c2.hashCode()) {
			connections.remove(c1, c2);
		} else {
			connections.remove(c2, c1);
		}
		
		// Both tied values are dropped; the forced computation below stores them again for points
		// that stay linked elsewhere. Unlinked points then read their own value.
		values.remove(c1);
		values.remove(c2);
		
		compute(true);
	}
	
	public static boolean valueExists(Station station, int type, short index) {
		return valueExists(new IOPoint(station, type, index));
	}
	
	public static short getAnalogValue(Station station, int type, short index) {
		return getAnalogValue(new IOPoint(station, type, index));
	}
	
	public static boolean getDiscreteValue(Station station, int type, short index) {
		return getDiscreteValue(new IOPoint(station, type, index));
	}
	
	/**
	 * See if a value has been assigned to an IOPoint.
	 * <p>This method is intended to be used in conjunction with the
	 * 'get' version of this class, if this returns true, then the 'get' version
	 * of the method will return the tied value, otherwise it will return the
	 * value that the IOPoint currently has.</p>
	 * @param point The point whose value you wish to query.
	 * @return Whether we know that a different value has been tied to the given
	 *     point.
	 */
	private static boolean valueExists(IOPoint point) {
		return values.containsKey(point);
	}
	
	/**
	 * Get the analog value associated with an IOPoint, taking into account any
	 * connected posterboards.
	 * <p>The value received from this method was the previous output of a
	 * connected IOPoint, not necessarily the value that the requesting
	 * IOPoint currently has.</p>
	 * @param point The point whose value you wish to know.
	 * @return The most recent value input from the presumably connected
	 *     IOPoint, or the last known value on this IOPoint.
	 */
	private static short getAnalogValue(IOPoint point) {
		// Recompute first so the tied value reflects any change since the last call.
		compute();
		
		if (valueExists(point)) {
			return values.get(point);
		} else {
			return point.getValue();
		}
	}
	
	/**
	 * Get the discrete value associated with an IOPoint, taking into account
	 * any connected posterboards.
	 * <p>The value received from this method was the previous output of a
	 * connected IOPoint, not necessarily the value that the requesting
	 * IOPoint currently has.</p>
	 * @param point The point whose value you wish to know.
	 * @return The most recent value input from the presumably connected
	 *     IOPoint, or the last known value on this IOPoint.
	 */
	private static boolean getDiscreteValue(IOPoint point) {
		compute();
		
		if (valueExists(point)) {
			// Any nonzero tied value counts as on; a discrete true is stored as -1.
			return (values.get(point) != 0);
		} else {
			return (point.getValue() != 0);
		}
	}
	
	/**
	 * Compute the new set of input values for the input posterboards (if they
	 * have changed) and notify the stations involved so that they can update
	 * any external requestors through normal channels.
	 */
	public static void compute() {
		compute(false);
	}
	
	/**
	 * Allow the force parameter to guarantee a computation (if, for example,
	 * the connections were changed, running getValue() on any existing points
	 * will result in the newly computed value, even if it hasn't otherwise
	 * changed).
	 * <p>If there are no connections, this method will do nothing.</p>
	 * @param force Whether to recompute values regardless of whether underlying
	 *     points have changed.
	 */
	public static void compute(boolean force) {
		boolean changed = force;
		
		// See if we have any changes that would force us to compute
		if (!force) {
			// The scan stops at the first changed point. If nothing changed, the marks and last
			// known values are left as they are.
			for (Enumeration<IOPoint> en1 = connections.keys1();
					en1.hasMoreElements() && !changed; ) {
				IOPoint p1 = en1.nextElement();
				
				changed |= p1.hasChanged();
				
				for (Enumeration<IOPoint> en2 = connections.keys2(p1);
						en2.hasMoreElements() && !changed; ) {
					IOPoint p2 = en2.nextElement();
					
					changed |= p2.hasChanged();
				}
			}
		}
		
		if (changed) {
			// Search through for unmarked items
			IOPoint currentPoint;
			// Each pass starts from a point whose group is not yet traced. trace marks that whole
			// group, so the loop runs once per group and then ends.
			while ((currentPoint = getUnmarked()) != null) {
				// This call will recursively mark all connected IOPoints
				int maxValue = trace(currentPoint);
				
				// trace returns 0..65535, so the mask only keeps 16 bits. For example, 65535 from
				// a discrete true casts back to -1, and 40000 casts to -25536.
				short value = (short) (maxValue & 0xFFFF);
				
				// Now apply that maximum to all of the IOPoints in this group, and mark them as
				// applied
				apply(currentPoint, value);
			}
			
			// Clear the marks
			clearAll();
		}
	}
	
	private static IOPoint getUnmarked() {
		for (Enumeration<IOPoint> en1 = connections.keys1();
				en1.hasMoreElements(); ) {
			IOPoint p1 = en1.nextElement();
			
			if (! p1.marked1) {
				return p1;
			}
			
			for (Enumeration<IOPoint> en2 = connections.keys2(p1);
					en2.hasMoreElements(); ) {
				IOPoint p2 = en2.nextElement();
				
				if (! p2.marked1) {
					return p2;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Resets both marks and records each point's current reading as last known, so the next
	 * compute(false) runs only for changes made after this one.
	 */
	private static void clearAll() {
		for (Enumeration<IOPoint> en1 = connections.keys1();
				en1.hasMoreElements(); ) {
			IOPoint p1 = en1.nextElement();
			
			p1.marked2 = false;
			p1.marked1 = false;
			p1.updateLastKnown();
			
			for (Enumeration<IOPoint> en2 = connections.keys2(p1);
					en2.hasMoreElements(); ) {
				IOPoint p2 = en2.nextElement();
				
				p2.marked2 = false;
				p2.marked1 = false;
				p2.updateLastKnown();
			}
		}
	}
	
	/**
	 * Find the maximum value on all devices (posterboards) connected to this
	 * one, and mark points in the connected graph list <code>connections</code>.
	 * @param currentPoint The point to start tracing from.
	 * @return The maximum unsigned value found among the connected points.
	 */
	private static int trace(IOPoint currentPoint) {
		// A point already visited in this trace adds 0, which never raises the unsigned maximum.
		if (currentPoint.marked1) {
			return 0;
		} else {
			currentPoint.marked1 = true;
		}
		
		// Masking gives unsigned order. A discrete true (-1 = 0xFFFF = 65535) outranks every
		// analog value, and negative analog readings rank above positive ones.
		int max = (currentPoint.getValue() & 0xffff);
		
		// Trace all of the outbound connections
		for (Enumeration<IOPoint> en = connections.keys2(currentPoint);
				en.hasMoreElements(); ) {
			IOPoint p = en.nextElement();
			
			if (p.marked1) {
				continue;
			}
			
			max = Math.max(trace(p), max);
		}
		
		// Also trace all of the inbound connections
		for (Enumeration<IOPoint> en = connections.keys1(currentPoint);
				en.hasMoreElements(); ) {
			IOPoint p = en.nextElement();
			
			if (p.marked1) {
				continue;
			}
			
			max = Math.max(trace(p), max);
		}
		
		return max;
	}
	
	/**
	 * Set the value for this IOPoint, and all devices connected with it.
	 * <p>Anything that has already been applied is skipped so that updates
	 * that don't change anything are kept to a minimum.</p>
	 * @param currentPoint The current point to apply to.
	 * @param value The maximum value to apply.
	 */
	private static void apply(IOPoint currentPoint, short value) {
		// marked2 is separate from marked1 so that apply can walk the same group trace has just
		// marked.
		if (currentPoint.marked2) {
			return;
		} else {
			currentPoint.marked2 = true;
		}
		
		// Store the value for this point
		values.put(currentPoint, value);
		
		// And alert the station
		currentPoint.alertStation(value);
		
		// Proceed down the chain on outbound connections
		for (Enumeration<IOPoint> en = connections.keys2(currentPoint);
				en.hasMoreElements(); ) {
			IOPoint p = en.nextElement();
			
			if (p.marked2) {
				continue;
			}
			
			apply(p, value);
		}
		
		// And on inbound connections
		for (Enumeration<IOPoint> en = connections.keys1(currentPoint);
				en.hasMoreElements(); ) {
			IOPoint p = en.nextElement();
			
			if (p.marked2) {
				continue;
			}
			
			apply(p, value);
		}
	}
	
	/**
	 * An internal representation of one IO point in this BussedConnection
	 * structure.
	 */
	private static class IOPoint {
		public Station station;
		public int type;
		public short index;
		
		public short lastKnownValue;
		public boolean marked1 = false, marked2 = false;
		
		private static int sCounter = 0;
		
		public int counter;
		
		public IOPoint(Station station, int type, short index) {
			this.counter = sCounter++;
			
			this.station = station;
			this.type = type;
			this.index = index;
			// Start out different from the current value so the point counts as changed
			lastKnownValue = (short) (getValue() + 1);
		}
		
		@Override
		public boolean equals(Object other) {
			if (other instanceof IOPoint) {
				IOPoint p = (IOPoint)other;
				
				return (p.station == this.station &&
						p.type == this.type &&
						p.index == this.index);
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return toString().hashCode();
		}
		
		public boolean isOutput() {
			return ((type == T_DO) || (type == T_AO));
		}
		
		public boolean isAnalog() {
			return ((type == T_AI) || (type == T_AO));
		}
		
		public boolean hasChanged() {
			return (getValue() != lastKnownValue);
		}
		
		public void updateLastKnown() {
			lastKnownValue = getValue();
		}
		
		/**
		 * Discrete points report true as -1 (all 16 bits set) and false as 0. Any type other than
		 * the four T_ constants throws IllegalStateException.
		 */
		public short getValue() {
			if (type == T_DI) {
				if (station.getStraightDI(index)) {
					return -1;
				} else {
					return 0;
				}
			} else if (type == T_DO) {
				if (station.getStraightDO(index)) {
					return -1;
				} else {
					return 0;
				}
			} else if (type == T_AI) {
				return station.getStraightAI(index);
			} else if (type == T_AO) {
				return station.getStraightAO(index);
			} else {
				throw new IllegalStateException("IOPoint type is not an expected value: " + type);
			}
		}
		
		/**
		 * Follows the same type rule as getValue; discrete points receive true for any nonzero
		 * value.
		 */
		public void alertStation(short newValue) {
			if (type == T_DI) {
				station.changedDI(index, (newValue != 0));
			} else if (type == T_DO) {
				station.changedDO(index, (newValue != 0));
			} else if (type == T_AI) {
				station.changedAI(index, newValue);
			} else if (type == T_AO) {
				station.changedAO(index, newValue);
			} else {
				throw new IllegalStateException("IOPoint type is not an expected value: " + type);
			}
		}
		
		@Override
		public String toString() {
			return station.getID() + ":" + index + ":" + type;
		}
	}
}
