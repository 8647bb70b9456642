package lanlelin.lanlelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import lanlelin.StandIns;

/**
 * The index pages through the site's API v1 and answers by tags.
 */
public class MLWDBTest {


    @Test
    public void updateIndexesEveryPageAndTagsIntersect() throws Exception {
        StandIns.startWebSites();
        MLWDB db = new MLWDB();
        db.update();

        assertEquals(Set.of("1001", "1002", "1003", "1004", "1005"), db.entriesByID.keySet());
        assertTrue(StandIns.requests("api/v1/list.json?limit=5&search=platform:desktop&offset=5", 1) >= 1);
        assertNotNull(db.entriesByID.get("1003").thumbnail);
        assertEquals(Set.of("1001", "1003", "1004", "1005"), ids(db, "landscape"));
        assertEquals(Set.of("1001", "1005"), ids(db, "landscape", " featured"));
        assertTrue(db.getEntriesByTags(new String[0]).isEmpty());
        // A tag that no entry carries, first or later, finds nothing.
        assertTrue(ids(db, "unknown").isEmpty());
        assertTrue(ids(db, "landscape", "unknown").isEmpty());
    }

    static Set<String> ids(MLWDB db, String... tags) {
        return db.getEntriesByTags(tags).stream().map(e -> e.id).collect(Collectors.toSet());
    }
}
