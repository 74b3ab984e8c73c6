/*
 * Takes the JVM-wide default ProxySelector over while open, so every connection that consults it
 * is sent to an HTTP proxy whose host never resolves, failing as with no network; close puts the
 * previous selector back. Each selection whose path ends with the given path is counted in tries.
 */
package vpn.privateme;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The device offline while open: each connection the app opens fails, as with no network; counts the tries by path. */
public final class Offline implements AutoCloseable {
    /**
     * Captured at construction, before setDefault replaces it, so close restores whatever selector
     * was in effect before.
     */
    private final ProxySelector online = ProxySelector.getDefault();
    private final String path;
    /**
     * Atomic because select may run on the app's network threads while the test reads the count.
     */
    public final AtomicInteger tries = new AtomicInteger();

    public Offline(String path) {
        this.path = path;
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // String.valueOf turns a missing path into the text "null" instead of throwing;
                // endsWith lets "/news/all" match a full API path with any prefix, and the query
                // is not part of getPath.
                if (String.valueOf(uri.getPath()).endsWith(Offline.this.path)) tries.incrementAndGet();
                // createUnresolved skips the lookup here, so the failure happens when the
                // connection is opened through the proxy.
                return List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("offline.invalid", 80)));
            }

            // Failed connections are the expected outcome, so nothing is reported.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Override
    public void close() {
        // Nested instances must close in reverse order, or an outer close would restore an inner
        // one's selector.
        ProxySelector.setDefault(online);
    }
}
