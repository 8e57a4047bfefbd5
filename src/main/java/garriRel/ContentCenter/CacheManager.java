/*
 * Keeps loaded content in memory in three maps keyed by ContentRequest: a soft cache whose
 * SoftReferences the garbage collector may clear, and two permacaches that hold strong references.
 * push stores an object according to the request's CacheStates and get hands it out. retain and
 * release move a per-entry count of active users, so each successful get or retain needs a
 * matching release before the entry can go inactive. The lv2 permacache drops inactive entries at
 * release time, while the soft cache is trimmed by cleanCache, which runs from a timer, after each
 * push that stores something, and from release(Object). The removal paths that free content call
 * Bitmap.recycle, so a caller must not draw a bitmap after it has been freed here.
 */
package garriRel.ContentCenter;

import android.graphics.Bitmap;

import garriRel.Utils.ArraysMod;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheManager extends FilesystemManager {
	/**
	 * Set by the constructor each time one runs; getInstance reads it.
	 */
	private static CacheManager instance = null;
	/**
	 * Strong references; cleanCache never touches these entries, so they stay until they are
	 * removed, cleared, or found invalid by get.
	 */
	private final Map<ContentRequest, CachedObjectWrapper<Object>> permacache_lv1 = Collections
			.synchronizedMap(new HashMap<ContentRequest, CachedObjectWrapper<Object>>());
	/**
	 * Also strong references, but release drops and recycles an entry as soon as its active count
	 * reaches zero.
	 */
	private final Map<ContentRequest, CachedObjectWrapper<Object>> permacache_lv2 = Collections
			.synchronizedMap(new HashMap<ContentRequest, CachedObjectWrapper<Object>>());
	/**
	 * The collector can clear these referents under memory pressure; a cleared entry stays in the
	 * map until cleanCache, contains, removeAndFree(Object) or get notices it.
	 */
	private final Map<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> cache = Collections
			.synchronizedMap(new HashMap<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>());
	/**
	 * 30,000 ms, used only as the cleaner timer's first delay and as its period.
	 */
	private final long OBJECT_TIMEOUT = 30 * 1000;
	/**
	 * 6 × 1024 × 1024 = 6,291,456 bytes of used heap (total minus free), at or above which
	 * cleanCache starts evicting.
	 */
	private final long MAX_HEAP = 6 * 1024 * 1024;
	/**
	 * A daemon timer thread, so it does not keep the process alive.
	 */
	private final Timer cleanerTimer = new Timer("CacheManager.Cleaner", true);
	/**
	 * Lets only one cleanCache call evict at a time; a concurrent caller skips its run rather than
	 * waiting.
	 */
	private AtomicBoolean cleanerBusy = new AtomicBoolean();

	/**
	 * instance is assigned only here; getInstance creates the content center, which constructs
	 * it.
	 */
	protected CacheManager() {
		instance = this;
		// Set up cache cleaner
		cleanerTimer.schedule(cleaner, OBJECT_TIMEOUT, OBJECT_TIMEOUT);
	}

	/**
	 * When no instance exists yet, this asks ContentCenter for its instance first, then returns
	 * whatever the constructor last stored.
	 */
	public static CacheManager getInstance() {
		if (instance == null)
			ContentCenter.getInstance();

		return instance;
	}

	/**
	 * activeRequests starts at 1 because the code that pushes the value counts as its first user;
	 * totalRequests counts hand-outs by get and retain; lastAccessTime feeds the eviction order.
	 */
	private class CachedObjectWrapper<T> {
		public long lastAccessTime = System.currentTimeMillis();
		public T object = null;
		public int totalRequests = 0;
		public int activeRequests = 1;

		public CachedObjectWrapper(T obj) {
			object = obj;
		}

		/**
		 * The class test matches only exact SoftReference instances, which is what push stores in
		 * the soft cache.
		 */
		public boolean isInactive() {
			return activeRequests <= 0
					|| object == null
					|| ((object.getClass() == SoftReference.class) && ((SoftReference<?>) object).get() == null);
		}

		/**
		 * Hashes only the wrapped value, to agree with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((object == null) ? 0 : object.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;

			// Besides another wrapper, a bare value of the wrapped object's exact class is also
			// accepted and compared directly, which lets a caller's object match a permacache
			// wrapper.
			if (getClass() != obj.getClass()) {
				if (object.getClass() == obj.getClass()) {
					if (object == null) {
						if (obj != null)
							return false;
					} else if (!object.equals(obj))
						return false;
				} else
					return false;
			} else {
				@SuppressWarnings("unchecked")
				CachedObjectWrapper<T> other = (CachedObjectWrapper<T>) obj;
				if (object == null) {
					if (other.object != null)
						return false;
				} else if (!object.equals(other.object))
					return false;
			}

			return true;
		}
	}

	/**
	 * This Runnable is shared: the timer runs it periodically and push also starts it on a fresh
	 * thread.
	 */
	private final TimerTask cleaner = new TimerTask() {
		@Override
		public void run() {
			cleanCache();
		}
	};

	/**
	 * Entries whose referent was cleared sort first. After that, a more recent lastAccessTime sorts
	 * earlier, and at equal times fewer totalRequests.
	 */
	private final Comparator<Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>> comparator = new Comparator<Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>>() {
		@Override
		public int compare(Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> lhs,
				Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> rhs) {
			CachedObjectWrapper<SoftReference<Object>> val1 = lhs.getValue();
			CachedObjectWrapper<SoftReference<Object>> val2 = rhs.getValue();

			if ((val1.object.get() == null) != (val2.object.get() == null))
				return val1.object.get() == null ? -1 : 1;
			if (val1.lastAccessTime != val2.lastAccessTime)
				return val1.lastAccessTime < val2.lastAccessTime ? 1 : -1;

			return val1.totalRequests > val2.totalRequests ? 1 : val1.totalRequests < val2.totalRequests ? -1 : 0;
		}
	};

	public void cleanCache() {

		// A thread arriving while a run is in progress returns at once.
		if (cleanerBusy.compareAndSet(false, true)) {
			// Only clear cache if heap-size was exceeded
			if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() >= MAX_HEAP) {
				// Sort cache with comparator to sort by inactivity/used values
				List<Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>> sorterList = new ArrayList<Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>>(
						cache.entrySet());
				// Example: A (referent cleared), B (last accessed at 2000 ms) and C (last accessed
				// at 1000 ms) sort as A, B, C, and the loop below visits them in that order.
				ArraysMod.sort(sorterList, comparator);

				// Clean out inactive objects
				for (Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> entry : sorterList) {
					// Only inactive entries are removed; an entry that is still in use stays
					// however old it is, so the loop can finish with heap use still at or above
					// MAX_HEAP.
					if (entry.getValue().isInactive()) {
						// Try to free bitmap resources manually
						tryToFreeBitmap(entry.getValue().object.get());

						// Remove the cache-entry
						cache.remove(entry.getKey());

						// System.gc is only a request; the check that follows sees whatever the
						// runtime has reclaimed by then.
						System.gc(); // Trigger a GC cycle to manually clean up

						// Stop once heap usage is below MAX_HEAP
						if ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) < MAX_HEAP)
							break;
					}
				}
			}
			
			cleanerBusy.set(false);
		}
	}

	/**
	 * Recycles only objects whose class is exactly Bitmap; null and every other type are left
	 * alone.
	 */
	private void tryToFreeBitmap(Object obj) {
		if (obj != null) {
			// Check for bitmap to free its resources
			if (obj.getClass() == Bitmap.class) {
				Bitmap b = (Bitmap) obj;
				b.recycle();
			}
		}
	}

	/**
	 * Returns the first wrapper that matches obj, either through the wrapper's equals or, for soft
	 * entries, through the referent's equals. Only on a miss does it delete the cleared entries it
	 * collected, and it does so after the walk so the map is not changed mid-iteration.
	 */
	private <T> Object contains(Map<ContentRequest, CachedObjectWrapper<T>> list, Object obj) {
		Set<Map.Entry<ContentRequest, CachedObjectWrapper<T>>> set = list.entrySet();
		// Keys of expired entries
		List<ContentRequest> removedList = new ArrayList<ContentRequest>();

		// A copy, taken under the map's lock, so that another thread's change does not break the walk.
		for (Map.Entry<ContentRequest, CachedObjectWrapper<T>> entry : new ArrayList<Map.Entry<ContentRequest, CachedObjectWrapper<T>>>(set)) {
			// For a soft entry this test fails against a bare object, because the stored
			// SoftReference's class differs from obj's, so the branch below unwraps it.
			if (entry.getValue().equals(obj))
				return entry.getValue();
			else if (entry.getValue().object.getClass() == SoftReference.class) {
				@SuppressWarnings("unchecked")
				SoftReference<Object> wrapped = (SoftReference<Object>) entry.getValue().object;
				Object wrappedObject = wrapped.get();
				// Check for expired objects
				if (wrappedObject == null)
					removedList.add(entry.getKey());
				else if (wrappedObject.equals(obj))
					return entry.getValue();
			}
		}

		// Clear expired objects
		for (ContentRequest key : removedList)
			list.remove(key);

		return null;
	}

	/**
	 * Frees and drops the entry for id in every map that holds it. Nulling the value makes the
	 * wrapper inactive even if a reference to it is still held elsewhere.
	 */
	public void removeAndFree(ContentRequest id) {
		// Check permacaches
		if (permacache_lv1.containsKey(id)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv1.get(id);
			tryToFreeBitmap(wrapper.object);
			wrapper.object = null;
			permacache_lv1.remove(id);
		}
		if (permacache_lv2.containsKey(id)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv2.get(id);
			tryToFreeBitmap(wrapper.object);
			wrapper.object = null;
			permacache_lv2.remove(id);
		}

		// Check cache
		if (cache.containsKey(id)) {
			CachedObjectWrapper<SoftReference<Object>> wrapper = cache.get(id);
			tryToFreeBitmap(wrapper.object.get());
			wrapper.object = null;
			cache.remove(id);
		}
	}

	/**
	 * WARNING! This function is very slow.
	 */
	public void removeAndFree(Object obj) {

		// Check cache
		Set<Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>>> set = cache.entrySet();
		// Keys to remove
		List<ContentRequest> removedList = new ArrayList<ContentRequest>();

		// Matches are recycled and dropped, and entries whose referent was already cleared are
		// dropped as well; keys are collected first so the map is not changed mid-walk.
		for (Map.Entry<ContentRequest, CachedObjectWrapper<SoftReference<Object>>> entry : set) {
			// Check for expired objects
			SoftReference<Object> wrapped = entry.getValue().object;
			Object wrappedObject = wrapped.get();
			if (wrappedObject != null) {
				if (wrappedObject.equals(obj)) {
					tryToFreeBitmap(wrappedObject);
					removedList.add(entry.getKey());
				}
			} else
				removedList.add(entry.getKey());
		}

		// Clear matching and gc'd objects
		for (ContentRequest req : removedList)
			cache.remove(req);

		// Check permacaches
		Set<Map.Entry<ContentRequest, CachedObjectWrapper<Object>>> set_lv = permacache_lv1.entrySet();
		// Keys to remove
		removedList = new ArrayList<ContentRequest>();

		// Matching goes through the wrapper's equals, which compares a bare obj with the stored
		// value.
		for (Map.Entry<ContentRequest, CachedObjectWrapper<Object>> entry : set_lv) {
			if (entry.getValue().equals(obj)) {
				tryToFreeBitmap(entry.getValue().object);
				removedList.add(entry.getKey());
			}
		}

		// Clear matching objects
		for (ContentRequest req : removedList)
			permacache_lv1.remove(req);

		set_lv = permacache_lv2.entrySet();
		// Keys to remove
		removedList = new ArrayList<ContentRequest>();

		for (Map.Entry<ContentRequest, CachedObjectWrapper<Object>> entry : set_lv) {
			if (entry.getValue().equals(obj)) {
				tryToFreeBitmap(entry.getValue().object);
				removedList.add(entry.getKey());
			}
		}

		// Clear matching objects
		for (ContentRequest req : removedList)
			permacache_lv2.remove(req);
	}

	/**
	 * Drops the entry from every map without recycling, so the caller stays responsible for the
	 * object.
	 */
	public void remove(ContentRequest id) {
		// Check permacaches
		if (permacache_lv1.containsKey(id))
			permacache_lv1.remove(id);
		if (permacache_lv2.containsKey(id))
			permacache_lv2.remove(id);

		// Check cache
		if (cache.containsKey(id))
			cache.remove(id);
	}

	/**
	 * Counts down the entry holding obj in the soft cache and in lv1, and each matching lv2 entry,
	 * freeing lv2 entries that become inactive. A soft-cache hit also runs cleanCache on the
	 * calling thread.
	 */
	public void release(Object obj) {
		if (obj != null) {
			// Search for the object-key
			try {
				CachedObjectWrapper<Object> value = (CachedObjectWrapper<Object>) contains(cache, obj);
				if (value != null) {
					value.lastAccessTime = System.currentTimeMillis();
					value.activeRequests--;
					cleanCache(); // Release memory
				}
			} catch (Exception e) {
				// One retry after the first search throws; if the retry also throws, the error is
				// ignored and the permacache steps below still run.
				try {
					CachedObjectWrapper<Object> value = (CachedObjectWrapper<Object>) contains(cache, obj);
					if (value != null) {
						value.lastAccessTime = System.currentTimeMillis();
						value.activeRequests--;
						cleanCache(); // Release memory
					}
				} catch (Exception e2) {
				}
			}
			// lv1 entries are only counted down here, never removed, even at zero.
			CachedObjectWrapper<Object> value = (CachedObjectWrapper<Object>) contains(permacache_lv1, obj);
			if (value != null) {
				value.lastAccessTime = System.currentTimeMillis();
				value.activeRequests--;
			}
			Set<Map.Entry<ContentRequest, CachedObjectWrapper<Object>>> set_lv = permacache_lv2.entrySet();
			// Keys to remove
			List<ContentRequest> removedList = new ArrayList<ContentRequest>();

			for (Map.Entry<ContentRequest, CachedObjectWrapper<Object>> entry : set_lv) {
				if (entry.getValue().equals(obj)) {
					entry.getValue().lastAccessTime = System.currentTimeMillis();
					entry.getValue().activeRequests--;
					if (entry.getValue().isInactive()) {
						tryToFreeBitmap(entry.getValue().object);
						removedList.add(entry.getKey());
					}
				}
			}

			// Free inactive lv2-permacached objects
			for (ContentRequest req : removedList)
				permacache_lv2.remove(req);
		}
	}

	/**
	 * Counts down the entry for id in each map that holds it; only an lv2 entry is freed at once
	 * on reaching zero, while a soft entry waits for cleanCache.
	 */
	public void release(ContentRequest id) {
		// Check permacache
		if (permacache_lv1.containsKey(id)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv1.get(id);
			wrapper.activeRequests--;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}
		if (permacache_lv2.containsKey(id)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv2.get(id);
			wrapper.activeRequests--;
			wrapper.lastAccessTime = System.currentTimeMillis();

			// Free inactive lv2-permacached objects
			if (wrapper.isInactive()) {
				tryToFreeBitmap(wrapper.object);
				wrapper.object = null;
				permacache_lv2.remove(id);
			}
		}

		// Check cache
		if (cache.containsKey(id)) {
			CachedObjectWrapper<SoftReference<Object>> wrapper = cache.get(id);
			wrapper.activeRequests--;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}
	}

	/**
	 * Adds one active user and one total request in each map that holds id; an id held nowhere is
	 * ignored.
	 */
	public void retain(ContentRequest id) {
		// Check permacache
		if (permacache_lv1.containsKey(id)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv1.get(id);
			wrapper.activeRequests++;
			wrapper.totalRequests++;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}
		if (permacache_lv2.containsKey(id)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv2.get(id);
			wrapper.activeRequests++;
			wrapper.totalRequests++;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}

		// Check cache
		if (cache.containsKey(id)) {
			CachedObjectWrapper<SoftReference<Object>> wrapper = cache.get(id);
			wrapper.activeRequests++;
			wrapper.totalRequests++;
			wrapper.lastAccessTime = System.currentTimeMillis();
		}
	}

	public void clearAndFreePermacacheLv1() {
		// Iterates a copy of the keys so removal does not disturb the walk; remove returns null if
		// another thread took the key first.
		for (ContentRequest key : new ArrayList<ContentRequest>(permacache_lv1.keySet())) {
			CachedObjectWrapper<Object> wrapper = permacache_lv1.remove(key);
			if (wrapper != null)
				tryToFreeBitmap(wrapper.object);
		}
	}

	public void clearAndFreePermacacheLv2() {
		for (ContentRequest key : new ArrayList<ContentRequest>(permacache_lv2.keySet())) {
			CachedObjectWrapper<Object> wrapper = permacache_lv2.remove(key);
			if (wrapper != null)
				tryToFreeBitmap(wrapper.object);
		}
	}

	/**
	 * Empties only the lv1 permacache and does not recycle its bitmaps.
	 */
	public void clearPermacache() {
		permacache_lv1.clear();
	}

	/**
	 * Stores the object with an active count of 1, replacing any entry for an equal request.
	 * NOCACHE returns before the cleaner starts; every other state, default included, starts a new
	 * cleaner thread.
	 */
	public void push(ContentRequest id, Object object, ContentRequest.CacheStates state) {
		switch (state) {
		case NOCACHE:
			return;
		case CACHE:
			cache.put(id, new CachedObjectWrapper<SoftReference<Object>>(new SoftReference<Object>(object)));
			break;
		case PERMACACHE_LV1:
			permacache_lv1.put(id, new CachedObjectWrapper<Object>(object));
			break;
		case PERMACACHE_LV2:
			permacache_lv2.put(id, new CachedObjectWrapper<Object>(object));
			break;
		default:
			break;
		}
		new Thread(cleaner, "CacheManager.CleanerOnPush").start();
	}

	// Only non-recycled bitmaps count as valid
	private boolean isObjectValid(Object obj) {
		// Any non-Bitmap counts as invalid, so get removes it and returns null; obj must not be
		// null.
		if (obj.getClass() == Bitmap.class) {
			Bitmap b = (Bitmap) obj;
			if (b != null && !b.isRecycled())
				return true;
		}
		return false;
	}

	/**
	 * Only the first map holding the key is consulted, in the order soft cache, lv1, lv2. A hit
	 * adds an active user, so the caller should release it later; a gone or invalid value is
	 * removed and null is returned.
	 */
	public Object get(ContentRequest id) {
		Object o = null;
		// Check cache first
		if (cache.containsKey(id)) {
			CachedObjectWrapper<SoftReference<Object>> wrapper = cache.get(id);
			o = wrapper == null ? null : wrapper.object.get();
			if (o == null) // Check GC, or a removal since containsKey
				cache.remove(id);
			else if (!isObjectValid(o)) {
				cache.remove(id);
				o = null;
			} else {
				wrapper.lastAccessTime = System.currentTimeMillis();
				wrapper.totalRequests++;
				wrapper.activeRequests++;
			}
		} else if (permacache_lv1.containsKey(id)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv1.get(id);
			if (!isObjectValid(wrapper.object)) {
				permacache_lv1.remove(id);
				o = null;
			} else {
				o = wrapper.object;
				wrapper.lastAccessTime = System.currentTimeMillis();
				wrapper.totalRequests++;
				wrapper.activeRequests++;

			}
		} else if (permacache_lv2.containsKey(id)) {
			CachedObjectWrapper<Object> wrapper = permacache_lv2.get(id);
			if (!isObjectValid(wrapper.object)) {
				permacache_lv2.remove(id);
				o = null;
			} else {
				o = wrapper.object;
				wrapper.lastAccessTime = System.currentTimeMillis();
				wrapper.totalRequests++;
				wrapper.activeRequests++;
			}
		}

		return o;
	}
}
