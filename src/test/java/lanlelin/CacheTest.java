package lanlelin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import lanlelin.lanlelin.MLWEntry;

/**
 * Cache.put writes each new entry once, and a new Cache over the file reads back the first
 * record and the ones after it.
 */
public class CacheTest {

    @Test
    public void newCacheReadsBackTheFirstEntryPut() throws Exception {
        File file = new File("cache-test.bin");
        // The file is removed first so the cache starts empty and the length check measures this
        // run only.
        file.delete();
        Cache cache = new Cache(file);
        MLWEntry first = new MLWEntry("Night Sky", new String[]{"Ann", "Bo"}, null, "http://x/1", "http://x/p/1", "1");
        cache.put(first);
        cache.put(new MLWEntry("Other", new String[]{"Cy"}, null, "http://x/2", "http://x/p/2", "2"));
        // Putting an id that is already stored must not append a record, so the file length stays
        // the same.
        long length = file.length();
        cache.put(first);
        assertEquals(length, file.length());

        Cache again = new Cache(file);
        MLWEntry read = again.map.get("1");
        assertEquals("Night Sky", read.title);
        assertArrayEquals(new String[]{"Ann", "Bo"}, read.authors);
        assertEquals("http://x/1", read.url);
        // Every record is read back, and the file keeps them for the next start.
        assertEquals("Other", again.map.get("2").title);
        assertEquals(length, file.length());
        // A third read finds exactly two entries, so reading the file never duplicates records.
        assertEquals(2, new Cache(file).map.size());
    }
}
