// Stand-in for the com.openvpn.Durai OpenVPN engine (native code, no published artifact): not rebuilt.
// Parses an OpenVPN config's directives (inline <tag> blocks included) and makes a profile of its
// first remote.
package com.openvpn.Durai.core;

import com.openvpn.Durai.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<List<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.matches("<[a-z0-9-]+>")) {
                String end = "</" + line.substring(1);
                StringBuilder body = new StringBuilder();
                while (true) {
                    String l = in.readLine();
                    if (l == null) throw new ConfigParseError("Unclosed block " + end);
                    if (l.trim().equals(end)) break;
                    body.append(l).append('\n');
                }
                add(Arrays.asList(end.substring(2, end.length() - 1), body.toString()));
            } else {
                List<String> args = Arrays.asList(line.split("\\s+"));
                if (!args.get(0).matches("[a-z0-9-]+")) throw new ConfigParseError("Unrecognized line: " + line);
                add(args);
            }
        }
    }

    private void add(List<String> args) {
        options.computeIfAbsent(args.get(0).replaceFirst("^--", ""), k -> new ArrayList<>()).add(args);
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null) throw new ConfigParseError("No remote in the config");
        List<String> remote = remotes.get(0);
        if (remote.size() < 2) throw new ConfigParseError("remote without a host");
        VpnProfile p = new VpnProfile("converted Profile", UUID.randomUUID());
        p.mServerName = remote.get(1);
        try {
            p.mServerPort = remote.size() > 2 ? Integer.parseInt(remote.get(2)) : 1194;
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad port: " + remote.get(2));
        }
        if (p.mServerPort < 1 || p.mServerPort > 65535) throw new ConfigParseError("Bad port: " + p.mServerPort);
        List<List<String>> proto = options.get("proto");
        p.mProto = remote.size() > 3 ? remote.get(3) : proto != null && proto.get(0).size() > 1 ? proto.get(0).get(1) : "udp";
        return p;
    }
}
