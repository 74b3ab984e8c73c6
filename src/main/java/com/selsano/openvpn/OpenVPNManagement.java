/*
 * Runs the management conversation on one background thread. run opens a loopback port, and serve
 * accepts the single engine connection and feeds each line to process, which answers through send
 * and reports to OpenVPNService. needOk fills the service's vpnInterface and opens the TUN, which
 * this object then holds until stop. stop is called from other threads, so running and engine are
 * volatile and send is synchronized.
 */
package com.selsano.openvpn;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The app's side of the OpenVPN management interface. It listens on a loopback port, which the
 * engine connects to (--management 127.0.0.1 <port> --management-client --management-hold; Java
 * can't open Android's file-system sockets in the test host, so the socket name only labels the
 * thread). It turns on state and byte-count reports, releases the hold, answers the 'Auth'
 * password request and the NEED-OK requests for the TUN settings, and passes states and byte
 * counts to the service.
 */
public class OpenVPNManagement {
    private static final String TAG = "OpenVPNManagement";

    private final String name;
    private final OpenVPNService service;
    private final AuthData auth;
    private ServerSocket server;
    /**
     * The connected engine socket; it is null before accept and after the connection ends, and
     * send does nothing while it is null.
     */
    private volatile Socket engine;
    private OutputStream toEngine;
    private volatile boolean running;
    private String lastState;
    /**
     * The TUN descriptor opened for the engine and owned here: each OPENTUN replaces it and stop
     * closes it.
     */
    private ParcelFileDescriptor tun;

    public OpenVPNManagement(String cacheDir, OpenVPNService service, AuthData auth) {
        this(cacheDir, service, auth, "mgmtsocket");
    }

    public OpenVPNManagement(String cacheDir, OpenVPNService service, AuthData auth, String socketName) {
        this.name = socketName;
        this.service = service;
        this.auth = auth;
    }

    /** The management address in OpenVPN's form, "127.0.0.1 <port>"; valid once run() returned. */
    public String socketName() {
        return server.getInetAddress().getHostAddress() + " " + server.getLocalPort();
    }

    /** Opens the port and waits for the engine on a thread of its own. */
    public void run() throws IOException {
        // Port 0 lets the system choose a free port; binding to loopback admits only local
        // connections.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        running = true;
        new VPNThread(this::serve, "OpenVPNManagement-" + name).start();
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            server.close();
            toEngine = socket.getOutputStream();
            engine = socket;
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                process(line);
            }
        } catch (IOException e) {
            // stop clears running before closing the socket, so an expected close is not logged.
            if (running) Log.e(TAG, "Management connection lost", e);
        } finally {
            running = false;
            engine = null;
        }
    }

    private void process(String line) throws IOException {
        // Lines without '>' answer our own commands (SUCCESS:/ERROR:).
        int colon = line.indexOf(':');
        // Only lines of the form >TYPE:argument go further; ">BYTECOUNT:1024,2048" has the type
        // BYTECOUNT and the argument "1024,2048".
        if (!line.startsWith(">") || colon < 0) return;
        String argument = line.substring(colon + 1);
        switch (line.substring(1, colon)) {
            case "INFO":
                // The greeting arrives first, so state reports and byte counts every 2 seconds are
                // on before the hold is released.
                send("state on");
                send("bytecount 2");
                break;
            case "HOLD":
                send("hold release");
                break;
            case "PASSWORD":
                if (argument.startsWith("Need 'Auth'")) {
                    // quote keeps quotes and backslashes in the credentials from ending the
                    // argument early.
                    send("username 'Auth' " + quote(auth.getUsername()));
                    send("password 'Auth' " + quote(auth.getPassword()));
                } else if (argument.startsWith("Verification Failed")) {
                    service.sendStatusBroadcast("AUTH_FAILED");
                }
                break;
            case "STATE":
                // time,state,description,local ip,remote ip,...
                String[] state = argument.split(",", -1);
                lastState = state[1];
                service.sendStatusBroadcast(lastState, state.length > 2 && !state[2].isEmpty() ? state[2] : null);
                break;
            case "BYTECOUNT":
                String[] counts = argument.split(",");
                // The example above reports 1024 bytes in and 2048 out.
                service.sendByteCount(Long.parseLong(counts[0].trim()), Long.parseLong(counts[1].trim()));
                break;
            case "NEED-OK":
                needOk(argument);
                break;
            case "FATAL":
                service.setLastExitStatus(argument);
                break;
        }
    }

    /** "Need 'NAME' confirmation MSG:arguments". */
    private void needOk(String argument) throws IOException {
        int start = argument.indexOf('\'') + 1;
        String name = argument.substring(start, argument.indexOf('\'', start));
        int msg = argument.indexOf("MSG:");
        String value = msg < 0 ? "" : argument.substring(msg + 4);
        // Every request gets a needok reply, and names not handled below get "ok", because the
        // engine waits for an answer.
        String answer = "ok";
        switch (name) {
            case "IFCONFIG":
                service.vpnInterface.setIP(value);
                break;
            case "ROUTE":
                service.vpnInterface.addRoute(value);
                break;
            case "DNSSERVER":
                service.vpnInterface.addDNS(value);
                break;
            case "PERSIST_TUN_ACTION":
                answer = service.getReopenStatus();
                break;
            case "OPENTUN":
                // The engine runs in this process; the TUN stays open here until stop().
                if (tun != null) tun.close();
                tun = service.openTUN();
                answer = tun == null ? "cancel" : "ok";
                break;
        }
        send("needok '" + name + "' " + answer);
    }

    private static String quote(String value) {
        // Backslashes are doubled before quotes are escaped, or the escaping backslashes would be
        // doubled too, so a"b\c becomes "a\"b\\c"; a null value goes out as the text null.
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Synchronized so that a command from stop and one from the reader thread never interleave on
     * the stream.
     */
    private synchronized void send(String command) throws IOException {
        if (engine == null) return;
        toEngine.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        toEngine.flush();
    }

    /** Re-sends the last state while the engine is connected; false when it is not. */
    public boolean updateState() {
        if (!running) return false;
        service.sendStatusBroadcast(lastState != null ? lastState : OpenVPNService.SERVICE_STATUS_CONNECTING);
        return true;
    }

    /** Tells the engine to exit, closes the connection and the TUN. */
    public void stop() {
        // Cleared first so the reader thread treats the coming close as expected.
        running = false;
        try {
            send("signal SIGINT");
        } catch (IOException ignored) {
        }
        try {
            Socket socket = engine;
            if (socket != null) socket.close();
            // Closing the server as well ends a serve that is still blocked in accept.
            if (server != null) server.close();
            if (tun != null) tun.close();
        } catch (IOException ignored) {
        }
        tun = null;
    }
}
