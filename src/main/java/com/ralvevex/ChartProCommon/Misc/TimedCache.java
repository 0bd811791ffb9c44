/*
 * Key/value cache whose entries expire a fixed number of milliseconds after they were last put.
 * Every public method is synchronized on the cache object. Entries are stamped with wall-clock
 * time on put, and get checks their age on read.
 */
package com.ralvevex.ChartProCommon.Misc;

import java.util.Date;
import java.util.Hashtable;

//##################################################################
// TimedCache
//##################################################################
public class TimedCache {

	private Hashtable entries=new Hashtable();
	private final long ttlMillis;
	
	//---------------------------------------------------------
	// TimedCache
	//---------------------------------------------------------
	public TimedCache(long ttlMillis) {
		
		this.ttlMillis=ttlMillis;
	}

	//---------------------------------------------------------
	// clear()
	//---------------------------------------------------------
	public synchronized void clear() {
		
		entries.clear();
	}

	//---------------------------------------------------------
	// get()
	//---------------------------------------------------------
	public synchronized Object get(String key) {
		
		CacheEntry entry=(CacheEntry)entries.get(key);
		long now=(new Date()).getTime();
		
		if (entry!=null) {
			
			// An entry is fresh while its age is strictly below ttlMillis. With a 5000 ms ttl and
			// a put at time 1000, a get at 5999 returns the value and a get at 6000 returns null.
			// Expired entries are not removed; they stay until overwritten or until clear().
			if (now-entry.timestamp<ttlMillis) {
				
				return entry.value;
			}
		}
		
		// null also comes back for a key stored with a null value, so that case looks the same as
		// a miss.
		return null;
	}

	//---------------------------------------------------------
	// put()
	//---------------------------------------------------------
	public synchronized void put(String key, Object value) {
		
		long now=(new Date()).getTime();
		CacheEntry entry = null;
		
		entry = new CacheEntry(value,now);
		
		// Putting a key again replaces its entry and restarts its lifetime.
		entries.put(key,entry);
	}
	
	//##################################################################
	// CacheEntry
	//##################################################################
	private class CacheEntry {
		
		public CacheEntry(Object value, long timestamp) {
			
			this.value=value;
			this.timestamp=timestamp;
		}
		
		Object value;
		long timestamp;
	}
}
