// Stand-in for the tun2socks gomobile binding (native Shadowsocks engine, not served): not rebuilt.
// The tunnel connects to the Shadowsocks server over TCP and sends it each packet written, unencrypted;
// nothing comes back.
package tun2socks;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Tun2socks {
    /**
     * This stub ignores the password, the cipher and the UDP flag. The real binding uses them to
     * set up its Shadowsocks connection.
     */
    public static OutlineTunnel connectShadowsocksTunnel(OutlineHandler handler, String host, int port, String password,
                                                         String cipher, boolean isUDPEnabled) throws Exception {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10000);
        return new OutlineTunnel() {
            @Override
            public long write(byte[] packet) throws Exception {
                if (socket.isClosed()) throw new IOException("tunnel disconnected");
                socket.getOutputStream().write(packet);
                return packet.length;
            }

            @Override
            public void disconnect() {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        };
    }
}
