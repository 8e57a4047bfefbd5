/*
 * Exercises the bitmap cache that the content center singleton provides. Bitmaps are pushed under
 * each cache state and read back. They are then removed with or without freeing, and the
 * permacache levels are cleared. Freeing is seen through Bitmap.isRecycled. The second test
 * follows retain and release counts and an asynchronous cleanCache until a released entry is gone
 * while an unreleased one stays.
 */
package garriRel.ContentCenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import garriRel.ContentCenter.ContentRequest.CacheStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    /**
     * The singleton is shared by both tests, so each test uses its own key names.
     */
    private final CacheManager cache = ContentCenter.getInstance();

    private static Bitmap bitmap() {
        // A tiny distinct bitmap, so assertSame can tell each pushed object apart.
        return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    }

    private static ContentRequest key(String name) {
        // A new request each call, yet get finds what push stored, so cache keys match by request
        // content rather than by object identity.
        return new ContentRequest("http://cache/" + name, MIME.PNG);
    }

    @Test
    public void pushedBitmapsComeBackUntilRemovedOrCleared() {
        Bitmap a = bitmap(), b = bitmap(), c = bitmap(), d = bitmap(), e = bitmap(), f = bitmap();
        cache.push(key("a"), a, CacheStates.CACHE);
        cache.push(key("b"), b, CacheStates.PERMACACHE_LV1);
        cache.push(key("c"), c, CacheStates.PERMACACHE_LV2);
        // NOCACHE entries are not kept at all.
        cache.push(key("none"), bitmap(), CacheStates.NOCACHE);
        cache.push(key("text"), "text", CacheStates.CACHE);
        assertSame(a, cache.get(key("a")));
        assertSame(b, cache.get(key("b")));
        assertSame(c, cache.get(key("c")));
        assertNull(cache.get(key("none")));
        assertNull(cache.get(key("text"))); // only bitmaps count as cached

        cache.remove(key("a"));
        // Removing and clearing without freeing only drop the entries; only removeAndFree recycles
        // the bitmap, as the checks below show.
        cache.clearPermacache();
        cache.removeAndFree(key("c"));
        assertNull(cache.get(key("a")));
        assertNull(cache.get(key("b")));
        assertNull(cache.get(key("c")));
        assertFalse(a.isRecycled() || b.isRecycled());
        assertTrue(c.isRecycled());

        cache.push(key("d"), d, CacheStates.CACHE);
        cache.push(key("e"), e, CacheStates.PERMACACHE_LV1);
        cache.push(key("f"), f, CacheStates.PERMACACHE_LV2);
        // The Object cast picks the overload that finds the entry by its value rather than by
        // request.
        cache.removeAndFree((Object) d);
        cache.clearAndFreePermacacheLv1();
        cache.clearAndFreePermacacheLv2();
        assertTrue(d.isRecycled() && e.isRecycled() && f.isRecycled());
        assertNull(cache.get(key("e")));
    }

    @Test
    public void releasedEntriesAreFreed() throws InterruptedException {
        Bitmap levelTwo = bitmap(), kept = bitmap(), dropped = bitmap();
        cache.push(key("levelTwo"), levelTwo, CacheStates.PERMACACHE_LV2);
        // After push and one retain, the first release leaves the bitmap alive and the second
        // recycles it, so it takes one release more than the retains.
        cache.retain(key("levelTwo"));
        cache.release(key("levelTwo"));
        assertFalse(levelTwo.isRecycled());
        cache.release(key("levelTwo"));
        assertTrue(levelTwo.isRecycled());

        cache.push(key("kept"), kept, CacheStates.CACHE);
        cache.push(key("dropped"), dropped, CacheStates.CACHE);
        cache.release(key("dropped"));
        // Polls for up to about 5 seconds (100 passes of 50 ms). Each pass asks for a clean and
        // checks the dropped entry; while the entry is still there, it releases it once more.
        for (int i = 0; i < 100; i++) {
            cache.cleanCache(); // returns at once while a cleaning, such as one that a push starts, is under way
            Thread.sleep(50);
            if (cache.get(key("dropped")) == null)
                break;
            cache.release(key("dropped"));
        }
        assertNull(cache.get(key("dropped")));
        // The entry that was never released survives every cleaning.
        assertSame(kept, cache.get(key("kept")));
    }
}
