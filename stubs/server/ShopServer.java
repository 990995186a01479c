/*
 * STAND-IN for the shop's API server (https://shop.example), which can't be had. It serves the
 * contract in shared/api.md from its own data file, keeping real state in memory (sessions, users,
 * SMS codes, baskets, orders, reviews). Nothing here is the real shop.
 *
 * Run (JDK 17 single-file launcher, Gson 2.x on the class path):
 *   java -cp gson.jar stubs/server/ShopServer.java <proxyPort> <keystore.p12> <storepass> <dataFile>
 * It starts an HttpsServer on 127.0.0.1 (ephemeral port, the given PKCS12 key) and an HTTP proxy
 * on 127.0.0.1:<proxyPort> that answers "CONNECT shop.example:443" and relays the bytes to it.
 * Clients: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<proxyPort>
 *          -Djavax.net.ssl.trustStore=<keystore.p12> -Djavax.net.ssl.trustStorePassword=<storepass>
 * Stdout: "READY <proxyPort>" once both listen, "GET <path>?<query>" per request, and an SMS as
 * "SMS <phone digits> <6-digit code>".
 *
 * Rules:
 * - Every /api/<name> answers HTTP 200 with JSON; errors are {"errorno":<int>,"errortext":"..."}.
 *   /_images/<anything>.png is a generated solid-colour PNG (colour from the name).
 * - Query values are percent-decoded once ('+' stays '+').
 * - Money: data prices are RUR; a city's price = round(price * PRICE_K) in its currency.
 * - Sums (basket and orders): SUM = sum of price*count; DELIVERY = SUM * percent / 100, the percent
 *   being utp.MAX, or utp.MIN when the offer (100% prepayment) is taken; for home delivery
 *   DELIVERY_ADD = the delivery's COST and, with floor delivery on, FLOOR = lift FLOOR_COST * floors;
 *   PROMO = SUM * promo percent / 100; TOTAL = SUM - PROMO + DELIVERY + DELIVERY_ADD + FLOOR.
 *   An empty basket sums to 0 everywhere.
 * - Basket lines that the session's city does not sell (after a city change) are dropped by the
 *   next basket reply, which then says statusText "corrected" ("" otherwise).
 * - Orders: ORDER_COST = TOTAL, PREPAY_COST = paid so far; TOTAL_COST (due now) = ORDER_COST -
 *   paid for statuses 1, 2, 58, 86 and 0 otherwise; ONLINE_COST = due + onlineFeePercent.
 *   Only statuses 1 and 86 may be cancelled (IS_CANCEL); removeOrder sets 17, savePayOrder credits
 *   the sum and sets 70. Reviews: one per own completed (status 3) order.
 * - Phones are compared as digits (a leading 8 of 11 digits counts as 7); pass = md5 hex of salt +
 *   password. A registered user has no password until set through resetPassword/savePassword.
 */

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.text.Collator;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.stream.*;

public class ShopServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String EMPTY_IMAGE = "https://shop.example/_images/style/empty_product.png";
    static final Set<Integer> PAYABLE = Set.of(1, 2, 58, 86), CANCELLABLE = Set.of(1, 86);
    static final DateTimeFormatter ORDER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter REVIEW_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final SecureRandom RND = new SecureRandom();

    static class City { String key, name, currency; boolean obi, zara; double k; ZoneId zone; JsonObject raw; }
    static class Cat { int id; String name, vendor; List<Cat> children = new ArrayList<>(); }
    static class Product { String art, vendor, name, subname, color, stock; int cat, price, index; Integer oldPrice; boolean yellow, isNew; JsonObject raw; }
    static class Delivery { int id; String code; JsonArray shortName; int cost; }
    static class Lift { String type, text; int floorCost; }
    static class User { String phone, name, email, salt, passHash = ""; }
    static class Line { String art; int count; String comment = ""; }
    static class Pending { String kind, phone, name, email, code; int tries; }
    static class Session {
        String token, firetoken = ""; City city; User user; Map<String, Line> lines = new LinkedHashMap<>();
        int delivery; boolean utp, floor; String lift; int floors; String promo = ""; Pending pending;
    }
    static class Sums { int sum, pct, delivery, home, floor, promoPct, promo, total; }
    static class OrderLine { String art, name, vendor, image; int price, count; }
    static class Order {
        int id, num, status, paid; User user; String date, addr, promo; City city; Sums sums;
        List<OrderLine> lines = new ArrayList<>(); boolean reviewed;
    }
    static class Review { String author, date, city, text, answer; int seq; }

    static JsonObject data;
    static String imageBase;
    static int utpMax, utpMin, onlineFee;
    static final Map<String, City> cities = new LinkedHashMap<>();
    static final Map<String, List<Cat>> trees = new HashMap<>();
    static final Map<Integer, Cat> cats = new HashMap<>();
    static final Map<String, Product> products = new LinkedHashMap<>();
    static final List<Delivery> deliveries = new ArrayList<>();
    static final List<Lift> lifts = new ArrayList<>();
    static final Map<String, Integer> promos = new LinkedHashMap<>();
    static final Map<String, User> users = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final List<Order> orders = new ArrayList<>();
    static final List<Review> reviews = new ArrayList<>();
    static int nextOrderId, nextOrderNum, nextReviewSeq;
    static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    // ------------------------------------------------------------------ start
    public static void main(String[] a) throws Exception {
        if (a.length != 4) {
            System.err.println("usage: ShopServer <proxyPort> <keystore.p12> <storepass> <dataFile>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        int proxyPort = Integer.parseInt(a[0]);
        char[] pass = a[2].toCharArray();
        load(Files.readString(Path.of(a[3]), StandardCharsets.UTF_8));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[1])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ShopServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        int httpsPort = https.getAddress().getPort();

        ServerSocket proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
        log("READY " + proxyPort);
        while (true) {
            Socket c = proxy.accept();
            new Thread(() -> tunnel(c, httpsPort)).start();
        }
    }

    static synchronized void log(String line) { System.out.println(line); System.out.flush(); }

    // ------------------------------------------------------------------ CONNECT proxy
    static void tunnel(Socket client, int httpsPort) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] req = readHead(in).split(" ");
            if (req.length < 2 || !req[0].equals("CONNECT") || !req[1].toLowerCase(Locale.ROOT).startsWith("shop.example:")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = new Thread(() -> pipe(server, client));
                back.start();
                pipe(client, server);
                back.join();
            }
        } catch (Exception e) { /* connection gone */ }
    }

    /** Reads the proxy request head byte by byte (nothing past it) and returns its first line. */
    static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && sb.length() < 8192) {
            sb.append((char) b);
            if (sb.length() >= 4 && sb.lastIndexOf("\r\n\r\n") == sb.length() - 4) break;
        }
        return sb.toString().split("\r\n", 2)[0];
    }

    static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) != -1; ) { out.write(buf, 0, n); out.flush(); }
            to.shutdownOutput();
        } catch (IOException e) {
            try { from.close(); to.close(); } catch (IOException ignored) { }
        }
    }

    // ------------------------------------------------------------------ HTTPS handler
    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
        log("GET " + path + (query == null ? "" : "?" + query));
        try {
            if (path.startsWith("/api/")) {
                Map<String, String> q = new HashMap<>();
                if (query != null) for (String kv : query.split("&")) {
                    int i = kv.indexOf('=');
                    if (i < 0) q.put(pct(kv), ""); else q.put(pct(kv.substring(0, i)), pct(kv.substring(i + 1)));
                }
                JsonElement reply;
                try {
                    synchronized (ShopServer.class) { reply = api(path.substring(5), q); }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = err(500, "Внутренняя ошибка: " + e);
                }
                send(x, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/_images/") && path.endsWith(".png")) {
                send(x, 200, "image/png", images.computeIfAbsent(path.substring(9), ShopServer::png));
            } else {
                send(x, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally { x.close(); }
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    static byte[] png(String name) {
        int h = name.hashCode();
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((h & 0xffff) / 65535f, 0.3f + ((h >>> 16) & 0xff) / 255f * 0.4f, 0.85f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", b); } catch (IOException e) { throw new UncheckedIOException(e); }
        return b.toByteArray();
    }

    /** Percent-decoding (UTF-8) that leaves '+' and malformed escapes as they are. */
    static String pct(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            if (s.charAt(i) == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                int cp = s.codePointAt(i);
                b.writeBytes(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
                i += Character.charCount(cp);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ API
    static JsonElement api(String m, Map<String, String> q) {
        Session s = sessions.get(q.getOrDefault("token", ""));
        switch (m) {
            // ---- session, city, main screen
            case "app.getVersionApi": return obj("token", newSession(q).token);
            case "app.getClosestDelivery": {
                if (s == null) return noSession();
                JsonObject o = new JsonObject(), raw = s.city.raw, dl = raw.getAsJsonObject("DEADLINE");
                ZonedDateTime now = ZonedDateTime.now(s.city.zone);
                ZonedDateTime due = now.with(TemporalAdjusters.nextOrSame(DayOfWeek.valueOf(dl.get("DAY").getAsString())))
                        .withHour(dl.get("HOUR").getAsInt()).truncatedTo(ChronoUnit.HOURS);
                if (!due.isAfter(now)) due = due.plusWeeks(1);
                String date = due.plusDays(raw.get("DELIVERY_DAYS").getAsInt())
                        .format(DateTimeFormatter.ofPattern("d MMMM", new Locale("ru")));
                o.addProperty("DATA", raw.get("DATA").getAsString().replace("{date}", date));
                for (String k : List.of("PLACE", "HOME", "SELF")) o.add(k, raw.get(k));
                o.add("TIMER", obj("TOTAL_MSSEC", Duration.between(now, due).toMillis()));
                o.addProperty("COUNT_BASKET", s.lines.size());
                return o;
            }
            case "app.getCities": {
                JsonArray a = new JsonArray();
                cities.values().forEach(c -> a.add(cityJson(c)));
                return a;
            }
            case "user.setCityToken": {
                if (s == null) return noSession();
                City c = cities.get(q.getOrDefault("city", ""));
                if (c == null) return err(404, "Город не найден");
                s.city = c;
                return new JsonObject();
            }
            case "app.getCity": case "app.getCurrency": {
                City c = cities.get(q.getOrDefault("city", ""));
                if (c == null) return err(404, "Город не найден");
                return m.equals("app.getCity") ? cityJson(c) : obj("currency", c.currency);
            }
            case "app.getVersion": return obj("version", data.get("version").getAsString());
            case "app.getImage": return obj("IMAGE", data.get("mainImage").getAsString());
            case "app.getCatsIkea": {
                City c = city(q);
                JsonArray a = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("mainCats")) {
                    JsonObject mc = e.getAsJsonObject(), o = new JsonObject();
                    int min = inCategory(Integer.parseInt(mc.get("ID").getAsString()), "IKEA")
                            .mapToInt(p -> money(c, p.price)).min().orElse(0);
                    o.add("ID", mc.get("ID"));
                    o.add("NAME", mc.get("NAME"));
                    o.addProperty("TEXT", "от " + fmt(min));
                    o.add("IMG", mc.get("IMG"));
                    if (mc.has("HIT") && mc.get("HIT").getAsBoolean()) o.addProperty("HIT", "Y");
                    a.add(o);
                }
                return a;
            }
            case "app.getInformation": {
                for (JsonElement e : data.getAsJsonArray("info"))
                    if (e.getAsJsonObject().get("CODE").getAsString().equals(q.getOrDefault("code", "")))
                        return obj("text", e.getAsJsonObject().get("TEXT").getAsString());
                return err(404, "Раздел не найден");
            }
            case "firebase.changePushToken": {
                if (s == null) return noSession();
                s.firetoken = q.getOrDefault("push_token", "");
                return new JsonObject();
            }

            // ---- catalog
            case "catalog.getTopCategoriesNew": return treeJson(trees.get("IKEA"));
            case "catalog.getTopCategoriesOBI": return treeJson(trees.get("OBI"));
            case "catalog.getTopCategoriesZara": return treeJson(trees.get("ZARAHOME"));
            case "catalog.getProductsikea": case "catalog.getProductsOBI": case "catalog.getProductsZara": {
                String vendor = m.endsWith("ikea") ? "IKEA" : m.endsWith("OBI") ? "OBI" : "ZARAHOME";
                City c = city(q);
                if (!sold(c, vendor)) return err(204, "В этом городе нет каталога " + vendor);
                Integer parent = intOrNull(q.get("parent"));
                if (parent == null) return err(400, "Неверная категория");
                Integer min = intOrNull(q.get("pricemin")), max = intOrNull(q.get("pricemax"));
                if (min == null && !q.getOrDefault("pricemin", "").isEmpty() || max == null && !q.getOrDefault("pricemax", "").isEmpty())
                    return err(400, "Неверная цена");
                String color = q.getOrDefault("color", "");
                List<Product> list = inCategory(parent, vendor)
                        .filter(p -> min == null || money(c, p.price) >= min)
                        .filter(p -> max == null || money(c, p.price) <= max)
                        .filter(p -> color.isEmpty() || p.color.equalsIgnoreCase(color))
                        .collect(Collectors.toList());
                Comparator<Product> order;
                switch (q.getOrDefault("sorting", "none")) {
                    case "": case "none": order = Comparator.comparingInt(p -> p.index); break;
                    case "name": { Collator ru = Collator.getInstance(new Locale("ru"));
                        order = Comparator.comparing((Product p) -> p.name + " " + p.subname, ru); break; }
                    case "price": order = Comparator.comparingInt(p -> p.price); break;
                    case "newest": order = Comparator.comparing((Product p) -> !p.isNew).thenComparing(p -> -p.index); break;
                    default: return err(400, "Неизвестная сортировка");
                }
                list.sort(order);
                if (list.isEmpty()) return err(204, "Товары отсутствуют");
                return keyed(list.stream().map(p -> listJson(p, c)));
            }
            case "catalog.getIkeaCategoryColors": {
                Integer parent = intOrNull(q.get("parent"));
                JsonArray a = new JsonArray();
                if (parent != null) inCategory(parent, "IKEA").map(p -> p.color).distinct()
                        .sorted(Collator.getInstance(new Locale("ru"))).forEach(a::add);
                return a;
            }
            case "catalog.getSales": {
                City c = city(q);
                Integer size = intOrNull(q.getOrDefault("size", "100")), page = intOrNull(q.getOrDefault("page", "1"));
                if (size == null || page == null || size < 1 || page < 1) return err(400, "Неверная страница");
                return keyed(products.values().stream().filter(p -> p.vendor.equals("IKEA") && (p.yellow || p.oldPrice != null))
                        .skip((long) (page - 1) * size).limit(size).map(p -> listJson(p, c)));
            }
            case "catalog.find": {
                City c = city(q);
                String text = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
                if (text.isEmpty()) return new JsonObject();
                return keyed(products.values().stream().filter(p -> sold(c, p.vendor))
                        .filter(p -> (p.name + "\n" + p.subname + "\n" + p.art).toLowerCase(Locale.ROOT).contains(text))
                        .map(p -> listJson(p, c)));
            }
            case "catalog.getProductIkea": case "catalog.getProductOBI": case "catalog.getProductZara": case "catalog.getProduct": {
                City c = city(q);
                Product p = products.get(q.getOrDefault("art", ""));
                String vendor = m.endsWith("Ikea") ? "IKEA" : m.endsWith("OBI") ? "OBI" : m.endsWith("Zara") ? "ZARAHOME" : null;
                if (p == null || vendor != null && !p.vendor.equals(vendor) || !sold(c, p.vendor)) return err(404, "Товар не найден");
                return detailJson(p, c);
            }

            // ---- basket
            case "user.getBasket": return s == null ? noSession() : basketJson(s);
            case "user.addToBasket": {
                if (s == null) return noSession();
                Product p = products.get(q.getOrDefault("art", ""));
                if (p == null || !sold(s.city, p.vendor)) return err(404, "Товар недоступен для заказа");
                Integer n = intOrNull(q.get("count"));
                if (n == null || n < 1 || n > 100) return err(400, "Неверное количество");
                Line l = s.lines.computeIfAbsent(p.art, k -> { Line x = new Line(); x.art = k; return x; });
                l.count = Math.min(100, l.count + n);
                String comment = q.getOrDefault("comment", "").trim();
                if (!comment.isEmpty()) l.comment = comment;
                return basketJson(s);
            }
            case "user.updateToBasket": {
                if (s == null) return noSession();
                Line l = s.lines.get(q.getOrDefault("art", ""));
                if (l == null) return err(404, "Товара нет в корзине");
                Integer n = intOrNull(q.get("count"));
                if (n == null || n < 0 || n > 100) return err(400, "Неверное количество");
                if (n == 0) s.lines.remove(l.art);
                else { l.count = n; l.comment = q.getOrDefault("comment", "").trim(); }
                return basketJson(s);
            }
            case "user.changeDelivery": {
                if (s == null) return noSession();
                Integer id = intOrNull(q.get("id"));
                if (id == null || deliveries.stream().noneMatch(d -> d.id == id)) return err(404, "Способ доставки не найден");
                s.delivery = id;
                return basketJson(s);
            }
            case "user.changeUTP": case "user.changeElevator": {
                if (s == null) return noSession();
                String v = q.getOrDefault(m.equals("user.changeUTP") ? "type" : "flag", "");
                if (!v.equals("Y") && !v.equals("N")) return err(400, "Ожидается Y или N");
                if (m.equals("user.changeUTP")) s.utp = v.equals("Y"); else s.floor = v.equals("Y");
                return basketJson(s);
            }
            case "user.changeElevatorType": {
                if (s == null) return noSession();
                String type = q.getOrDefault("type", "");
                if (lifts.stream().noneMatch(l -> l.type.equals(type))) return err(404, "Тип лифта не найден");
                String cnt = q.getOrDefault("count", "").trim();
                Integer floors = cnt.isEmpty() ? Integer.valueOf(0) : intOrNull(cnt);
                if (floors == null || floors < 0 || floors > 99) return err(400, "Неверный этаж");
                s.lift = type;
                s.floors = floors;
                return basketJson(s);
            }
            case "user.setPromo": {
                if (s == null) return noSession();
                String code = q.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT);
                if (!promos.containsKey(code)) return err(404, "Промокод не найден");
                s.promo = code;
                return basketJson(s);
            }
            case "user.createOrder": {
                if (s == null) return noSession();
                if (s.user == null) return err(401, "Войдите в аккаунт");
                if (s.lines.isEmpty()) return err(400, "Корзина пуста");
                String addr = q.getOrDefault("addr", "").trim();
                if (delivery(s.delivery).code.equals("home") && addr.isEmpty()) return err(400, "Введите адрес доставки");
                Order o = new Order();
                o.id = nextOrderId++;
                o.num = nextOrderNum++;
                o.user = s.user;
                o.status = 1;
                o.city = s.city;
                o.date = ZonedDateTime.now(s.city.zone).format(ORDER_DATE);
                o.addr = addr;
                o.promo = s.promo;
                for (Line l : s.lines.values()) o.lines.add(orderLine(products.get(l.art), l.count, s.city));
                o.sums = sums(s.city, o.lines, delivery(s.delivery), s.utp, s.floor, lift(s.lift), s.floors, s.promo);
                orders.add(o);
                s.lines.clear();
                s.promo = "";
                return obj("ORDER_NUM", o.num);
            }
            case "user.getUserOrders": {
                if (s == null || s.user == null) return err(401, "Войдите в аккаунт");
                return keyed(orders.stream().filter(o -> o.user == s.user)
                        .sorted(Comparator.comparing((Order o) -> o.date).reversed()).map(ShopServer::orderJson));
            }
            case "order.getProductsByOrder": {
                if (s == null || s.user == null) return err(401, "Войдите в аккаунт");
                Order o = order(s.user, q.get("order"), false);
                if (o == null) return err(404, "Заказ не найден");
                return keyed(o.lines.stream().map(l -> {
                    JsonObject j = new JsonObject();
                    j.addProperty("NAME", l.name); j.addProperty("ARTICUL", l.art); j.addProperty("PRICE", l.price);
                    j.addProperty("QUANTITY", l.count); j.addProperty("SUM", l.price * l.count);
                    j.addProperty("LINK", l.image); j.addProperty("VENDOR", l.vendor);
                    return j;
                }));
            }
            case "user.removeOrder": {
                if (s == null || s.user == null) return err(401, "Войдите в аккаунт");
                Order o = order(s.user, q.get("order"), false);
                if (o == null) return err(404, "Заказ не найден");
                if (!CANCELLABLE.contains(o.status)) return err(409, "Этот заказ нельзя отменить");
                o.status = 17;
                return new JsonObject();
            }

            // ---- payment
            case "order.getPayInformation": {
                JsonObject o = new JsonObject(), info = data.getAsJsonObject("payInfo");
                o.add("BANKS", data.get("banks"));
                o.add("ADDRESS", info.get("ADDRESS"));
                o.add("TEXT", info.get("TEXT"));
                return o;
            }
            case "user.savePayOrder": {
                if (s == null || s.user == null) return err(401, "Войдите в аккаунт");
                Order o = order(s.user, q.get("order_num"), false);
                if (o == null) return err(404, "Заказ не найден");
                if (due(o) <= 0) return err(409, "Заказ не ожидает оплаты");
                String bank = q.getOrDefault("bank", "");
                boolean known = false;
                for (JsonElement e : data.getAsJsonArray("banks"))
                    for (String k : List.of("KEY", "NAME", "CART"))
                        known |= e.getAsJsonObject().get(k).getAsString().equalsIgnoreCase(bank);
                if (!known) return err(400, "Банк не найден");
                Integer sum = intOrNull(q.get("sum"));
                if (sum == null || sum <= 0) return err(400, "Неверная сумма");
                o.paid += sum;
                o.status = 70;
                return new JsonObject();
            }

            // ---- account
            case "user.getSalt": {
                User u = users.get(phone(q.get("phone")));
                return u == null ? err(404, "Телефон не зарегистрирован") : obj("salt", u.salt);
            }
            case "user.checkAuth": {
                User u = users.get(phone(q.get("login")));
                if (u == null || u.passHash.isEmpty() || !u.passHash.equalsIgnoreCase(q.getOrDefault("pass", "")))
                    return err(403, "Неверный телефон или пароль");
                // Without a live session (e.g. an empty token) the login issues a new one.
                return login(s != null ? s : newSession(q), u, q);
            }
            case "user.getInfo": {
                if (s == null || s.user == null) return err(401, "Сессия истекла, войдите снова");
                JsonObject o = userJson(s.user);
                o.remove("TOKEN");
                return o;
            }
            case "user.respondSMS": case "user.resetPassword": {
                if (s == null) return noSession();
                boolean reg = m.equals("user.respondSMS");
                String phone = phone(q.get("phone"));
                if (phone.length() != 11) return err(400, "Неверный номер телефона");
                if (reg && users.containsKey(phone)) return err(409, "Телефон уже зарегистрирован");
                if (!reg && !users.containsKey(phone)) return err(404, "Телефон не зарегистрирован");
                Pending p = new Pending();
                p.kind = reg ? "reg" : "reset";
                p.phone = phone;
                if (reg) {
                    p.name = q.getOrDefault("name", "").trim();
                    p.email = q.getOrDefault("email", "").trim();
                    if (p.name.isEmpty()) return err(400, "Введите имя");
                }
                p.code = String.format("%06d", RND.nextInt(1_000_000));
                s.pending = p;
                log("SMS " + phone + " " + p.code);
                return new JsonObject();
            }
            case "user.checkSMS": case "user.savePassword": {
                if (s == null) return noSession();
                String kind = m.equals("user.checkSMS") ? "reg" : "reset";
                Pending p = s.pending;
                if (p == null || !p.kind.equals(kind)) return err(404, "Код не запрашивался");
                if (!p.code.equals(q.getOrDefault("code", "").trim())) {
                    if (++p.tries >= 5) s.pending = null;
                    return err(403, "Неправильный код");
                }
                User u;
                if (kind.equals("reg")) {
                    if (users.containsKey(p.phone)) return err(409, "Телефон уже зарегистрирован");
                    u = new User();
                    u.phone = p.phone; u.name = p.name; u.email = p.email; u.salt = newSalt();
                    users.put(u.phone, u);
                } else {
                    String pw = q.getOrDefault("password", "");
                    if (pw.length() < 6) return err(400, "Пароль короче 6 символов");
                    u = users.get(p.phone);
                    u.passHash = md5(u.salt + pw);
                }
                s.pending = null;
                return login(s, u, q);
            }

            // ---- reviews
            case "review.getReviews": {
                JsonArray a = new JsonArray();
                reviews.stream().sorted(Comparator.comparing((Review r) -> LocalDate.parse(r.date, REVIEW_DATE))
                        .thenComparingInt(r -> r.seq).reversed()).forEach(r -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("AUTHOR", r.author); o.addProperty("DATE", r.date); o.addProperty("TEXT", r.text);
                    o.addProperty("ANSWER", r.answer); o.addProperty("CITY", r.city);
                    a.add(o);
                });
                return a;
            }
            case "review.setReview": {
                if (s == null || s.user == null) return err(401, "Войдите в аккаунт");
                Order o = order(s.user, q.get("order"), true);
                if (o == null) return err(404, "Заказ не найден");
                if (o.status != 3 || o.reviewed) return err(409, "Отзыв можно оставить один раз на выполненный заказ");
                String text = q.getOrDefault("text", "").trim();
                if (text.isEmpty()) return err(400, "Пустой отзыв");
                Review r = new Review();
                r.author = s.user.name; r.city = s.city.name; r.text = text; r.answer = ""; r.seq = nextReviewSeq++;
                r.date = LocalDate.now(s.city.zone).format(REVIEW_DATE);
                reviews.add(r);
                o.reviewed = true;
                return new JsonObject();
            }
            default: return err(404, "Неизвестный метод " + m);
        }
    }

    static Session newSession(Map<String, String> q) {
        Session n = new Session();
        n.token = newToken();
        n.city = city(q);
        n.firetoken = q.getOrDefault("firetoken", "");
        n.delivery = deliveries.get(0).id;
        n.lift = lifts.get(0).type;
        sessions.put(n.token, n);
        return n;
    }

    static JsonObject login(Session s, User u, Map<String, String> q) {
        s.user = u;
        City c = cities.get(q.getOrDefault("city", ""));
        if (c != null) s.city = c;
        if (q.containsKey("firetoken")) s.firetoken = q.get("firetoken");
        JsonObject o = userJson(u);
        o.addProperty("TOKEN", s.token);
        return o;
    }

    // ------------------------------------------------------------------ JSON shapes
    static JsonObject err(int no, String text) { JsonObject o = new JsonObject(); o.addProperty("errorno", no); o.addProperty("errortext", text); return o; }
    static JsonObject noSession() { return err(401, "Сессия не найдена"); }
    static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof Number) o.addProperty(k, (Number) v); else o.addProperty(k, String.valueOf(v));
        return o;
    }
    static JsonObject keyed(Stream<JsonObject> items) {
        JsonObject o = new JsonObject();
        items.forEachOrdered(j -> o.add(Integer.toString(o.size()), j));
        return o;
    }
    static JsonObject cityJson(City c) {
        JsonObject o = new JsonObject();
        o.addProperty("KEY", c.key); o.addProperty("NAME", c.name); o.addProperty("OBI", c.obi); o.addProperty("ZARAHOME", c.zara);
        return o;
    }
    static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        String d = u.phone;
        o.addProperty("LOGIN", "+7 (" + d.substring(1, 4) + ") " + d.substring(4, 7) + "-" + d.substring(7, 9) + "-" + d.substring(9));
        o.addProperty("EMAIL", u.email);
        o.addProperty("NAME", u.name);
        return o;
    }
    static JsonArray treeJson(List<Cat> list) {
        JsonArray a = new JsonArray();
        for (Cat c : list) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", c.id); o.addProperty("NAME", c.name); o.add("SUBSECTIONS", treeJson(c.children));
            a.add(o);
        }
        return a;
    }
    static String photo(Product p) { return imageBase + p.vendor.toLowerCase(Locale.ROOT) + "/" + p.art + ".png"; }
    static JsonObject listJson(Product p, City c) {
        JsonObject o = new JsonObject();
        o.addProperty("NAME", p.name); o.addProperty("SUBNAME", p.subname); o.addProperty("PRICE", Integer.toString(money(c, p.price)));
        o.addProperty("ART", p.art); o.addProperty("PHOTO", photo(p)); o.addProperty("YELLOW", p.yellow ? "Y" : "N");
        if (p.oldPrice != null) o.addProperty("OLD_PRICE", Integer.toString(money(c, p.oldPrice)));
        o.addProperty("VENDOR", p.vendor); o.addProperty("IS_NEW", p.isNew ? "1" : "0");
        return o;
    }
    static JsonObject detailJson(Product p, City c) {
        JsonObject o = listJson(p, c);
        JsonArray gallery = new JsonArray();
        gallery.add(photo(p));
        for (int i = 2; i <= 3; i++) gallery.add(photo(p).replace(".png", "_" + i + ".png"));
        o.add("GALLERY", gallery);
        o.addProperty("COLOR", p.color);
        o.addProperty("URL", "/catalog/product/" + p.art + "/");
        for (String k : List.of("INFO", "SIZE", "GOODINFO", "MATERIALS", "PACKAGES")) if (p.raw.has(k)) o.add(k, p.raw.get(k));
        return o;
    }
    static JsonObject orderJson(Order o) {
        JsonObject j = new JsonObject();
        Sums m = o.sums;
        int due = due(o);
        j.addProperty("ID", o.id); j.addProperty("ORDER_NUM", o.num);
        j.addProperty("PRODUCT_COST", m.sum); j.addProperty("DELIVERY_PERCENT", m.pct); j.addProperty("DELIVERY_COST", m.delivery);
        j.addProperty("ORDER_COST", m.total); j.addProperty("PREPAY_COST", o.paid);
        j.addProperty("ONLINE_COST", due + (int) Math.round(due * onlineFee / 100.0)); j.addProperty("TOTAL_COST", due);
        j.addProperty("HOME_COST", m.home); j.addProperty("FLOOR_COST", m.floor);
        j.addProperty("IS_CANCEL", CANCELLABLE.contains(o.status));
        j.addProperty("PROMO_CODE", o.promo);
        j.addProperty("PROMO_PERCENT", o.promo.isEmpty() ? "" : Integer.toString(m.promoPct));
        j.addProperty("PROMO_SUM", o.promo.isEmpty() ? "" : Integer.toString(m.promo));
        j.addProperty("STATUS_ID", o.status); j.addProperty("DATE", o.date);
        return j;
    }
    static JsonObject basketJson(Session s) {
        JsonObject o = new JsonObject();
        boolean corrected = s.lines.values().removeIf(l -> !sold(s.city, products.get(l.art).vendor));
        JsonArray prods = new JsonArray();
        List<OrderLine> priced = new ArrayList<>();
        for (Line l : s.lines.values()) {
            Product p = products.get(l.art);
            OrderLine ol = orderLine(p, l.count, s.city);
            priced.add(ol);
            JsonObject j = new JsonObject();
            j.addProperty("image", ol.image); j.addProperty("articul", p.art); j.addProperty("name", p.name); j.addProperty("type", p.subname);
            j.addProperty("count", l.count); j.addProperty("price_formated", fmt(ol.price)); j.addProperty("sum_formated", fmt(ol.price * l.count));
            j.addProperty("availability", p.stock);
            j.addProperty("availability_text", Map.of("HIGH", "В наличии", "MEDIUM", "Осталось немного", "LOW", "Заканчивается").get(p.stock));
            j.addProperty("comment", l.comment); j.addProperty("vendor", p.vendor);
            prods.add(j);
        }
        if (prods.size() > 0) o.add("PRODUCTS", prods);
        Sums m = sums(s.city, priced, delivery(s.delivery), s.utp, s.floor, lift(s.lift), s.floors, s.promo);
        o.addProperty("SUM", m.sum); o.addProperty("SUM_FORMATED", fmt(m.sum));
        o.addProperty("DELIVERY", m.delivery); o.addProperty("DELIVERY_FORMATED", fmt(m.delivery));
        o.addProperty("DELIVERY_ADD", m.home); o.addProperty("DELIVERY_ADD_FORMATED", fmt(m.home));
        o.addProperty("TOTAL", m.total); o.addProperty("TOTAL_FORMATED", fmt(m.total));
        o.addProperty("CURRENT_PERCENT", Integer.toString(m.pct)); o.addProperty("MAX_PERCENT", Integer.toString(utpMax));
        o.addProperty("MIN_PERCENT", s.utp ? "Y" : "N"); o.addProperty("UTP_PERCENT", Integer.toString(utpMin));
        o.addProperty("UTP_TEXT", data.getAsJsonObject("utp").get("TEXT").getAsString());
        JsonArray ds = new JsonArray();
        for (Delivery d : deliveries) {
            JsonObject j = new JsonObject();
            j.addProperty("ID", d.id); j.addProperty("CODE", d.code); j.add("SHORT_NAME", d.shortName);
            if (d.id == s.delivery) j.addProperty("SELECTED", "Y");
            ds.add(j);
        }
        o.add("DELIVERYS", ds);
        JsonArray ls = new JsonArray();
        for (Lift l : lifts) {
            JsonObject j = new JsonObject();
            j.addProperty("TYPE", l.type);
            j.addProperty("TEXT", l.text + " (" + fmt(money(s.city, l.floorCost)) + " за этаж)");
            if (l.type.equals(s.lift)) j.addProperty("SELECTED", "Y");
            ls.add(j);
        }
        o.add("LIFTS", ls);
        if (s.floor) o.addProperty("NEED_FLOOR", "Y");
        o.addProperty("ELEVATOR_COUNT", s.floors > 0 ? Integer.toString(s.floors) : "");
        o.addProperty("FLOOR_TEXT", data.get("floorText").getAsString());
        o.addProperty("FLOOR_COST_FORMATED", fmt(m.floor));
        o.addProperty("PROMO_CODE", s.promo);
        o.addProperty("PROMO_VALUE", s.promo.isEmpty() ? "" : Integer.toString(m.promoPct));
        o.addProperty("PROMO_SUM_FORMATED", s.promo.isEmpty() ? "" : fmt(m.promo));
        o.addProperty("HELP_TEXT", data.get("helpText").getAsString());
        o.addProperty("statusText", corrected ? "corrected" : "");
        return o;
    }

    // ------------------------------------------------------------------ rules
    /** The sums rule of the top comment, shared by baskets and orders. */
    static Sums sums(City c, List<OrderLine> lines, Delivery d, boolean utp, boolean floor, Lift lift, int floors, String promo) {
        Sums m = new Sums();
        m.sum = lines.stream().mapToInt(l -> l.price * l.count).sum();
        m.pct = utp ? utpMin : utpMax;
        m.promoPct = promo.isEmpty() ? 0 : promos.get(promo);
        if (m.sum == 0) return m;
        m.delivery = (int) Math.round(m.sum * m.pct / 100.0);
        boolean home = d.code.equals("home");
        m.home = home ? money(c, d.cost) : 0;
        m.floor = home && floor ? money(c, lift.floorCost) * floors : 0;
        m.promo = (int) Math.round(m.sum * m.promoPct / 100.0);
        m.total = m.sum - m.promo + m.delivery + m.home + m.floor;
        return m;
    }
    static int due(Order o) { return PAYABLE.contains(o.status) ? Math.max(0, o.sums.total - o.paid) : 0; }
    static int money(City c, int rur) { return (int) Math.round(rur * c.k); }
    static boolean sold(City c, String vendor) { return vendor.equals("IKEA") || vendor.equals("OBI") && c.obi || vendor.equals("ZARAHOME") && c.zara; }
    static City city(Map<String, String> q) { return cities.getOrDefault(q.getOrDefault("city", ""), cities.values().iterator().next()); }
    static Delivery delivery(int id) { return deliveries.stream().filter(d -> d.id == id).findFirst().orElse(deliveries.get(0)); }
    static Lift lift(String type) { return lifts.stream().filter(l -> l.type.equals(type)).findFirst().orElse(lifts.get(0)); }
    static OrderLine orderLine(Product p, int count, City c) {
        OrderLine l = new OrderLine();
        l.art = p.art; l.name = p.name + " " + p.subname; l.vendor = p.vendor; l.image = photo(p); l.price = money(c, p.price); l.count = count;
        return l;
    }
    /** The user's order by ORDER_NUM (byId false) or by ID. */
    static Order order(User u, String key, boolean byId) {
        Integer n = intOrNull(key);
        return n == null ? null : orders.stream().filter(o -> o.user == u && (byId ? o.id : o.num) == n).findFirst().orElse(null);
    }
    /** Products of a vendor in category id and below, in data order. */
    static Stream<Product> inCategory(int id, String vendor) {
        Cat root = cats.get(id);
        if (root == null || !root.vendor.equals(vendor)) return Stream.empty();
        Set<Integer> ids = new HashSet<>();
        Deque<Cat> todo = new ArrayDeque<>(List.of(root));
        while (!todo.isEmpty()) { Cat c = todo.pop(); ids.add(c.id); todo.addAll(c.children); }
        return products.values().stream().filter(p -> p.vendor.equals(vendor) && ids.contains(p.cat));
    }
    static String phone(String s) {
        String d = s == null ? "" : s.replaceAll("\\D", "");
        if (d.length() == 11 && d.startsWith("8")) d = "7" + d.substring(1);
        if (d.length() == 10) d = "7" + d;
        return d;
    }
    static Integer intOrNull(String s) {
        try { return s == null ? null : Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }
    static String fmt(int n) { return String.format(Locale.ROOT, "%,d", n).replace(',', ' '); }
    static String md5(String s) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new java.math.BigInteger(1, h));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    static String newToken() { byte[] b = new byte[16]; RND.nextBytes(b); return String.format("%032x", new java.math.BigInteger(1, b)); }
    static String newSalt() {
        String abc = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(abc.charAt(RND.nextInt(abc.length())));
        return sb.toString();
    }

    // ------------------------------------------------------------------ seed data
    static void load(String json) {
        data = GSON.fromJson(json, JsonObject.class);
        imageBase = data.get("imageBase").getAsString();
        JsonObject utp = data.getAsJsonObject("utp");
        utpMax = utp.get("MAX").getAsInt();
        utpMin = utp.get("MIN").getAsInt();
        onlineFee = data.get("onlineFeePercent").getAsInt();
        for (JsonElement e : data.getAsJsonArray("cities")) {
            JsonObject o = e.getAsJsonObject();
            City c = new City();
            c.raw = o; c.key = str(o, "KEY"); c.name = str(o, "NAME"); c.currency = str(o, "CURRENCY");
            c.obi = o.get("OBI").getAsBoolean(); c.zara = o.get("ZARAHOME").getAsBoolean();
            c.k = o.get("PRICE_K").getAsDouble(); c.zone = ZoneId.of(str(o, "TZ"));
            cities.put(c.key, c);
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("categories").entrySet())
            trees.put(e.getKey(), cats(e.getValue().getAsJsonArray(), e.getKey()));
        for (JsonElement e : data.getAsJsonArray("products")) addProduct(e.getAsJsonObject());
        JsonObject g = data.getAsJsonObject("sales");
        List<String> names = strings(g.get("NAMES")), colors = strings(g.get("COLORS")), catIds = strings(g.get("CATS"));
        for (int i = 0; i < g.get("COUNT").getAsInt(); i++) {
            JsonObject p = new JsonObject();
            String cat = catIds.get(i % catIds.size()), color = colors.get(i % colors.size());
            JsonArray kind = g.getAsJsonObject("KINDS").getAsJsonArray(cat);
            int pct = g.get("PCT_FROM").getAsInt() + i * g.get("PCT_STEP").getAsInt() % g.get("PCT_SPAN").getAsInt();
            int price = kind.get(1).getAsInt() * pct / 100 / 10 * 10 + 9;
            p.addProperty("ART", Integer.toString(g.get("ART_FROM").getAsInt() + i));
            p.addProperty("VENDOR", "IKEA");
            p.addProperty("CAT", Integer.parseInt(cat));
            p.addProperty("NAME", names.get(i % names.size()));
            p.addProperty("SUBNAME", kind.get(0).getAsString() + ", " + color);
            p.addProperty("COLOR", color);
            p.addProperty("PRICE", price);
            if ((i + 1) % g.get("YELLOW_EVERY").getAsInt() == 0) p.addProperty("YELLOW", true);
            else p.addProperty("OLD_PRICE", (price * (100 + g.get("DISCOUNT").getAsInt()) / 100) / 10 * 10 + 9);
            addProduct(p);
        }
        for (JsonElement e : data.getAsJsonArray("deliveries")) {
            JsonObject o = e.getAsJsonObject();
            Delivery d = new Delivery();
            d.id = o.get("ID").getAsInt(); d.code = str(o, "CODE"); d.shortName = o.getAsJsonArray("SHORT_NAME"); d.cost = o.get("COST").getAsInt();
            deliveries.add(d);
        }
        for (JsonElement e : data.getAsJsonArray("lifts")) {
            JsonObject o = e.getAsJsonObject();
            Lift l = new Lift();
            l.type = str(o, "TYPE"); l.text = str(o, "TEXT"); l.floorCost = o.get("FLOOR_COST").getAsInt();
            lifts.add(l);
        }
        data.getAsJsonObject("promo").entrySet().forEach(e -> promos.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue().getAsInt()));
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.phone = phone(str(o, "PHONE")); u.name = str(o, "NAME"); u.email = str(o, "EMAIL"); u.salt = str(o, "SALT");
            u.passHash = md5(u.salt + str(o, "PASSWORD"));
            users.put(u.phone, u);
        }
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject j = e.getAsJsonObject();
            Order o = new Order();
            o.id = j.get("ID").getAsInt(); o.num = j.get("NUM").getAsInt(); o.status = j.get("STATUS").getAsInt();
            if (!Set.of(1, 2, 3, 17, 58, 70, 86, 87).contains(o.status)) throw new IllegalArgumentException("status " + o.status);
            o.user = Objects.requireNonNull(users.get(phone(str(j, "USER"))), "order user");
            o.date = str(j, "DATE"); o.city = cities.get(str(j, "CITY")); o.addr = str(j, "ADDR");
            o.promo = str(j, "PROMO").toUpperCase(Locale.ROOT);
            for (JsonElement le : j.getAsJsonArray("LINES")) {
                JsonArray a = le.getAsJsonArray();
                Product p = products.get(a.get(0).getAsString());
                OrderLine l;
                if (a.size() == 2) l = orderLine(Objects.requireNonNull(p, "order article " + a.get(0)), a.get(1).getAsInt(), o.city);
                else {
                    l = new OrderLine();
                    l.art = a.get(0).getAsString(); l.count = a.get(1).getAsInt(); l.name = a.get(2).getAsString();
                    l.price = a.get(3).getAsInt(); l.vendor = a.get(4).getAsString(); l.image = EMPTY_IMAGE;
                }
                o.lines.add(l);
            }
            o.sums = sums(o.city, o.lines, delivery(j.get("DELIVERY").getAsInt()), j.get("UTP").getAsBoolean(),
                    j.has("FLOOR") && j.get("FLOOR").getAsBoolean(), lift(j.has("LIFT") ? str(j, "LIFT") : ""),
                    j.has("FLOORS") ? j.get("FLOORS").getAsInt() : 0, o.promo);
            o.paid = j.has("PAID") ? j.get("PAID").getAsInt() : o.status == 3 || o.status == 70 ? o.sums.total : 0;
            orders.add(o);
            nextOrderId = Math.max(nextOrderId, o.id + 1);
            nextOrderNum = Math.max(nextOrderNum, o.num + 1);
        }
        for (JsonElement e : data.getAsJsonArray("reviews")) {
            JsonObject o = e.getAsJsonObject();
            Review r = new Review();
            r.author = str(o, "AUTHOR"); r.date = str(o, "DATE"); r.city = str(o, "CITY"); r.text = str(o, "TEXT"); r.answer = str(o, "ANSWER");
            r.seq = nextReviewSeq++;
            reviews.add(r);
        }
    }
    static List<Cat> cats(JsonArray a, String vendor) {
        List<Cat> list = new ArrayList<>();
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            Cat c = new Cat();
            c.id = o.get("ID").getAsInt(); c.name = str(o, "NAME"); c.vendor = vendor;
            if (o.has("SUBSECTIONS")) c.children = cats(o.getAsJsonArray("SUBSECTIONS"), vendor);
            if (cats.put(c.id, c) != null) throw new IllegalArgumentException("duplicate category " + c.id);
            list.add(c);
        }
        return list;
    }
    static void addProduct(JsonObject o) {
        Product p = new Product();
        p.raw = o; p.art = str(o, "ART"); p.vendor = str(o, "VENDOR"); p.cat = o.get("CAT").getAsInt();
        p.name = str(o, "NAME"); p.subname = str(o, "SUBNAME"); p.color = str(o, "COLOR"); p.price = o.get("PRICE").getAsInt();
        p.oldPrice = o.has("OLD_PRICE") ? o.get("OLD_PRICE").getAsInt() : null;
        p.yellow = o.has("YELLOW") && o.get("YELLOW").getAsBoolean();
        p.isNew = o.has("NEW") && o.get("NEW").getAsBoolean();
        p.stock = o.has("STOCK") ? str(o, "STOCK") : "HIGH";
        p.index = products.size();
        Cat c = cats.get(p.cat);
        if (c == null || !c.vendor.equals(p.vendor)) throw new IllegalArgumentException("bad category of " + p.art);
        if (products.put(p.art, p) != null) throw new IllegalArgumentException("duplicate article " + p.art);
    }
    static String str(JsonObject o, String k) { return o.get(k).getAsString(); }
    static List<String> strings(JsonElement e) {
        List<String> l = new ArrayList<>();
        e.getAsJsonArray().forEach(x -> l.add(x.getAsString()));
        return l;
    }
}
