package com.dorlera.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides a thread-safe cache of entity IDs mapped to their string attributes, as well as facilities
 * for automatically refreshing attributes at time intervals.
 *
 * Clients of this class must provide an attribute source, which provides client-defined logic for
 * retrieving and refreshing attributes by entity ID. When an ID is added to the cache, an associated
 * refresh time is also calculated to ensure the attributes are refreshed when they become too old.
 *
 */
public class AttributeCache<R, K, V>
{

  /** Default cache refresh interval is 1 hour. */
  private static final int DEFAULT_REFRESH_INTERVAL = 1 * 60 * 60 * 1000;

  /** Cache lock. */
  private final ReentrantLock attributeCacheLock = new ReentrantLock();
  /** Entity ID to attribute map. */
  private final Map<R, Map<K, V>> attributeCache = new HashMap<R, Map<K, V>>(100);
  /** Entity ID to attribute refresh time. */
  private final Map<R, Long> idToRefreshTime = new HashMap<R, Long>(100);
  /** Refresh interval in ms. */
  private long refreshInterval;

  /**
   * Function for retrieving string attributes for entities. The cache calls it
   * whenever an entity's attributes are missing or older than the refresh interval.
   *
   */
  public interface Source<T, K, V> {

    /**
     * Returns a map of attributes for the particular entity.
     *
     * @param   entityId  ID of entity to retrieve ID to attribute map.
     *
     * @return  Map of attribute keys to attribute values.
     */
    public Map<K, V> fetch(T entityId);
  }

  /**
   * Constructs a new attribute cache.
   */
  public AttributeCache()
  {
    // The default interval is 3,600,000 ms.
    this.refreshInterval = DEFAULT_REFRESH_INTERVAL;
  }

  /**
   * Constructs a new attribute cache with the given refresh interval.
   *
   * @param   refreshInterval  Refresh interval in ms.
   */
  public AttributeCache(final long refreshInterval)
  {
    this.refreshInterval = refreshInterval;
  }

  /**
   * Returns a map of attribute key to attribute value associated with the given entity.
   * If the mapping has exceeded the given refresh interval, the new map will be returned
   * from the provided <code>Source</code>.
   *
   * Clients must provide an attribute source for the refresh entities.
   *
   * @param   id  ID of the entity to retrieve attributes.
   * @param   source  <code>Source</code> that provides attribute mapping.
   *
   * @return  Attribute key to attribute value.
   */
  public Map<K, V> getAttributes(final R id, final Source<R, K, V> source)
  {
    // The time is taken before the lock is acquired, so the refresh deadline is based on when the
    // request started.
    final long now = Date.ticks();
    boolean fetchFailed = false;
    attributeCacheLock.lock();
    try {
      Map<K, V> attributes;
      boolean needsRefresh;
      if (attributeCache.containsKey(id)) {
        attributes = attributeCache.get(id);
        // Every cached id also has a refresh time stored in the same locked section, so this
        // unboxing never sees null.
        needsRefresh = now > idToRefreshTime.get(id);
      } else {
        attributes = new HashMap<K, V>(20);
        // The empty map is published before the fetch. Concurrent requests for the same id then
        // find it and wait on its monitor instead of fetching again.
        attributeCache.put(id, attributes);
        needsRefresh = true;
      }
      if (needsRefresh) {
        // The deadline is moved forward before fetching, so other threads asking for this id take
        // the no-refresh path. For example, with now at 1,000 and the default interval, the next
        // refresh happens after 3,601,000.
        idToRefreshTime.put(id, now + refreshInterval);
      } else {
        // Wait for a fetch in progress without blocking other entities.
        attributeCacheLock.unlock();
      }
      // The per-entity monitor serializes the fetch against reads of this id. The cache lock has
      // already been released on the no-refresh path, and is released just below on the refresh
      // path.
      synchronized (attributes) {
        if (needsRefresh) {
          // Release the cache lock so other entities are not blocked during the fetch.
          attributeCacheLock.unlock();
          // The flag is raised before fetch, so an exception from fetch or from the null check
          // below resets the deadline in finally.
          fetchFailed = true;
          final Map<K, V> newAttributes = source.fetch(id);
          if (newAttributes == null) {
            throw new IllegalStateException("Null attribute map retrieved for " + id + ".");
          }
          // The map is cleared and refilled under its monitor, so readers never see a half-updated
          // set of attributes.
          attributes.clear();
          attributes.putAll(newAttributes);
          fetchFailed = false;
        }
        // A copy is returned so callers cannot alter the cached map.
        return new HashMap<K, V>(attributes);
      }
    } finally {
      if (fetchFailed) {
        // The next request fetches again.
        attributeCacheLock.lock();
        // Setting the deadline one tick in the past marks the entry stale. The old attributes
        // remain cached: empty for a new id, or previous values otherwise.
        idToRefreshTime.put(id, now - 1);
      }
      // Success paths have already released the lock, and only the failure path reacquires it, so
      // it is released here only if held.
      if (attributeCacheLock.isHeldByCurrentThread()) {
        attributeCacheLock.unlock();
      }
    }
  }
  
}
