/*
 * Mirrors every put, remove and clear of the Properties table in a LinkedHashMap, and serves keys
 * and entrySet from that map, so callers that iterate see the order in which keys were first put.
 */
package zeyt.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties whose store writes the entries in the order they were put.
 */
public class InsertionOrderProperties extends Properties {
	private static final long serialVersionUID = 1L;

	/**
	 * If a key is put again, it keeps its first position, because LinkedHashMap orders by first
	 * insertion; removing it and putting it back moves it to the end.
	 */
	private final LinkedHashMap<Object, Object> order = new LinkedHashMap<Object, Object>();

	public synchronized Object put(Object key, Object value) {
		order.put(key, value);
		return super.put(key, value);
	}

	public synchronized void putAll(Map<?, ?> m) {
		// Goes through put one entry at a time, so the mirror map stays in step with the table.
		for (Map.Entry<?, ?> e : m.entrySet())
			put(e.getKey(), e.getValue());
	}

	public synchronized Object remove(Object key) {
		order.remove(key);
		return super.remove(key);
	}

	public synchronized void clear() {
		order.clear();
		super.clear();
	}

	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(order.keySet());
	}

	public Set<Map.Entry<Object, Object>> entrySet() {
		return Collections.synchronizedMap(order).entrySet();
	}
}
