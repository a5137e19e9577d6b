/*
 * Orders a name-to-count map by count, highest first, into a new insertion-ordered copy; the input
 * map is left unchanged.
 */
package tracker.core.app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map helpers.
 */
public class MapUtils {

    /** The entries ordered by count, highest first (ties keep the map's order). */
    public static Map<String, Integer> toSortedMap(Map<String, Integer> counts) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        // Collections.sort is stable, so equal counts keep the source map's order, and comparing b
        // to a gives descending order, e.g. {x=1, y=3} becomes {y=3, x=1}.
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        Map<String, Integer> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
