// Stand-in for the native OpenVPN engine (the openvpn binary the app runs). It moves no packets:
// it speaks the management protocol as the engine does with --management <address> <port>
// --management-client --management-hold, and reaches CONNECTED only when the config's first
// "remote" accepts a TCP connection from this machine and the app opens the TUN (OPENTUN answered ok).
package com.selsano.openvpn;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

public class OpenVPNInstance implements IVPNInstance {
    private final OpenVPNService service;
    private volatile boolean running;
    private volatile Socket management;
    private volatile Socket remote;
    private long bytesIn;
    private int byteCountInterval;

    public OpenVPNInstance(Context context, OpenVPNService service) {
        this.service = service;
    }

    public boolean initialized() {
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
        close();
    }

    public void start(OpenVPNConfig config, String socketName) throws IOException {
        String[] address = socketName.split(" ");
        running = true;
        String name = "OpenVPN-" + hashCode();
        service.registerThread(name);
        new VPNThread(() -> {
            Timer byteCounts = new Timer();
            try {
                management = new Socket(address[0], Integer.parseInt(address[1]));
                if (!running) return;
                session(config.toString(), byteCounts);
            } catch (IOException | RuntimeException e) {
                // the management socket or the remote closed
            } finally {
                byteCounts.cancel();
                running = false;
                close();
                service.unregisterThread(name);
            }
        }, "OpenVPN").start();
    }

    private void session(String config, Timer byteCounts) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(management.getInputStream(), StandardCharsets.UTF_8));
        send(">INFO:OpenVPN Management Interface Version 5 -- type 'help' for more info");
        send(">HOLD:Waiting for hold release:0");
        await(in, "hold release");
        state("CONNECTING", "");
        if (config.contains("auth-user-pass")) {
            send(">PASSWORD:Need 'Auth' username/password");
            await(in, "username ");
            await(in, "password ");
        }
        String host = null, port = "1194";
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("port") && words.length > 1) port = words[1];
            if (words[0].equals("remote") && words.length > 1 && host == null) {
                host = words[1];
                if (words.length > 2) port = words[2];
            }
        }
        state("TCP_CONNECT", "");
        remote = new Socket();
        try {
            // Only the first remote is tried, once, over TCP with a 5 second timeout, and a
            // failure ends the session; the engine instead moves on through the remotes and keeps
            // retrying, and a UDP remote needs no TCP connection at all.
            remote.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
        } catch (IOException | RuntimeException e) {
            send(">FATAL:Cannot connect to " + host + ":" + port);
            state("EXITING", "connection-failed");
            return;
        }
        state("AUTH", "");
        state("GET_CONFIG", "");
        state("ASSIGN_IP", "");
        // The tunnel address, netmask, MTU and default route are fixed here, while the engine asks
        // to confirm what the server pushed or the config set.
        if (!needOk(in, "IFCONFIG", "10.8.0.2 255.255.255.0 1500 subnet") || !needOk(in, "ROUTE", "0.0.0.0 0.0.0.0")
                || !needOk(in, "OPENTUN", "tun")) {
            state("EXITING", "tun-setup-failed");
            return;
        }
        state("ADD_ROUTES", "");
        send(">STATE:" + now() + ",CONNECTED,SUCCESS,10.8.0.2," + host + "," + port + ",,");
        InputStream fromRemote = remote.getInputStream();
        new VPNThread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = fromRemote.read(buffer)) > 0; ) bytesIn += n;
                if (running) state("EXITING", "connection-reset");
            } catch (IOException ignored) {
            }
            close();
        }, "OpenVPN-remote").start();
        if (byteCountInterval > 0) {
            byteCounts.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Bytes out are always 0 and bytes in count only what the remote sent on
                        // this TCP socket, while the engine reports the tunnel's real bytes in and
                        // out.
                        send(">BYTECOUNT:" + bytesIn + ",0");
                    } catch (IOException e) {
                        cancel();
                    }
                }
            }, 0, byteCountInterval * 1000L);
        }
        await(in, "signal "); // a signal or the end of the management connection ends the session
    }

    private boolean needOk(BufferedReader in, String name, String message) throws IOException {
        send(">NEED-OK:Need '" + name + "' confirmation MSG:" + message);
        return await(in, "needok '" + name + "'").endsWith("ok");
    }

    /** Reads commands up to the first one starting with prefix; a signal ends the session. */
    private String await(BufferedReader in, String prefix) throws IOException {
        while (true) {
            String command = in.readLine();
            if (command == null) throw new IOException("management closed");
            send("SUCCESS: " + command.split(" ")[0]);
            if (command.startsWith("bytecount ")) byteCountInterval = Integer.parseInt(command.substring(10).trim());
            if (command.startsWith("signal ")) {
                state("EXITING", command.substring(7).trim());
                throw new IOException(command);
            }
            if (command.startsWith(prefix)) return command;
        }
    }

    private void state(String name, String description) throws IOException {
        send(">STATE:" + now() + "," + name + "," + description + ",,,,,");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private synchronized void send(String line) throws IOException {
        management.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void close() {
        try {
            if (management != null) management.close();
            if (remote != null) remote.close();
        } catch (IOException ignored) {
        }
    }
}
