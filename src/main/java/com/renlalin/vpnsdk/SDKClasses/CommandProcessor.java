/*
 * A single method that a command handler implements, taking the command code and its parameters.
 */
package com.renlalin.vpnsdk.SDKClasses;

/**
 * Runs one command with its parameters in the order asked for. A null result means the command
 * answers later on its own.
 */
public interface CommandProcessor {
    CommandResult onRun(int cmdCode, Object[] params);
}
