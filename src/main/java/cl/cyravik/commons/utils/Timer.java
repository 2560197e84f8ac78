/*
 * Keeps per-thread named stopwatches. start records the time under a tag for the calling thread,
 * stop freezes that interval and returns its milliseconds, and get reads it whether stopped or
 * still running. A static map keyed by Thread holds one Timer per thread, and only that map is
 * guarded by syncObject; each Timer's interval map is read and written outside the lock. setTimer
 * attaches an existing Timer to the calling thread, getTimer returns it, and an entry stays in the
 * map until clear removes it.
 */
package cl.cyravik.commons.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Timer {
	private static Map<Thread, Timer> tiempos = new HashMap<Thread, Timer>();
	private Map<String, Interval> intervals = new LinkedHashMap<String, Interval>();
	private static final Object syncObject = new Object();
	
	private Timer () { }
	
	public static void start (String tag) 
	{
		Timer t;

		synchronized (syncObject) {
			t = tiempos.get (Thread.currentThread());
			
			if (t == null) {
				t = new Timer();
				tiempos.put (Thread.currentThread(), t);
			}
		}
		
		// Restarting a tag replaces its interval, but LinkedHashMap keeps the tag's first position
		// in toString's order.
		t.intervals.put (tag, new Interval());
	}

	public static long stop (String tag)
	{
		Timer t;
		
		synchronized (syncObject) {
			t = tiempos.get (Thread.currentThread());
			
			// An unknown thread or tag gives 0 here, while get returns -1 for an unknown tag.
			if (t == null) return 0;
			if (t.intervals.get (tag) == null) return 0;
		}
		
		return t.intervals.get (tag).set();
	}
	
	public static long get (String tag) 
	{
		Timer t;
		
		synchronized (syncObject) {
			t = tiempos.get (Thread.currentThread());
		
			if (t == null) return 0;
		}
		
		Interval interval = t.intervals.get (tag);
		if (interval == null) return -1;
		return interval.get();
	}
	
	public static void setTimer (Timer t) 
	{
		if (t != null) {
			synchronized (syncObject) {
				tiempos.put (Thread.currentThread(), t);
			}
		}
	}
	
	public static Timer getTimer () {
		synchronized (syncObject) {
			return tiempos.get (Thread.currentThread());
		}
	}
	
	public static void clear () 
	{
		synchronized (syncObject) {
			tiempos.remove (Thread.currentThread());
		}
	}

	public String toString () 
	{		
		StringBuilder sb = new StringBuilder ();
		
		for (Iterator it = intervals.entrySet().iterator(); it.hasNext(); ) 
		{
			Map.Entry e = (Map.Entry) it.next ();
			Interval i = intervals.get (e.getKey());
			
			sb.append (e.getKey());			
			sb.append (": ");
			sb.append (i.get ());
			sb.append (" ms");
			
			if (it.hasNext()) sb.append (", ");			
		}
		
		return sb.toString ();
	}
	
	private static class Interval {
		long t1, t2;
		
		public Interval () 
		{
			t1 = System.currentTimeMillis();
			t2 = 0;
		}
		
		private long set () 
		{
			t2 = System.currentTimeMillis();
			return t2 - t1;
		}
		
		private long get () 
		{
			long res;
			// t2 of 0 marks a running interval, so it reports time elapsed up to now.
			if (t2 == 0) res = System.currentTimeMillis() - t1;
			else res = t2 - t1;
			return res;
		}
	}
}
