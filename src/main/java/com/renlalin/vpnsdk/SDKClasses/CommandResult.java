/*
 * Pairs a result code with optional data for a CommandProcessor to hand back; the one-argument
 * constructor leaves data null.
 */
package com.renlalin.vpnsdk.SDKClasses;

/**
 * An error code and the data sent with the command's notification.
 */
public class CommandResult {
    private final int result;
    private final Object data;

    public CommandResult(int result) {
        this(result, null);
    }

    public CommandResult(int result, Object data) {
        this.result = result;
        this.data = data;
    }

    public int getResult() {
        return result;
    }

    public Object getData() {
        return data;
    }
}
