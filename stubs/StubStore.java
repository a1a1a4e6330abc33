/*
 * Stand-in for the store's server (https://www.storefront.example), which these machines cannot
 * reach; not the real server. It serves the mobile API that StoreRepository and NativeStore call,
 * computed from stubs/catalog.json, and placeholder pictures, over HTTPS on a loopback port. The app's
 * JVM reaches it through the HTTPS proxy port that this stub also opens: it answers CONNECT for the
 * store's host names and tunnels the bytes to that HTTPS server.
 * Usage: java StubStore.java <catalog.json> <keystore.p12> <password> <proxy port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubStore {
    static Map<String, Object> data;
    /** Cart lines per session cookie: variant id to quantity. */
    static final Map<String, Map<Integer, Integer>> carts = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        data = (Map<String, Object>) new Json(Files.readString(Path.of(args[0]))).value();
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StubStore::handle); server.setExecutor(Executors.newCachedThreadPool()); server.start();
        int port = server.getAddress().getPort();
        try (ServerSocket proxy = new ServerSocket(Integer.parseInt(args[3]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Stub store: HTTPS proxy on port " + args[3]);
            while (true) { Socket client = proxy.accept(); new Thread(() -> tunnel(client, port)).start(); }
        }
    }

    /** Answers CONNECT for the store's host names, then pipes bytes both ways to the HTTPS server. */
    static void tunnel(Socket client, int port) {
        try (client; Socket store = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = client.getInputStream(); StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) { int b = in.read(); if (b < 0) return; head.append((char) b); }
            String[] line = head.toString().split(" ");
            boolean allowed = line[0].equals("CONNECT") && line[1].matches("(www\\.)?storefront\\.example:443");
            client.getOutputStream().write((allowed ? "HTTP/1.1 200 Connection established\r\n\r\n" : "HTTP/1.1 403 Forbidden\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!allowed) return;
            new Thread(() -> { try { in.transferTo(store.getOutputStream()); store.shutdownOutput(); } catch (IOException ignored) {} }).start();
            store.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {}
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(); int status = 200; String type = "application/json"; Object reply;
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.equals("/fz/mobile/v1/home")) reply = Map.of("banners", data.get("banners"));
        else if (path.equals("/fz/mobile/v1/catalog")) reply = catalog(query);
        else if (path.equals("/fz/mobile/v1/cart/add") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int variant = Integer.parseInt(body.getOrDefault("product_id", "0")), quantity = Integer.parseInt(body.getOrDefault("quantity", "1"));
            if (products().stream().noneMatch(p -> number(p, "variant_id") == variant && variant > 0)) { status = 404; reply = Map.of("error", "Unknown product"); }
            else {
                String cookie = exchange.getRequestHeaders().getOrDefault("Cookie", List.of()).stream().flatMap(c -> List.of(c.split(";\\s*")).stream()).filter(c -> c.startsWith("session_id=")).map(c -> c.substring(11)).findFirst().orElse(null);
                if (cookie == null || !carts.containsKey(cookie)) { cookie = UUID.randomUUID().toString(); carts.put(cookie, new ConcurrentHashMap<>()); exchange.getResponseHeaders().add("Set-Cookie", "session_id=" + cookie + "; Path=/; Secure; HttpOnly"); }
                carts.get(cookie).merge(variant, quantity, Integer::sum);
                reply = Map.of("cart_quantity", carts.get(cookie).values().stream().mapToInt(Integer::intValue).sum());
            }
        } else if (path.startsWith("/web/image/")) { type = "image/png"; reply = picture(path); }
        else { status = 404; reply = Map.of("error", "Not found"); }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : json(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** The products whose name in the language holds q, in the category or under it, from offset to offset + limit. */
    static Map<String, Object> catalog(Map<String, String> query) {
        String lang = query.getOrDefault("lang", "").startsWith("ar") ? "ar" : "en", text = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int category = Integer.parseInt(query.getOrDefault("category", "0")), offset = Integer.parseInt(query.getOrDefault("offset", "0")), limit = Integer.parseInt(query.getOrDefault("limit", "24"));
        List<Map<String, Object>> found = products().stream().filter(p -> ((String) p.get("name_" + lang)).toLowerCase(Locale.ROOT).contains(text) && (category == 0 || under(number(p, "category_id"), category))).collect(Collectors.toList());
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> p : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            Map<String, Object> item = new LinkedHashMap<>(p); item.put("name", p.get("name_" + lang)); item.keySet().removeAll(List.of("name_ar", "name_en", "category_id")); page.add(item);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("products", page); reply.put("next_offset", offset + limit < found.size() ? (Object) (offset + limit) : null); reply.put("currency", "OMR");
        if ("1".equals(query.get("include_categories"))) reply.put("categories", categories().stream().map(c -> Map.of("id", c.get("id"), "parent_id", c.get("parent_id"), "name", c.get("name_" + lang), "website_path", c.get("website_path"))).collect(Collectors.toList()));
        return reply;
    }

    static boolean under(int id, int ancestor) {
        for (int depth = 0; id > 0 && depth < 10; depth++) { if (id == ancestor) return true; int current = id; id = categories().stream().filter(c -> number(c, "id") == current).mapToInt(c -> number(c, "parent_id")).findFirst().orElse(0); }
        return false;
    }

    /** A plain placeholder: one solid circle whose colour follows the path, so pictures differ. */
    static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB); Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFAFBFC)); g.fillRect(0, 0, 240, 240); g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.7f, 0.85f)); g.fillOval(40, 40, 160, 160); g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(image, "png", out); return out.toByteArray();
    }

    @SuppressWarnings("unchecked") static List<Map<String, Object>> products() { return (List<Map<String, Object>>) data.get("products"); }
    @SuppressWarnings("unchecked") static List<Map<String, Object>> categories() { return (List<Map<String, Object>>) data.get("categories"); }
    static int number(Map<String, Object> item, String key) { return item.get(key) == null ? 0 : ((Double) item.get(key)).intValue(); }

    static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) { int at = pair.indexOf('='); if (at > 0) values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8)); }
        return values;
    }

    static String json(Object value) {
        if (value instanceof Map) return ((Map<?, ?>) value).entrySet().stream().map(e -> quote(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (value instanceof List) return ((List<?>) value).stream().map(StubStore::json).collect(Collectors.joining(",", "[", "]"));
        if (value instanceof String) return quote(value);
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) return String.valueOf(((Double) value).longValue());
        return String.valueOf(value);
    }
    static String quote(Object text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toString().toCharArray()) out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return out.append('"').toString();
    }

    /** Reads the JSON of catalog.json: objects, arrays, strings, numbers (as Double), booleans and null. */
    static final class Json {
        final String text; int at;
        Json(String text) { this.text = text; }
        Object value() {
            space(); char c = text.charAt(at);
            if (c == '{') { Map<String, Object> map = new LinkedHashMap<>(); at++; space(); if (text.charAt(at) == '}') { at++; return map; } do { space(); String key = string(); space(); at++; map.put(key, value()); space(); } while (text.charAt(at++) == ','); return map; }
            if (c == '[') { List<Object> list = new ArrayList<>(); at++; space(); if (text.charAt(at) == ']') { at++; return list; } do { list.add(value()); space(); } while (text.charAt(at++) == ','); return list; }
            if (c == '"') return string();
            int start = at; while (at < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE : word.equals("null") ? null : (Object) Double.valueOf(word);
        }
        String string() {
            StringBuilder out = new StringBuilder(); at++;
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c == '\\') { c = text.charAt(at++); if (c == 'u') { c = (char) Integer.parseInt(text.substring(at, at + 4), 16); at += 4; } else if (c == 'n') c = '\n'; else if (c == 't') c = '\t'; }
                out.append(c);
            }
            return out.toString();
        }
        void space() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }
    }
}
