package com.evrerix.Simulation.Bridge;

import com.evrerix.net.EthernetAddress;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements a filtering database for a bridge. There are two components to
 * this database: the static part and the dynamic part.
 *
 * <p>The static part consists entirely of manually-set filter entries.</p>
 * <p>The dynamic part consists of entries that expire after a certain timeout
 * period and entries are added to and removed from by learning packets.
 * The timeout period comes from the bridge's ageing time; each table has no
 * way of determining this information itself.</p>
 */
public class FilteringDatabase
{
	/* Default maximum capacity of the dynamic database.
	 */
	private static final int D_MAX_CAPACITY = 1024;

	private DynamicDB dynamicDB;
	/**
	 * Each map serves as its own lock. learn() takes the two locks one after the other, never
	 * nested.
	 */
	private Map<EthernetAddress, Entry> staticDB =
		new LinkedHashMap<EthernetAddress, Entry>();

	private Bridge bridge;

	/**
	 * Initialize an empty database. Use default capacity parameters.
	 */
	public FilteringDatabase(Bridge bridge)
	{
		// By default the dynamic part holds at most 1024 entries.
		this(bridge, D_MAX_CAPACITY);
	}

	/**
	 * Initialize an empty database. Give the maximum capacity for the dynamic
	 * database. The static database can grow infinitely large.
	 */
	public FilteringDatabase(Bridge bridge, int dyn_max_capacity)
	{
		this.bridge = bridge;

		dynamicDB = new DynamicDB(dyn_max_capacity);
	}



	// ------------------------------------------------------------------------
	//  Static Database Methods
	// ------------------------------------------------------------------------

	/**
	 * Add an entry to the static database.
	 *
	 * @param address Address of the entry to set.
	 * @param portIndex Port index. Note that this is in the range 0-(port
	 *   count - 1), NOT 1-port count.
	 * @param forward Whether to forward or filter frames from/to this host.
	 */
	public void setStaticEntry(EthernetAddress address, int portIndex,
		boolean forward)
	{
		synchronized(staticDB)
		{
			// Replaces any existing entry for the address. Static entries never expire; only the
			// dynamic part checks timestamps.
			Entry entry = new Entry(address, portIndex);
			entry.forward = forward;
			staticDB.put(address, entry);
		}
	}

	/**
	 * Check whether the static database contains an entry for the given MAC
	 * address.
	 *
	 * @param address Address to check for.
	 * @return true if the address is present in the database, false
	 *   otherwise.
	 */
	public boolean hasStaticEntry(EthernetAddress address)
	{
		synchronized(staticDB)
		{
			return (staticDB.get(address) != null);
		}
	}

	/**
	 * Get a list of the addresses in the static database.
	 */
	public List<EthernetAddress> getStaticAddresses()
	{
		synchronized(staticDB)
		{
			return new LinkedList<EthernetAddress>(staticDB.keySet());
		}
	}

	/**
	 * Remove an entry from the static database.
	 *
	 * @param address Address of the entry to remove.
	 */
	public void removeStaticEntry(EthernetAddress address)
	{
		synchronized(staticDB)
		{
			staticDB.remove(address);
		}
	}

	/**
	 * Get the port that frames from/to a given address will be sent on in the
	 * static database. Returned in the range 0-(port count - 1), NOT 1-port
	 * count.
	 */
	public int getStaticPort(EthernetAddress address)
	{
		synchronized(staticDB)
		{
			// Throws NullPointerException when the address has no static entry, so check
			// hasStaticEntry() first. getStaticForwarding() has the same precondition.
			return staticDB.get(address).port;
		}
	}

	/**
	 * Get whether frames from/to a given address will be forwarded or filtered
	 * in the static database.
	 */
	public boolean getStaticForwarding(EthernetAddress address)
	{
		synchronized(staticDB)
		{
			return staticDB.get(address).forward;
		}
	}



	// ------------------------------------------------------------------------
	//  Dynamic Database Methods
	// ------------------------------------------------------------------------

	/**
	 * Have the dynamic database learn that an address can be reached on a
	 * specific port until the entry ages out.
	 *
	 * @param address Address to learn.
	 * @param portIndex Port that frames to the address should be directed to.
	 *
	 * @return true if the information was learned successfully, false if it was
	 *   not (the static portion has an entry for it).
	 */
	protected boolean learn(EthernetAddress address, int portIndex)
	{
		// Learn unless there is a static entry
		synchronized(staticDB)
		{
			// An address with a static entry is never learned dynamically. A static entry added
			// later still wins in route(), which checks the static part first.
			if(staticDB.get(address) != null) return false;
		}

		synchronized(dynamicDB)
		{
			dynamicDB.learn(address, portIndex);
		}
		return true;
	}

	/**
	 * Check whether the dynamic database contains an entry for the given MAC
	 * address.
	 *
	 * @param address Address to check for.
	 * @return true if the address is present in the database, false
	 *   otherwise.
	 */
	protected boolean hasDynamicEntry(EthernetAddress address)
	{
		synchronized(dynamicDB)
		{
			// The non-stale lookup removes an expired entry as a side effect, so this check can
			// shrink the map.
			return (dynamicDB.get(address, false) != null);
		}
	}

	/**
	 * Get a list of the addresses in the dynamic database.
	 */
	public List<EthernetAddress> getDynamicAddresses()
	{
		synchronized(dynamicDB)
		{
			// May include expired entries that no lookup or insertion has evicted yet.
			return new LinkedList<EthernetAddress>(dynamicDB.keySet());
		}
	}

	/**
	 * Get the port that frames from/to a given address will be sent on in the
	 * dynamic database. Returned in the range 0-(port count - 1), NOT 1-port
	 * count.
	 */
	public int getDynamicPort(EthernetAddress address)
	{
		synchronized(dynamicDB)
		{
			// Returns an entry even if it has expired, but throws NullPointerException once it has
			// been removed. Callers check hasDynamicEntry() first.
			return dynamicDB.get(address, true).port;
		}
	}

	/**
	 * Get whether frames from/to a given address will be forwarded or filtered
	 * in the dynamic database.
	 */
	public boolean getDynamicForwarding(EthernetAddress address)
	{
		synchronized(dynamicDB)
		{
			return dynamicDB.get(address, true).forward;
		}
	}

	/**
	 * Remove the dynamic entries learned on a port.
	 */
	protected void flush(int portIndex)
	{
		synchronized(dynamicDB)
		{
			dynamicDB.values().removeIf(entry -> entry.port == portIndex);
		}
	}

	/**
	 * Get the timestamp for an entry in the dynamic database.
	 */
	public long getDynamicTimestamp(EthernetAddress address)
	{
		synchronized(dynamicDB)
		{
			return dynamicDB.get(address, true).timestamp;
		}
	}




	// ------------------------------------------------------------------------
	//  Helper Classes
	// ------------------------------------------------------------------------

	// Entry in filtering database
	private static class Entry
	{
		public long timestamp;
		public EthernetAddress address;
		public boolean forward;
		public int port;

		public Entry(EthernetAddress address, int portIndex)
		{
			// Milliseconds from System.currentTimeMillis(), compared against the ageing time
			// multiplied by 1000.
			timestamp = System.currentTimeMillis();
			this.address = address;
			// Dynamic entries are only created through learn(), so they always forward. Only
			// static entries can be set to filter.
			forward = true;
			port = portIndex;
		}
	}

	/* Insertion-ordered cache of learned entries, bounded by maxCapacity.
	 * The eldest entry is also removed once it has expired so that it can be
	 *   relearned.
	 */
	private class DynamicDB extends LinkedHashMap<EthernetAddress, Entry>
	{
		private final int maxCapacity;

		public DynamicDB(int maxCapacity)
		{
			/* Initialize with twice the maximum capacity so the map does not
			 *   need to grow before the maximum is reached. This requires a
			 *   load factor of > 0.5 to avoid an immediate capacity increase;
			 *   0.51 still results in map capacity / 2 being smaller than the
			 *   maximum.
			 * Access order is off: entries stay in the order they were
			 *   (re)learned, so the first learned entry is the first removed.
			 */
			super(maxCapacity * 2, 0.51f, false);

			this.maxCapacity = maxCapacity;
		}

		// Special update method: new values are put at the end of the map
		public void learn(EthernetAddress address, int portIndex)
		{
			// This lookup removes an expired entry first, so a stale address is relearned as a
			// fresh Entry.
			Entry entry = get(address);

			// Entry already present?
			if((entry != null) && (entry.port == portIndex))
			{
				// Yes, so move it to the end
				super.remove(address);

				// With insertion order, a put on an existing key keeps its old position, which is
				// why the entry is removed first. This keeps the map ordered by timestamp.
				entry.timestamp = System.currentTimeMillis();
				super.put(address, entry);
			}
			else
			{
				// No or the port changed, so replace the old entry at the end
				super.remove(address);
				super.put(address, new Entry(address, portIndex));
			}
		}

		// Don't use 'put' for adding in new entries, rather 'learn'
		@Override
		public Entry put(EthernetAddress address, Entry entry)
		{
			// Don't call super
			throw new IllegalStateException("Use 'learn()' instead of 'put'");
		}

		// Ensure this Entry does not need to be re-learned
		public Entry get(EthernetAddress address)
		{
			return get(address, false);
		}

		// Ensure this Entry does not need to be re-learned (or allow stale
		//   entries if allowStale is true)
		public Entry get(EthernetAddress address, boolean allowStale)
		{
			Entry entry = super.get(address);

			// Expired means strictly older than the ageing time. With 300 s, an entry learned at
			// t=0 is still valid at t=300000 ms and is removed after that.
			if((!allowStale) && (entry != null) &&
				(entry.timestamp +
					(bridge.getAgeingTime() * 1000) < System.currentTimeMillis()))
			{
				/* It is old, so remove it. If it is found to be expired then
				 *   it will never be returned as non-null.
				 */
				super.remove(address);
				entry = null;
			}

			return entry;
		}

		// Remove records that either exceed the max capacity or have expired
		@Override
		protected boolean removeEldestEntry(Map.Entry<EthernetAddress, Entry> eldest)
		{
			// LinkedHashMap calls this after each insertion and removes at most the eldest entry.
			// Relearning moves entries to the end, so the eldest has the oldest timestamp, and if
			// it has not expired, no entry has. With capacity 1024, the 1025th address drops the
			// eldest.
			return (size() > maxCapacity) ||
				(eldest.getValue().timestamp +
					(bridge.getAgeingTime() * 1000) < System.currentTimeMillis());
		}
	}
}
