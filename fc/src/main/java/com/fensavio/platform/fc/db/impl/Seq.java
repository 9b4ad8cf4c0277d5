package com.fensavio.platform.fc.db.impl;

import com.fensavio.platform.fcdata.Data;

import java.util.Map;

/**
 * A sequence of IDs.
 */
public class Seq {
	/**
	 * This table stores the db_id_counter.
	 */
	private static Map<String, Long> dbIdCounter = Data.getDatabase().getTable("db_id_counter",
		s -> s, s -> s,
		i -> i.toString().getBytes(),
		b -> new Long(new String(b)));

	private static long max = 0;
	private static long last = 0;

	public synchronized static long next() {
		// We can adjust this default to tweak how many ids we fetch
		// at a time.
		if (last >= max) {
			// Reserves the next 50 ids by storing their upper bound before using them; a stored
			// 100 yields 101 through 150 before another fetch.
			Long val = dbIdCounter.get("counter");
			last = val == null ? 0 : val;
			max = last + 50;
			dbIdCounter.put("counter", max);
		}

		return ++last;
	}
}
