/*
 * Runs a supplier, measures how long it takes and returns its result. When debugEnabled is set,
 * each description's call count and total milliseconds are added up in a sorted map. The map is
 * printed at most once per dump period. With debugEnabled false, nothing is recorded or printed.
 */
package com.fensavio.platform.fcutil3;

import com.fensavio.platform.fcutil.util.Time;
import com.fensavio.platform.fcutil.util.U;
import com.fensavio.platform.fcutil2.ExceptionalSupplier;

import java.util.Map;
import java.util.TreeMap;

public class TimeAccumulator {
	
	private static final boolean debugEnabled = false;
	private static final long dumpPeriodMillis = (10 * 1000); // 10 seconds
	private static final Map<String, Long[]> stats = new TreeMap<>();
	private static long nextDump = System.currentTimeMillis();

	public static <R, E extends Exception> R record(String desc, ExceptionalSupplier<R, E> f) {
		// The holder carries the result out of the Runnable lambda, which can neither return a
		// value nor assign a local variable.
		class Holder<T> { T value; }
		Holder<R> result = new Holder<>();
		recordCallTime(desc,
			Time.millisecondsToRun(() -> {
				try {
					result.value = f.get();
				} catch (Exception e) {
					// Any exception from f, checked or unchecked, leaves record wrapped in a
					// RuntimeException.
					throw new RuntimeException(e);
				}
			}));
		return result.value;
	}

	public static synchronized void reset() {
		stats.clear();
	}
	
	private static void recordCallTime(String desc, long time) {
		if (debugEnabled) {
			synchronized (TimeAccumulator.class) {
				Long[] cs = stats.computeIfAbsent(desc, k -> new Long[] { 0L, 0L }); // [0] calls, [1] ms
				cs[0]++;
				cs[1] += time;
				maybeDumpStats();
			}
		}
	}

	private static void maybeDumpStats() {
		long now = System.currentTimeMillis();
		// nextDump starts at class-load time, so the first recorded call prints at once; after
		// that, prints come at least ten seconds apart.
		if (now > nextDump) {
			nextDump = now + dumpPeriodMillis;
			dumpStats();
		}
	}

	private static void dumpStats() {
		U.p("----");
		for (Map.Entry<String, Long[]> e : stats.entrySet()) {
			long calls = e.getValue()[0];
			long ms = e.getValue()[1];
			U.p(String.format("%s: [%d, %d] = %f ms/call",
					e.getKey(), calls, ms, (calls == 0 ? -1.0 : (float) ms/calls)));
		}
	}
	
}
