/*
 * Part of the local stand-in for the shop's server (see ShopServer): the one shop state behind every
 * shop host. The catalog, seeded users and orders come from stubs/server/catalog.json; users,
 * sessions, SMS/mail codes, captchas, carts, orders, search counts, views, shakes and uploads are kept
 * here in memory and change with the requests.
 */
package shopserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ShopState {
    static class Item { int id, cat; String name, price; }
    static class Link { String title, name, detail_title, color, href, kw; }
    static class Group { String name; List<Link> list = new ArrayList<>(); }
    static class Cat { int id; String key, name, color; List<Group> groups = new ArrayList<>(); }
    static class User {
        int id, points, vouchers;
        String mobile, email, pass, showname, type, openid, gravatar, balance = "0.00", is_vip = "false";
        boolean verified = true;
        Map<Integer, Integer> cart = new LinkedHashMap<>();
        List<String> reminders = new ArrayList<>();
    }
    static class Order { int id, user; String status; Map<Integer, Integer> lines = new LinkedHashMap<>(); }
    static class Catalog {
        List<Cat> categories; List<Item> items; Map<String, List<Integer>> home; List<Link> banners, about;
        List<Group> discover, menus, account; Map<String, Integer> hot; List<Integer> shakeGifts;
        Map<String, String> ad, version; List<User> users; List<Order> orders;
    }

    final Catalog cat;
    final List<User> users = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final Map<String, User> sessions = new HashMap<>();
    /** Codes still valid, and the last message each phone or mailbox got (the outbox). */
    final Map<String, String> codes = new HashMap<>(), outbox = new HashMap<>();
    final Map<String, String> captchas = new LinkedHashMap<>();
    String lastCaptcha;
    /** Phones whose registration code was checked, waiting for up_pass. */
    final Set<String> regPhones = new HashSet<>();
    final Map<String, Integer> searches = new LinkedHashMap<>(), shakes = new HashMap<>();
    final Map<String, LinkedList<Integer>> viewed = new HashMap<>();
    final List<Map<String, String>> uploads = new ArrayList<>();
    final File uploadDir;
    /** Sign-in providers: WeChat access tokens to openids, and the statuses posted to Weibo. */
    final Map<String, String> wxTokens = new HashMap<>();
    final Set<String> weiboPosts = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    ShopState(File catalog) throws IOException {
        cat = new Gson().fromJson(new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8), Catalog.class);
        for (User u : cat.users) addUser(u);
        for (Order o : cat.orders) addOrder(o);
        searches.putAll(cat.hot);
        uploadDir = Files.createTempDirectory("shop-uploads").toFile();
    }

    User addUser(User u) {
        u.id = users.size() + 1;
        users.add(u);
        return u;
    }

    Order addOrder(Order o) {
        o.id = orders.size() + 1;
        orders.add(o);
        return o;
    }

    Item item(int id) {
        for (Item i : cat.items) if (i.id == id) return i;
        return null;
    }

    Cat category(int id) {
        for (Cat c : cat.categories) if (c.id == id) return c;
        return null;
    }

    /** A user by mobile, mail address or user name (the login part of a username). */
    User byLogin(String login) {
        for (User u : users) {
            if (login.equals(u.mobile) || login.equalsIgnoreCase(String.valueOf(u.email)) || login.equals(login(u))) return u;
        }
        return null;
    }

    User byOpenid(String type, String openid) {
        for (User u : users) if (type.equals(u.type) && openid.equals(u.openid)) return u;
        return null;
    }

    static String login(User u) {
        return u.mobile != null ? u.mobile : u.email != null ? u.email : u.type + "_" + u.openid;
    }

    /** Starts a session; the token is the cookie, and login|token is the username the app keeps. */
    String signIn(User u) {
        String token = hex(8);
        sessions.put(token, u);
        return token;
    }

    /** The signed-in user named by the app's username parameter, else by the session cookie. */
    User session(String username, String cookie) {
        User u = sessions.get(token(username));
        return u != null ? u : cookie == null ? null : sessions.get(cookie);
    }

    /** The session token at the end of the app's username value. */
    static String token(String username) {
        return username.substring(username.lastIndexOf('|') + 1);
    }

    /** Sends a new six-digit code to a phone or mailbox. */
    String issueCode(String to) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(to, code);
        outbox.put(to, code);
        return code;
    }

    /** True once for the code last sent to this phone or mailbox. */
    boolean checkCode(String to, String code) {
        return !code.isEmpty() && code.equals(codes.get(to)) && codes.remove(to) != null;
    }

    String newCaptcha(String rmd) {
        lastCaptcha = String.valueOf(1000 + random.nextInt(9000));
        captchas.put(rmd, lastCaptcha);
        return lastCaptcha;
    }

    /** The app sends no rmd with the form, so any captcha shown and not yet used passes, once. */
    boolean checkCaptcha(String answer) {
        return captchas.values().remove(answer);
    }

    int cartCount(User u) {
        int n = 0;
        for (int c : u.cart.values()) n += c;
        return n;
    }

    String total(Map<Integer, Integer> lines) {
        long cents = 0;
        for (Map.Entry<Integer, Integer> e : lines.entrySet()) {
            cents += Math.round(Double.parseDouble(item(e.getKey()).price) * 100) * e.getValue();
        }
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    boolean hasOrder(User u, String status) {
        for (Order o : orders) if (o.user == u.id && o.status.equals(status)) return true;
        return false;
    }

    void view(String who, int id) {
        LinkedList<Integer> l = viewed.computeIfAbsent(who, k -> new LinkedList<>());
        l.remove((Integer) id);
        l.addFirst(id);
    }

    /** Stores an upload and returns its file name. */
    String store(byte[] data, String ext, Map<String, String> record) throws IOException {
        String name = "u" + (uploads.size() + 1) + "." + ext;
        Files.write(new File(uploadDir, name).toPath(), data);
        record.put("file", name);
        record.put("size", String.valueOf(data.length));
        uploads.add(record);
        return name;
    }

    String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }
}
