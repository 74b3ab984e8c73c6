/*
 * Wraps a runnable in a Thread that carries the given name.
 */
package com.selsano.openvpn;

/**
 * A named thread running one engine task.
 */
public class VPNThread extends Thread {
    public VPNThread(Runnable runnable, String name) {
        super(runnable, name);
    }
}
