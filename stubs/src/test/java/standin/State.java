// The stand-in servers' own state (accounts, devices, codes, tokens, purchases, logs), for the servers
// and for tests. It is kept in JDK types under System.getProperties(): Robolectric loads its own copy of
// this class in each sandbox, and every copy reaches the same maps. Tables: see the README.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class State {
    private State() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> root() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("standin.state", k -> new ConcurrentHashMap<>());
    }

    /** A table of records by key, e.g. table("users").get(foreignId).get("code"). */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> table(String name) {
        return (Map<String, Map<String, Object>>) root().computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    /** The first record of a table whose field holds the value, or null. */
    public static Map<String, Object> find(String table, String field, Object value) {
        for (Map<String, Object> r : table(table).values()) if (value.equals(r.get(field))) return r;
        return null;
    }

    /** A new number, unique in this JVM. */
    static long next() {
        return ((AtomicLong) root().computeIfAbsent("seq", k -> new AtomicLong(100))).incrementAndGet();
    }

    /** A record from key, value pairs. */
    public static Map<String, Object> record(Object... kv) {
        Map<String, Object> r = new ConcurrentHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }
}
