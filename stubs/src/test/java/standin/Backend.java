// Stand-in for the native front end's backend, https://backend.example/ (Utils/ApiConstants.kt):
// devices, users, verification codes, password resets, TV pairings and subscriptions of its own; the
// VPN servers and news from backend.json. Form-encoded POSTs answer {status:200, ...} or
// {status:<other>, errors:[...]}, as the app's managers parse them.
package standin;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class Backend {
    private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    private static final String[] USER_FIELDS = {"name", "surname", "email", "phone", "phone_code", "token", "foreign_id", "expiry", "registred_by"};
    private static final Random RANDOM = new Random();

    private Backend() {
    }

    /** The "127.0.0.1:port" addresses of the VPN servers that are up (a server marked closed is not). */
    static List<String> listening() throws Exception {
        List<String> addresses = new ArrayList<>();
        for (Map<String, Object> s : servers()) if (!Boolean.TRUE.equals(s.get("closed"))) addresses.add("127.0.0.1:" + s.get("port"));
        return addresses;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> servers() throws Exception {
        return (List<Map<String, Object>>) Servers.json("backend.json").get("servers");
    }

    static Object answer(String path, Map<String, String> p) throws Exception {
        Map<String, Map<String, Object>> users = State.table("users");
        Map<String, Object> user = users.get(p.getOrDefault("foreign_id", ""));
        switch (path) {
            case "/init":
                return ok("device_token", device(user));
            case "/servers/list":
                return serverList(p.getOrDefault("token", ""));
            case "/user/device":
                State.table("push").put(p.getOrDefault("token", ""), State.record("locale", p.getOrDefault("locale", ""), "user", p.getOrDefault("user", "")));
                return ok();
            case "/selectserver":
                State.table("selections").put("" + State.next(), State.record("server", p.getOrDefault("server", ""), "us_tok", p.getOrDefault("us_tok", "")));
                return ok();
            case "/activateTV":
                if (!users.containsKey(p.getOrDefault("user", ""))) return error(404, "User not found");
                State.table("tv").put(p.getOrDefault("tv", ""), State.record("user", p.get("user")));
                return ok("message", "TV activated");
            case "/user/activate":
                Map<String, Object> pairing = State.table("tv").remove(p.getOrDefault("tv", ""));
                if (pairing == null) return error(404, "TV not activated");
                user = users.get((String) pairing.get("user"));
                return ok("user", userJson(user), "dtoken", device(user));
            case "/user/registration":
                if (login(p) != null) return error(409, "User already exists");
                user = State.record("foreign_id", "" + State.next(), "name", p.getOrDefault("name", ""), "surname", p.getOrDefault("surname", ""),
                        "email", p.getOrDefault("email", ""), "phone", p.getOrDefault("phone", ""), "phone_code", p.getOrDefault("phone_code", ""),
                        "password", p.getOrDefault("password", ""), "token", "", "expiry", "", "blocked", false,
                        "registred_by", p.containsKey("email") ? "email" : "phone", "code", code());
                users.put((String) user.get("foreign_id"), user);
                return signedIn(user, p);
            case "/user/login":
                user = login(p);
                if (user == null || !user.get("password").equals(p.get("password"))) return error(401, "Wrong login or password");
                return signedIn(user, p);
            case "/user/social":
                String social = p.getOrDefault("type", "") + ":" + p.getOrDefault("userId", "");
                user = State.find("users", "social", social);
                if (user == null) {
                    user = State.record("foreign_id", "" + State.next(), "name", p.getOrDefault("name", ""), "surname", "", "email", p.getOrDefault("email", ""),
                            "phone", "", "phone_code", "", "password", "", "token", UUID.randomUUID().toString(), "expiry", "", "blocked", false,
                            "registred_by", "social" + p.getOrDefault("type", ""), "social", social);
                    users.put((String) user.get("foreign_id"), user);
                }
                return signedIn(user, p);
            case "/user/forgot_password":
                user = login(p);
                if (user == null) return error(404, "User not found");
                String reset = UUID.randomUUID().toString();
                // No mail or link goes out here, despite the message below: the reset token is
                // only kept in the "resets" table, where a test can read it and pass it to
                // /password/change_password as "token".
                State.table("resets").put(reset, State.record("token", reset, "user", user.get("foreign_id")));
                return ok("message", "We have sent you a link to change the password");
            case "/user/resend_verify":
                if (user == null) return error(404, "User not found");
                // No code is sent, here or at registration: the six-digit code only sits in the
                // user record's "code" field, where a test can read it through
                // State.table("users") before calling /user/verify.
                user.put("code", code());
                return ok("message", "A new code was sent");
            case "/user/verify":
                if (user == null || !p.getOrDefault("verification_code", "").equals(user.get("code"))) return error(400, "Wrong code");
                user.remove("code");
                user.put("token", UUID.randomUUID().toString());
                return ok("user", userJson(user));
            case "/user/update":
                if (user == null) return error(404, "User not found");
                if (p.containsKey("new_password")) {
                    if (!user.get("password").equals(p.get("password"))) return error(400, "Wrong password");
                    user.put("password", p.get("new_password"));
                }
                user.put("name", p.getOrDefault("name", ""));
                user.put("surname", p.getOrDefault("surname", ""));
                return ok("user", userJson(user));
            case "/user/subscribeGoogle":
                return subscribe(p);
            case "/password/change_password":
                if (!p.getOrDefault("password", "").equals(p.get("confirm_password"))) return error(400, "Passwords do not match");
                Map<String, Object> r = State.table("resets").remove(p.getOrDefault("token", ""));
                if (r == null) return error(404, "The link is no longer valid");
                users.get((String) r.get("user")).put("password", p.get("password"));
                return ok("message", "Password changed");
            case "/news/all":
                return ok("news", Servers.json("backend.json").get("news"));
            default:
                return path.matches("/assets/[A-Za-z0-9_-]+\\.PNG") ? Servers.png(path) : null;
        }
    }

    /** The user an e-mail, or a phone number with its code, names; or null. */
    private static Map<String, Object> login(Map<String, String> p) {
        boolean byEmail = p.containsKey("email");
        String id = byEmail ? p.get("email") : p.getOrDefault("phone", "");
        for (Map<String, Object> u : State.table("users").values()) {
            if (!id.isEmpty() && (byEmail ? id.equalsIgnoreCase((String) u.get("email"))
                    : id.equals(u.get("phone")) && p.getOrDefault("phone_code", "").equals(u.get("phone_code")))) return u;
        }
        return null;
    }

    /** Binds the caller's device (its dtoken, or a new one) to the user. */
    private static Object signedIn(Map<String, Object> user, Map<String, String> p) {
        Map<String, Object> device = State.table("devices").get(p.getOrDefault("dtoken", ""));
        if (device == null) return ok("user", userJson(user), "dtoken", device(user));
        device.put("user", user.get("foreign_id"));
        return ok("user", userJson(user), "dtoken", p.get("dtoken"));
    }

    /** A new device token, bound to the user if there is one. */
    private static String device(Map<String, Object> user) {
        String token = UUID.randomUUID().toString();
        State.table("devices").put(token, State.record("token", token, "user", user == null ? "" : user.get("foreign_id")));
        return token;
    }

    private static Object serverList(String token) throws Exception {
        Map<String, Object> device = State.table("devices").get(token);
        if (device == null) return error(401, "Unknown device");
        Map<String, Object> user = State.table("users").get((String) device.get("user"));
        if (user != null && Boolean.TRUE.equals(user.get("blocked"))) return error(403, "User blocked");
        boolean licensed = user != null && !user.get("token").equals("") && licensed((String) user.get("expiry"));
        String template = Servers.data("openvpn.tpl");
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> optimal = null;
        for (Map<String, Object> s : servers()) {
            boolean usable = licensed || Boolean.TRUE.equals(s.get("free"));
            Map<String, Object> server = new HashMap<>();
            for (String k : new String[]{"path", "name", "country", "ping"}) server.put(k, s.get(k));
            server.put("key", !usable ? "" : template.replace("%%server-proto%%", "tcp").replace("%%server-ip%%", "127.0.0.1")
                    .replace("%%server-port%%", "" + s.get("port")));
            list.add(server);
            if (usable && (optimal == null || (long) s.get("ping") < (long) optimal.get("ping"))) optimal = server;
        }
        return ok("optimal", optimal, "servers", list, "expiry", user == null ? "" : user.get("expiry"));
    }

    private static boolean licensed(String expiry) {
        return !expiry.isEmpty() && LocalDateTime.parse(expiry, EXPIRY).isAfter(LocalDateTime.now(ZoneOffset.UTC));
    }

    /** Records a Google Play purchase once and extends the user's licence by the product's months. */
    private static Object subscribe(Map<String, String> p) {
        Map<String, Object> user = State.find("users", "token", p.getOrDefault("token", ""));
        if (user == null || p.getOrDefault("token", "").isEmpty()) return error(401, "Please sign in");
        String product = p.getOrDefault("purchase_id", "");
        if (!product.matches("sub(1|3|6|12)")) return error(400, "Unknown product");
        String receipt = p.getOrDefault("purchase_token", "");
        if (receipt.isEmpty() || State.table("purchases").containsKey(receipt)) return error(400, "Invalid purchase");
        State.table("purchases").put(receipt, State.record("purchase_token", receipt, "purchase_id", product, "user", user.get("foreign_id"),
                "transaction_id", p.getOrDefault("transaction_id", "")));
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC), from = licensed((String) user.get("expiry"))
                ? LocalDateTime.parse((String) user.get("expiry"), EXPIRY) : now;
        user.put("expiry", from.plusMonths(Long.parseLong(product.substring(3))).format(EXPIRY));
        return ok("user", userJson(user), "message", "Purchased");
    }

    private static Map<String, Object> userJson(Map<String, Object> user) {
        Map<String, Object> json = new HashMap<>();
        for (String k : USER_FIELDS) json.put(k, user.get(k));
        return json;
    }

    private static String code() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> json = new HashMap<>();
        json.put("status", 200);
        for (int i = 0; i < kv.length; i += 2) json.put((String) kv[i], kv[i + 1]);
        return json;
    }

    private static Map<String, Object> error(int status, String message) {
        return Map.of("status", status, "errors", List.of(message));
    }
}
