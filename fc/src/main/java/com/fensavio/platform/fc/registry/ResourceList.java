/*
 * Resolves string keys to observable resources, caching live instances in memory and keeping a
 * key-to-id table in the fcdata database. getInstance checks the cache first, then the table, and
 * creates a fresh resource when no id is stored. Registered resources report deletion or id
 * changes through update, which keeps both maps in step.
 */
package com.fensavio.platform.fc.registry;

import com.fensavio.platform.fcdata.Data;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public abstract class ResourceList<T extends Observable> implements Observer {	 
	public static final Integer ASPECT_DELETED = 0;
	public static final Integer ASPECT_ID = 1; 
	
	/**
	 * Holds {key, resource} pairs, searched linearly. There is one entry per key, because
	 * getInstance checks before adding.
	 */
	private List<Object[]> knownResources = new LinkedList<>();
	private Map<String, Long> storedIds;

	ResourceList(String tbl) { 
		// Keys are stored as they are, and ids as the bytes of their decimal string.
		storedIds = Data.getDatabase().getTable(tbl, s->s, s->s, l->Long.toString(l).getBytes(), b->Long.parseLong(new String(b)));
	}

	abstract long getId(T resource);
	abstract T oldInstance(long id);
	T observe(T t) { t.addObserver(this); return t; }
	abstract T newInstance();

	synchronized T getInstance(String key) {
		T result;
		if((result = findKnown(key)) != null)
			return result;
		Long id = storedIds.get(key);
		// A new resource's id is recorded under the key at once, so a lookup that misses the cache
		// revives it by id.
		if(id == null)
			storedIds.put(key, id = getId(result = newInstance()));
		else result = oldInstance(id);
		return observe(registerKnown(key, result));
	}

	T findKnown(String key) {
		for(Object[] o: knownResources) if(o[0].equals(key)) return (T)o[1];
		return null;
	}
	T registerKnown(String key, T resource) {
		knownResources.add(new Object[] {key, resource});
		return resource;
	}

	@Override
	public synchronized void update(Observable resource, Object aspect) {
		update1((T) resource, aspect);
	}
	private void update1(T resource, Object aspect) {
		// Any aspect other than ASPECT_DELETED or ASPECT_ID is ignored.
		if(aspect.equals(ASPECT_DELETED)) {
			resourceDeleted(resource);
		} else if(aspect.equals(ASPECT_ID)) {
			idChanged(resource);
		}
	}
	private void resourceDeleted(T resource) {
		resource.deleteObserver(this);
		Iterator<Object[]> it = knownResources.iterator();
		while(it.hasNext()) {
			Object[] x = it.next();
			if(x[1] == resource) {
				it.remove();
				// Dropping the stored id means a later getInstance for this key creates a new
				// resource.
				storedIds.remove(x[0]);
				return;
			}
		}
	}
	private void idChanged(T resource) {
		Iterator<Object[]> it = knownResources.iterator();
		while(it.hasNext()) {
			Object[] x = it.next();
			if(x[1] == resource) {				
				storedIds.put((String)x[0], getId(resource));
				return;
			}
		}
	}
}
