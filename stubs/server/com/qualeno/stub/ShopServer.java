// A stand-in for the shop's server, which can't be had. It serves the requests the app sends,
// computing every reply from the catalogue (catalogue.json beside this file: shops, goods, ads,
// messages) and from the users and orders it is sent. Pictures are one small PNG (pic.png).
package com.qualeno.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShopServer {
    private static final int PAGE_SIZE = 4;
    private static final String OK = "R000000";

    /** A record of string fields: a catalogue entry, a user, an order, or one object of a reply's data. */
    @SuppressWarnings("serial")
    private static final class Rec extends LinkedHashMap<String, String> {
        String at(String key) {
            String v = get(key);
            return v == null ? "" : v;
        }

        Rec with(String key, String value) {
            put(key, value);
            return this;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final byte[] png;
    private final List<Rec> shops;
    private final List<Rec> goods;
    private final List<Rec> ads;
    private final List<Rec> messages;
    private final Map<String, Rec> shopById = new HashMap<>();
    private final Map<String, Rec> goodsById = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    // Users by name and orders by number, as they are sent; guarded by "this".
    private final Map<String, Rec> users = new LinkedHashMap<>();
    private final Map<String, Rec> orders = new LinkedHashMap<>();
    private int nextUserId = 1001;
    private int nextOrder = 1;

    private ShopServer(HttpServer server, ExecutorService executor) throws IOException {
        this.server = server;
        this.executor = executor;
        this.png = resource("pic.png");
        JSONObject cat;
        try {
            cat = new JSONObject(new String(resource("catalogue.json"), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad catalogue.json", e);
        }
        shops = records(cat.optJSONArray("shops"));
        goods = records(cat.optJSONArray("goods"));
        ads = records(cat.optJSONArray("ads"));
        messages = records(cat.optJSONArray("messages"));
        for (Rec s : shops) shopById.put(s.at("id"), s);
        for (Rec g : goods) goodsById.put(g.at("id"), g);
    }

    public static ShopServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        ShopServer shop = new ShopServer(http, executor);
        http.createContext("/", shop::handle);
        http.setExecutor(executor);
        http.start();
        return shop;
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public synchronized void setOrder(String orderNum, String courierName, String courierPhone, String orderFlag) {
        Rec order = orders.get(orderNum);
        if (order == null) throw new IllegalArgumentException("no order " + orderNum);
        order.put("courier_name", courierName);
        order.put("courier_phone", courierPhone);
        order.put("order_flag", orderFlag);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            requests.add(rawQuery == null ? rawPath : rawPath + "?" + rawQuery);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/pic/")) {
                send(ex, 200, "image/png", png);
                return;
            }
            Map<String, Object> reply = route(ex, path, query(rawQuery));
            if (reply == null) {
                send(ex, 404, code("R999999"));
            } else {
                send(ex, 200, reply);
            }
        } catch (RuntimeException e) {
            Map<String, Object> error = code("R999999");
            error.put("error", String.valueOf(e));
            send(ex, 500, error);
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String action = q.getOrDefault("action", "");
        String flag = q.getOrDefault("flag", "");
        switch (path) {
            case "/rmgs/controller/advertisement.php":
                return "select".equals(action) ? whole(ads, a -> item(a).with("pic", pic(a))) : null;
            case "/rmgs/controller/message.php":
                return "select".equals(action) ? messages(q) : null;
            case "/register.php":
                return "modify_pass".equals(action) ? modifyPass(q) : register(q);
            case "/login.php":
                return login(q);
            case "/index.php":
                if (q.containsKey("csid")) return categoryGoods(q);
                if (q.containsKey("wmid")) return shopGoods(q);
                if (q.containsKey("type")) return shopList(q);
                return null;
            case "/rmgs/controller/product.php":
                if ("med_sel".equals(flag)) return categoryGoods(q);
                if ("search_text".equals(flag)) return search(q);
                return null;
            case "/rmgs/controller/supermarket.php":
                return "get_brand".equals(action) ? brands(q) : null;
            case "/rmgs/controller/order.php":
                if ("order_app_add".equals(action) && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
                    return addOrder(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                return "app_order_sel".equals(action) ? selectOrders(q) : null;
            default:
                return null;
        }
    }

    // ---- catalogue lists ----

    private Map<String, Object> messages(Map<String, String> q) {
        long after = toLong(q.get("id"), 0);
        List<Rec> newer = filter(messages, m -> toLong(m.at("id"), 0) > after);
        newer.sort((a, b) -> Long.compare(toLong(a.at("id"), 0), toLong(b.at("id"), 0)));
        return whole(newer, m -> item(m, "id", "message_time", "message_name", "message_content"));
    }

    private Map<String, Object> shopList(Map<String, String> q) {
        String type = q.getOrDefault("type", "");
        return paged(filter(shops, s -> s.at("type").equals(type)), q, this::shopItem);
    }

    private Map<String, Object> shopGoods(Map<String, String> q) {
        String type = q.getOrDefault("type", "");
        String shop = q.getOrDefault("wmid", "");
        String commType = q.getOrDefault("comm_type", "");
        return paged(filter(goods, g -> typeOf(g).equals(type)
                && ("0".equals(shop) || g.at("shop_id").equals(shop))
                && (commType.isEmpty() || g.at("comm_type").equals(commType))),
                q, this::goodsItem);
    }

    private Map<String, Object> categoryGoods(Map<String, String> q) {
        String shop = q.getOrDefault("csid", "");
        String cat = q.getOrDefault("lxid", "");
        String brand = q.getOrDefault("brand", "");
        return paged(filter(goods, g -> g.at("shop_id").equals(shop) && g.at("category").equals(cat)
                && (brand.isEmpty() || g.at("brand").equals(brand))),
                q, g -> goodsItem(g).with("brand", g.at("brand")));
    }

    private Map<String, Object> brands(Map<String, String> q) {
        String shop = q.getOrDefault("store_id", "");
        String cat = q.getOrDefault("small_type", "");
        Set<String> names = new LinkedHashSet<>();
        for (Rec g : goods) {
            if (g.at("shop_id").equals(shop) && g.at("category").equals(cat) && !g.at("brand").isEmpty()) {
                names.add(g.at("brand"));
            }
        }
        List<Rec> list = new ArrayList<>();
        for (String b : names) list.add(new Rec().with("brand", b));
        return whole(list, b -> b);
    }

    private Map<String, Object> search(Map<String, String> q) {
        String text = q.getOrDefault("content", "");
        String type = q.getOrDefault("store_type", "");
        String shop = q.getOrDefault("store_id", "");
        String cat = q.getOrDefault("small_type", "");
        if ("1".equals(q.get("store"))) {
            return whole(filter(shops, s -> s.at("name").contains(text)
                    && (type.isEmpty() || s.at("type").equals(type))
                    && (shop.isEmpty() || s.at("id").equals(shop))),
                    s -> shopItem(s).with("store_type", s.at("type")));
        }
        return whole(filter(goods, g -> g.at("name").contains(text)
                && (type.isEmpty() || typeOf(g).equals(type))
                && (shop.isEmpty() || g.at("shop_id").equals(shop))
                && (cat.isEmpty() || g.at("category").equals(cat))),
                g -> goodsItem(g).with("store_type", typeOf(g)).with("store_id", g.at("shop_id"))
                        .with("store_name", shopById.get(g.at("shop_id")).at("name")));
    }

    private Rec shopItem(Rec s) {
        return item(s, "id", "name").with("pic", pic(s)).with("open_time", s.at("open_time"))
                .with("order_count", s.at("order_count"));
    }

    private Rec goodsItem(Rec g) {
        return item(g, "id", "name", "price").with("pic", pic(g)).with("spec", g.at("spec"));
    }

    private String typeOf(Rec goodsEntry) {
        Rec shop = shopById.get(goodsEntry.at("shop_id"));
        return shop == null ? "" : shop.at("type");
    }

    private String pic(Rec r) {
        return "http://" + host() + "/pic/" + r.at("pic") + ".png";
    }

    // ---- users ----

    private synchronized Map<String, Object> register(Map<String, String> q) {
        String name = base64(q.get("u"));
        String pass = base64(q.get("p"));
        if (name == null || name.isEmpty() || pass == null) return code("R000003");
        if (users.containsKey(name)) return code("R000004");
        users.put(name, new Rec().with("id", String.valueOf(nextUserId++)).with("pass", pass));
        return code(OK);
    }

    private synchronized Map<String, Object> login(Map<String, String> q) {
        String name = base64(q.get("u"));
        Rec user = name == null ? null : users.get(name);
        if (user == null || !user.at("pass").equals(base64(q.get("p")))) return code("R000001");
        Map<String, Object> reply = code(OK);
        reply.put("uuid", user.at("id"));
        return reply;
    }

    private synchronized Map<String, Object> modifyPass(Map<String, String> q) {
        String id = q.getOrDefault("id", "");
        String newPass = q.get("new_pass");
        for (Rec user : users.values()) {
            if (user.at("id").equals(id) && newPass != null && user.at("pass").equals(q.get("old_pass"))) {
                user.put("pass", newPass);
                return code(OK);
            }
        }
        return code("R000002");
    }

    // ---- orders ----

    private Map<String, Object> addOrder(Map<String, String> form) {
        BigDecimal sum = BigDecimal.ZERO;
        String fee;
        try {
            JSONObject posted = new JSONObject(form.getOrDefault("data", ""));
            JSONArray lines = posted.getJSONArray("data");
            if (lines.length() == 0) return code("R000003");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                String type = line.getString("type");
                Rec g = type.length() > 1 ? goodsById.get(type.substring(1)) : null;
                int count = Integer.parseInt(line.get("count").toString().trim());
                if (g == null || count <= 0) return code("R000003");
                sum = sum.add(new BigDecimal(g.at("price").trim()).multiply(BigDecimal.valueOf(count)));
            }
            fee = posted.get("fee").toString();
        } catch (JSONException | NumberFormatException e) {
            return code("R000003");
        }
        Date now = new Date();
        String enterTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
        String number;
        synchronized (this) {
            number = new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%04d", nextOrder++);
            orders.put(number, new Rec().with("order_num", number).with("courier_name", "")
                    .with("courier_phone", "").with("all_post_price", fee)
                    .with("all_price", sum.setScale(2, RoundingMode.HALF_UP).toPlainString())
                    .with("order_flag", "1").with("enter_time", enterTime));
        }
        Map<String, Object> reply = code(OK);
        reply.put("data_order", number);
        reply.put("enter_time", enterTime);
        return reply;
    }

    private synchronized Map<String, Object> selectOrders(Map<String, String> q) {
        List<Rec> found = new ArrayList<>();
        for (String number : q.getOrDefault("orderid", "").split("\\*")) {
            Rec order = orders.get(number.trim());
            if (order != null) found.add(order);
        }
        return whole(found, o -> item(o, "order_num", "courier_name", "courier_phone",
                "all_post_price", "all_price", "order_flag"));
    }

    // ---- helpers ----

    private static Rec item(Rec from, String... keys) {
        Rec out = new Rec();
        for (String k : keys) out.put(k, from.at(k));
        return out;
    }

    private static List<Rec> filter(List<Rec> from, Predicate<Rec> keep) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : from) if (keep.test(r)) out.add(r);
        return out;
    }

    private static Map<String, Object> paged(List<Rec> items, Map<String, String> q, Function<Rec, Rec> item) {
        int page = (int) Math.max(1, toLong(q.get("page"), 1));
        int from = (int) Math.min(items.size(), (page - 1L) * PAGE_SIZE);
        return list(page, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE,
                items.subList(from, Math.min(items.size(), from + PAGE_SIZE)), item);
    }

    /** An unpaged list: everything on page 1 of 1. */
    private static Map<String, Object> whole(List<Rec> items, Function<Rec, Rec> item) {
        return list(1, 1, items, item);
    }

    private static Map<String, Object> list(int page, int total, List<Rec> items, Function<Rec, Rec> item) {
        JSONArray data = new JSONArray();
        for (Rec r : items) data.put(new JSONObject(item.apply(r)));
        Map<String, Object> reply = code(OK);
        reply.put("page", page);
        reply.put("total", total);
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> code(String code) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        return reply;
    }

    private static long toLong(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Splits a raw query or form body and URL-decodes its names and values. */
    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            out.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String base64(String value) {
        if (value == null) return null;
        try {
            return new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static List<Rec> records(JSONArray array) throws IOException {
        if (array == null) throw new IOException("catalogue.json lacks a list");
        List<Rec> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) throw new IOException("catalogue.json: not an object: " + array.opt(i));
            Rec r = new Rec();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                r.put(k, o.optString(k));
            }
            out.add(r);
        }
        return out;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ShopServer.class.getResourceAsStream("/com/qualeno/stub/" + name)) {
            if (in == null) throw new IOException("missing resource /com/qualeno/stub/" + name);
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        send(ex, status, "application/json; charset=utf-8",
                new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
