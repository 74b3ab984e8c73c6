// Stand-in for the tun2socks gomobile binding (native Shadowsocks engine, not served): not rebuilt.
package tun2socks;

public interface OutlineHandler {
    /** Takes packets coming back from the tunnel. */
    long handleInput(byte[] packet) throws Exception;
}
