/*
 * A plain mutable holder for one decoded page command.
 */
package com.renlalin.vpnsdk.SDKClasses;

import java.util.Map;

/**
 * A command from the page: {"cmd": code, "data": {name: value}}.
 */
public class SDKCommand {
    public int cmd;
    public Map<String, Object> data;
}
