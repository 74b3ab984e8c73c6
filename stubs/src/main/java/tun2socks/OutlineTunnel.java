// Stand-in for the tun2socks gomobile binding (native Shadowsocks engine, not served): not rebuilt.
package tun2socks;

public interface OutlineTunnel {
    /** Takes a packet from the device into the tunnel. */
    long write(byte[] packet) throws Exception;

    void disconnect();
}
