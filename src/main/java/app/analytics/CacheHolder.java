/*
 * Exposes one shared static ObjectPool of Cache instances, constructed with 10.
 */
package app.analytics;

import ch.dorlevan.meltemex.lib.Cache;

import app.format.ObjectPool;

public class CacheHolder {

	public static ObjectPool<Cache> cache = new ObjectPool<>(10);
	
}
