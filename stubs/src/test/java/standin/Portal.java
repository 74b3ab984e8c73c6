// Stand-in for the web front end's servers (com.renlalin.vpnsdk's ApiInterface, LoginConnector, VPNGN):
// the portal https://portal.service.example/ (also as client-api.<domain> and <project>.vpngn.com), the free-account service
// https://validation.service.example/create-free-user and the bandwidth host https://frost.example/.
// Accounts with products, short and long tokens, WireGuard/Shadowsocks keys, tls-crypt keys and logs
// are its own state; servers, plans, DNS and the UI config come from portal.json.
package standin;

import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

final class Portal {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long STARTED = System.currentTimeMillis() / 1000;
    private static final String RC = "@rc.portal.service.example";

    private Portal() {
    }

    /** The "ip:port" TCP addresses of the VPN servers that are up (a server marked closed is not). */
    static List<String> listening() throws Exception {
        List<String> addresses = new ArrayList<>();
        for (Map<String, Object> s : servers(false)) {
            if (!Boolean.TRUE.equals(s.get("closed"))) for (Object port : (List<?>) s.get("cipher_tcp_ports")) addresses.add(s.get("ip") + ":" + port);
        }
        return addresses;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> servers(boolean freeOnly) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> s : (List<Map<String, Object>>) Servers.json("portal.json").get("servers")) {
            if (!freeOnly || !Boolean.TRUE.equals(s.get("premium"))) list.add(s);
        }
        return list;
    }

    static Object answer(String host, String path, Map<String, String> p, String authorization) throws Exception {
        Map<String, Object> data = Servers.json("portal.json");
        if (host.equals("validation.service.example")) {
            if (!path.equals("/create-free-user")) return null;
            String email = "free" + State.next() + "@free.service.example", password = key(9);
            account(email, password, "free", data).put("country", p.getOrDefault("country", ""));
            return Map.of("user", email, "password", password);
        }
        if (host.equals("frost.example")) return bandwidth(path.split("/"), data);
        if (!host.equals("portal.service.example") && !host.startsWith("client-api.") && !host.endsWith(".vpngn.com")) return null;
        boolean bearer = authorization != null && authorization.startsWith("Bearer ");
        Map<String, Object> account;
        switch (path) {
            case "/api/public/token_refresh":
                account = bearer ? byToken(authorization, "long") : byPassword(p);
                if (account == null) return Servers.json(401, Map.of("status", "error", "message", "Invalid credentials"));
                return Map.of("status", "success", "short_token", token(account, "short"), "long_token", bearer ? authorization.substring(7)
                        : token(account, "long"), "last_product_change", account.get("last_product_change"));
            case "/api/public/mobilelogin":
                // Only for a RevenueCat user whose subscription the portal holds (State table "subscriptions").
                String email = p.getOrDefault("email", "");
                if (!email.endsWith(RC) || !State.table("subscriptions").containsKey(email.substring(0, email.length() - RC.length())))
                    return Servers.json(403, Map.of("status", "error", "message", "No subscription"));
                account = State.table("accounts").get(email);
                if (account == null) account = account(email, key(9), "monthly", data);
                return Map.of("status", "success", "short_token", token(account, "short"));
            case "/api/public/packages":
                account = bearer ? byToken(authorization, "short") : byPassword(p);
                if (account == null) return Servers.json(401, Map.of("result", "error", "message", "Invalid credentials"));
                return Map.of("result", "success", "products", Map.of("product", account.get("products")), "long_token", token(account, "long"),
                        "debug", "off", "clientid", account.get("client_id"), "last_product_change", account.get("last_product_change"));
            case "/api/public/installer":
                return Map.of("uiConfigURL", "https://" + host + "/ui/config.json", "iconURL", "https://" + host + "/ui/icon.png");
            case "/ui/config.json":
                return data.get("ui_config");
            case "/ui/icon.png":
                return Servers.png(host);
            case "/api/public/timestamp-ip":
                return Map.of("last_update", STARTED);
            case "/api/serverlist/":
            case "/api/non-premium-serverlist/":
                return servers(path.contains("non-premium"));
            case "/config/openvpn-android-sdk.tpl":
                return Servers.data("openvpn.tpl");
            case "/config/wg.tpl":
                return Servers.data("wg.tpl");
            case "/config/dns.json":
                return Map.of("dns", data.get("dns"));
            case "/api/public/addWGkey":
            case "/api/public/addSS2key":
                account = bearer ? byToken(authorization, "short") : byPassword(p);
                if (account == null) return Servers.json(401, Map.of("status", "error", "message", "Invalid credentials"));
                if (!paid(account)) return Map.of("status", "error", "message", "Not available for free accounts");
                Map<String, Map<String, Object>> keys = State.table("keys");
                String device = account.get("email") + "/" + p.getOrDefault("deviceid", "");
                if (!keys.containsKey(device)) keys.put(device, State.record("key", key(32), "ip", "10.7.0." + (2 + keys.size()) + "/32", "password", key(12)));
                Map<String, Object> k = keys.get(device);
                return path.endsWith("WGkey") ? Map.of("status", "success", "key", k.get("key"), "ip", k.get("ip"))
                        : Map.of("status", "success", "password", k.get("password"));
            case "/api/public/save_log":
                State.table("logs").put("" + State.next(), new ConcurrentHashMap<>(p));
                return Map.of("result", "success", "message", "");
            default:
                if (path.startsWith("/api/public/tlscrypt/")) return tlsCrypt(path.substring(21));
                return path.startsWith("/api/amapi/") ? amapi(path.substring(11), p, data) : null;
        }
    }

    /** The account-management API for resellers, checked against the portal's API key. */
    private static Object amapi(String action, Map<String, String> p, Map<String, Object> data) {
        if (!data.get("api_key").equals(p.get("apikey"))) return fail("Invalid API key");
        Map<String, Object> account = State.table("accounts").get(p.getOrDefault("email", ""));
        switch (action) {
            case "AddClient":
                if (account != null) return fail("Client already exists");
                if (plan(p.get("type"), data) == null) return fail("Unknown product");
                account = account(p.get("email"), p.getOrDefault("password", ""), p.get("type"), data);
                account.put("country", p.getOrDefault("country", ""));
                return Map.of("result", "success", "message", "Client added", "client_id", account.get("client_id"));
            case "CloseClient":
                if (account == null) return fail("Client not found");
                for (Map<String, Object> product : products(account)) product.put("status", "Cancelled");
                account.put("last_product_change", System.currentTimeMillis());
                return Map.of("result", "success", "message", "Client closed");
            case "GetProducts":
                if (byPassword(p) == null) return fail("Invalid credentials");
                return Map.of("result", "success", "message", "", "products", products(account));
            case "NewProduct":
                if (byPassword(p) == null) return fail("Invalid credentials");
                return addProduct(account, p.get("type"), data) ? Map.of("result", "success", "message", "Product added") : fail("Unknown product");
            case "UpgradeProduct":
                Map<String, Object> plan = plan(p.get("new_product_plan"), data);
                if (account == null || plan == null) return fail(account == null ? "Client not found" : "Unknown product");
                for (Map<String, Object> product : products(account)) {
                    if (String.valueOf(product.get("id")).equals(p.get("product_id"))) {
                        setPlan(product, plan);
                        account.put("last_product_change", System.currentTimeMillis());
                        return Map.of("result", "success", "message", "Product upgraded");
                    }
                }
                return fail("Product not found");
            default:
                return null;
        }
    }

    private static Map<String, Object> fail(String message) {
        return Map.of("result", "error", "message", message);
    }

    /** A new account with one product of the plan. */
    private static Map<String, Object> account(String email, String password, String plan, Map<String, Object> data) {
        Map<String, Object> account = State.record("email", email, "password", password, "client_id", State.next(),
                "last_product_change", System.currentTimeMillis(), "products", new CopyOnWriteArrayList<Map<String, Object>>());
        addProduct(account, plan, data);
        State.table("accounts").put(email, account);
        return account;
    }

    private static boolean addProduct(Map<String, Object> account, String type, Map<String, Object> data) {
        Map<String, Object> plan = plan(type, data);
        if (account == null || plan == null) return false;
        long id = State.next();
        Map<String, Object> product = State.record("id", id, "status", "Active", "username", "vpn" + id, "password", key(9));
        setPlan(product, plan);
        products(account).add(product);
        account.put("last_product_change", System.currentTimeMillis());
        return true;
    }

    private static void setPlan(Map<String, Object> product, Map<String, Object> plan) {
        long months = (long) plan.get("months");
        ZonedDateTime due = ZonedDateTime.now(ZoneOffset.UTC).plusMonths(months);
        for (String k : new String[]{"type", "name", "billingcycle", "product_type"}) product.put(k, plan.get(k));
        product.put("nextduedate", months == 0 ? "0000-00-00" : due.toLocalDate().toString());
        product.put("expired_ts", months == 0 ? 0L : due.toEpochSecond());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> plan(String type, Map<String, Object> data) {
        for (Map<String, Object> plan : (List<Map<String, Object>>) data.get("plans")) if (plan.get("type").equals(type)) return plan;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> products(Map<String, Object> account) {
        return (List<Map<String, Object>>) account.get("products");
    }

    private static boolean paid(Map<String, Object> account) {
        for (Map<String, Object> p : products(account)) if ("Active".equals(p.get("status")) && "1".equals(p.get("product_type"))) return true;
        return false;
    }

    private static Map<String, Object> byPassword(Map<String, String> p) {
        Map<String, Object> account = State.table("accounts").get(p.getOrDefault("email", ""));
        return account != null && account.get("password").equals(p.get("password")) ? account : null;
    }

    /** The account of a bearer token of the kind; a short token lasts 15 minutes. */
    private static Map<String, Object> byToken(String authorization, String kind) {
        Map<String, Object> t = State.table("tokens").get(authorization.substring(7));
        if (t == null || !t.get("kind").equals(kind) || (long) t.get("expires") < System.currentTimeMillis()) return null;
        return State.table("accounts").get((String) t.get("email"));
    }

    private static String token(Map<String, Object> account, String kind) {
        String token = key(24);
        State.table("tokens").put(token, State.record("email", account.get("email"), "kind", kind,
                "expires", kind.equals("short") ? System.currentTimeMillis() + 15 * 60_000 : Long.MAX_VALUE));
        return token;
    }

    /** The tls-crypt key of a listed server, made at its first request. */
    private static Object tlsCrypt(String ip) throws Exception {
        if (servers(false).stream().noneMatch(s -> ip.equals(s.get("ip")))) return null;
        Map<String, Map<String, Object>> keys = State.table("tlscrypt");
        if (!keys.containsKey(ip)) {
            StringBuilder key = new StringBuilder("<tls-crypt>\n-----BEGIN OpenVPN Static key V1-----\n");
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 16; j++) key.append(String.format("%02x", RANDOM.nextInt(256)));
                key.append('\n');
            }
            keys.put(ip, State.record("key", key + "-----END OpenVPN Static key V1-----\n</tls-crypt>\n"));
        }
        return keys.get(ip).get("key");
    }

    /** /<token>/bw/ip/<server ip>: the bytes clients have sent to that server's listeners. */
    private static Object bandwidth(String[] path, Map<String, Object> data) throws Exception {
        if (path.length != 5 || !path[1].equals(data.get("bandwidth_token")) || !path[2].equals("bw") || !path[3].equals("ip")) return null;
        if (servers(false).stream().noneMatch(s -> path[4].equals(s.get("ip")))) return List.of();
        Map<String, Object> traffic = State.table("traffic").get(path[4]);
        return List.of(Map.of("bandwidth", String.valueOf(traffic == null ? 0 : ((AtomicLong) traffic.get("bytes")).get())));
    }

    /** Random bytes, Base64 (a WireGuard private key for 32, a password or token otherwise). */
    private static String key(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        if (bytes == 32) {
            b[0] &= (byte) 248;
            b[31] = (byte) ((b[31] & 127) | 64);
            return Base64.getEncoder().encodeToString(b);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
