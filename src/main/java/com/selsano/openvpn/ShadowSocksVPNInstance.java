/*
 * Runs a Shadowsocks VPN session through tun2socks on its own thread. start sends CONNECTING; the
 * thread then opens the TUN device through the service, connects the tunnel and copies packets
 * read from the TUN into it. The handler writes what the tunnel returns back to the TUN. A timer
 * reports both byte counters every second. stop only clears the volatile flag that the packet loop
 * checks, so shutdown, FINISHED and closing the descriptors all happen on that thread.
 */
package com.selsano.openvpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tun2socks.OutlineHandler;
import tun2socks.OutlineTunnel;
import tun2socks.Tun2socks;

public class ShadowSocksVPNInstance implements IVPNInstance {
    private static final int MTU = 1500;

    private OpenVPNService service;

    /**
     * Written by stop on the caller's thread and read by the packet loop, hence volatile. It
     * becomes true only after the tunnel connects, so isRunning() is false while connecting.
     */
    private volatile boolean isRunning;

    private Context context;
    private Thread outlineThread;
    private long bytesIn;
    private long bytesOut;

    /**
     * DNS servers from the config of the last start; the field is null before start runs.
     */
    private List<String> dns;

    public List<String> getDns() {
        return dns;
    }

    public ShadowSocksVPNInstance(Context context, OpenVPNService service) {
        this.context = context;
        this.isRunning = false;
        this.service = service;
    }

    public boolean initialized() {
        return true;
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    /**
     * The loop sees the cleared flag only after its current read returns, so the thread may run
     * briefly after this.
     */
    public void stop() {
        Log.d("SS2", "Trying to stop");
        this.isRunning = false;
    }

    // Picks an address from a private range whose first octet no local interface uses.
    public String getIp() {
        String ip = "";
        Map<Integer, String> possibleIPS = new HashMap<>();
        possibleIPS.put(10, "10.111.222.0");
        possibleIPS.put(172, "172.16.9.1");
        possibleIPS.put(192, "192.168.20.1");
        possibleIPS.put(169, "169.254.19.0");

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        possibleIPS.remove(addr.getAddress()[0] & 0xFF);
                    }
                }
            }
        } catch (SocketException ex) {
        }

        // HashMap iteration order is not tied to the order of the puts, so which free candidate
        // comes first is not fixed. If all four first octets are in use, the empty string is
        // returned.
        String[] avail = possibleIPS.values().toArray(new String[0]);
        if (avail.length > 0) {
            ip = avail[0] + " 255.255.255.255 " + MTU;
        }
        return ip;
    }

    @Override
    public void start(OpenVPNConfig config, String socketName) throws IOException {
        this.bytesIn = 0;
        this.bytesOut = 0;

        // Reports both counters every second. It is cancelled when the tunnel fails to connect or the packet loop ends.
        final Timer byteCountTimer = new Timer();
        byteCountTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                service.sendByteCount(bytesIn, bytesOut);
            }
        }, 1000, 1000);

        ShadowSocksConfig ssConfig = config.getShadowsocksConfig();
        // Saved before the thread starts, so getDns reflects this config.
        dns = ssConfig.dns;

        service.sendStatusBroadcast("CONNECTING");
        // Each TUN read fills at most one MTU-sized packet.
        int len = MTU;

        this.outlineThread = new VPNThread(new Runnable() {
            ByteBuffer buffer;

            @Override
            public void run() {
                ParcelFileDescriptor pfd = service.openTUN();
                // The system may give no TUN: the session ends as a failed connect does.
                if (pfd == null) {
                    byteCountTimer.cancel();
                    service.sendStatusBroadcast("FINISHED");
                    return;
                }
                FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());

                // Bytes coming back from the tunnel are written to the TUN and counted as
                // outgoing.
                OutlineHandler handler = new OutlineHandler() {
                    @Override
                    public long handleInput(byte[] bytes) throws Exception {
                        out.write(bytes);
                        bytesOut += bytes.length;
                        return bytes.length;
                    }
                };

                OutlineTunnel tunnel;
                try {
                    // A non-numeric port or a failed connect ends up here. The descriptors are
                    // closed, the counters stopped and FINISHED is sent without CONNECTED ever being sent.
                    tunnel = Tun2socks.connectShadowsocksTunnel(handler, ssConfig.serverAddress,
                            Integer.parseInt(ssConfig.serverPort),
                            ssConfig.password, ssConfig.cipher, true);
                } catch (Exception ex) {
                    try {
                        in.close();
                        out.close();
                        pfd.close();
                    } catch (Exception ex2) {}
                    byteCountTimer.cancel();
                    service.sendStatusBroadcast("FINISHED");
                    return;
                }

                isRunning = true;

                service.registerThread("ShadowSocks");

                service.sendStatusBroadcast("CONNECTED");
                buffer = ByteBuffer.allocate(len);
                while (isRunning) {
                    try {
                        int nread = in.read(buffer.array(), 0, len);
                        bytesIn += nread;

                        if (nread > 0) {
                            buffer.limit(nread);
                            // Arrays.copyOf gives the tunnel an array holding just this packet,
                            // because the backing array is reused by the next read.
                            tunnel.write(Arrays.copyOf(buffer.array(), nread));
                            buffer.clear();
                        } else {
                            // A read of zero or fewer bytes waits 10 ms so the loop does not spin.
                            Thread.sleep(10);
                        }
                    } catch (Exception ex) {
                        // Any read or write error ends the session the same way stop does.
                        ex.printStackTrace();
                        break;
                    }
                }

                // Teardown runs in this order: stop the counters, close the tunnel, unregister the
                // thread, send FINISHED, then close the descriptors.
                isRunning = false;
                byteCountTimer.cancel();

                Log.d("THREAD", "Interrupted");
                tunnel.disconnect();

                service.unregisterThread("ShadowSocks");

                service.sendStatusBroadcast("FINISHED");
                try {
                    in.close();
                    out.close();
                    pfd.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                try {
                    in.close();
                    out.close();
                    pfd.close();
                } catch (Exception ex) {
                }
            }
        }, "OUTLINE");

        this.outlineThread.start();
    }

}
