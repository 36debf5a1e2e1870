// Stand-in for the passport (account) server, a service that is not rebuilt here. On 127.0.0.1 it
// answers /<appId>/guest?guestid=... and /<appId>/gms?email=...[&uid=..&token=..] with an account
// {"uid","username","token","email"} made from the request, and /service with a plain page.
// Run: PassportServer <port>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PassportServer {
    private static final Map<String, Integer> uids = new HashMap<String, Integer>();
    private static final Map<Integer, String> tokens = new HashMap<Integer, String>();

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/service")) {
                answer(exchange, 200, "<html><body>Service center: " + query + "</body></html>");
            } else if (path.endsWith("/guest") && query.containsKey("guestid")) {
                answer(exchange, 200, account("guest:" + query.get("guestid"), "guest" + query.get("guestid").hashCode(), ""));
            } else if (path.endsWith("/gms") && !query.getOrDefault("email", "").isEmpty()) {
                String email = query.get("email");
                synchronized (uids) {
                    Integer uid = query.containsKey("uid") ? Integer.valueOf(query.get("uid")) : null;
                    if (uid != null && !query.get("token").equals(tokens.get(uid))) {
                        answer(exchange, 403, "{}");
                        return;
                    }
                    if (uid != null) uids.put("gms:" + email, uid);
                }
                answer(exchange, 200, account("gms:" + email, email, email));
            } else {
                answer(exchange, 400, "{}");
            }
        });
        server.start();
        return server;
    }

    private static String account(String key, String username, String email) {
        synchronized (uids) {
            Integer uid = uids.get(key);
            if (uid == null) {
                uid = 10001 + tokens.size();
                uids.put(key, uid);
            }
            if (!tokens.containsKey(uid)) tokens.put(uid, UUID.randomUUID().toString());
            return "{\"uid\":" + uid + ",\"username\":\"" + username + "\",\"token\":\"" + tokens.get(uid) + "\",\"email\":\"" + email + "\"}";
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
