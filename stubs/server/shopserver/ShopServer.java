/*
 * Stands in for the shop's server, which cannot be had here: one local server on 127.0.0.1, port 80,
 * and 443 with the self-signed certificate in stubs/shop.jks, that answers every shop host the app
 * names (stubs/hosts points them all at this machine) from one shop state (ShopState), plus the
 * user-info calls of the sign-in providers (graph.qq.com, api.weixin.qq.com, api.weibo.com).
 * JSON endpoints are here; the web pages the app opens are in ShopPages. Codes sent "by SMS or mail"
 * and captcha answers are read at GET /_outbox, the whole state at GET /_state.
 * Start: ShopServer.start() in a test, or run main() with the same -D settings as the tests.
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import shopserver.ShopState.Cat;
import shopserver.ShopState.Group;
import shopserver.ShopState.Item;
import shopserver.ShopState.Link;
import shopserver.ShopState.User;

/**
 * The sign-in provider calls here answer only one or two paths of each service and check tokens
 * only for being present or issued by this stub, never against an app key as the real services do.
 */
public class ShopServer {
    static final String SHOP = "http://app.shop.example";
    /** Set in the system properties once a server runs in this JVM (or the ports are taken). */
    static final String MARK = "shopserver.running";
    static final Gson GSON = new Gson();
    static ShopState state;

    /** Starts the server unless one already runs in this JVM or holds the ports. */
    public static synchronized void start() {
        if (System.getProperties().get(MARK) != null) return;
        HttpServer http = null;
        try {
            File stubs = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).getAbsoluteFile().getParentFile();
            ShopState s = new ShopState(new File(stubs, "server/catalog.json"));
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl(new File(stubs, "shop.jks"))));
            state = s;
            HttpServer[] servers = {http, https};
            // started from a daemon thread, so that the servers' threads are daemons and a test JVM can end
            Thread starter = new Thread(() -> {
                for (HttpServer server : servers) {
                    server.createContext("/", ShopServer::serve);
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "shop-server");
                        t.setDaemon(true);
                        return t;
                    }));
                    server.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.getProperties().put(MARK, "here");
        } catch (BindException e) {
            if (http != null) http.stop(0);
            System.getProperties().put(MARK, "elsewhere");
        } catch (Exception e) {
            throw new IllegalStateException("shop server did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (state == null) {
            System.err.println("ports 80/443 are already taken");
            System.exit(1);
        }
        System.out.println("shop server on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    private static SSLContext ssl(File jks) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(jks)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A request: host, path key (lower case, no trailing slash or default.aspx), parameters, files. */
    static class Req {
        final String host, path, key;
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        String sid;

        Req(HttpExchange ex) throws IOException {
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "app.shop.example" : h.replaceFirst(":\\d+$", "").toLowerCase();
            URI u = ex.getRequestURI();
            path = u.getPath();
            key = path.toLowerCase().replaceFirst("/default\\.aspx$", "").replaceFirst("/+$", "");
            form(u.getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1"));
            else if (type.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8));
            else if (body.length > 0) files.put("body", body);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";\\s*")) if (c.startsWith("shopsid=")) sid = c.substring(8);
            }
        }

        String p(String name) {
            String v = p.get(name);
            return v == null ? "" : v.trim();
        }

        int id() {
            return p("id").matches("\\d{1,6}") ? Integer.parseInt(p("id")) : -1;
        }

        private void form(String q) {
            if (q == null || q.isEmpty()) return;
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        }

        private void multipart(byte[] b, String boundary) {
            byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(b, mark, 0);
            while (at >= 0) {
                int start = at + mark.length + 2, next = indexOf(b, mark, start);
                int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0 || headEnd > next) break;
                String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] value = Arrays.copyOfRange(b, headEnd + 4, next - 2);
                String name = head.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    files.put(name, value);
                    p.put(name + ".filename", head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"));
                } else {
                    p.put(name, new String(value, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        private static int indexOf(byte[] b, byte[] m, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= b.length - m.length; i++) {
                for (int j = 0; j < m.length; j++) if (b[i + j] != m[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** A reply. */
    static class Resp {
        int code = 200;
        String type;
        byte[] body;
        final List<String> headers = new ArrayList<>();

        Resp(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        Resp out;
        try {
            Req r = new Req(ex);
            synchronized (state) {
                out = route(r);
            }
        } catch (Exception e) {
            out = text(e.toString());
            out.code = 500;
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", out.type);
        h.set("Cache-Control", "no-cache");
        for (String header : out.headers) {
            int i = header.indexOf(": ");
            h.add(header.substring(0, i), header.substring(i + 2));
        }
        ex.sendResponseHeaders(out.code, out.body.length == 0 ? -1 : out.body.length);
        if (out.body.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(out.body);
            }
        }
        ex.close();
    }

    static Resp route(Req r) throws Exception {
        switch (r.host) {
            case "graph.qq.com":
                return qq(r);
            case "api.weixin.qq.com":
                return weixin(r);
            case "api.weibo.com":
                return weibo(r);
        }
        User me = state.session(r.p("username"), r.sid);
        ShopState.Catalog c = state.cat;
        switch (r.key) {
            case "/_outbox": {
                String v = !r.p("to").isEmpty() ? state.outbox.get(r.p("to"))
                        : r.p("rmd").isEmpty() ? state.lastCaptcha : state.captchas.get(r.p("rmd"));
                Resp resp = text(v == null ? "" : v);
                if (v == null) resp.code = 404;
                return resp;
            }
            case "/_state":
                return json(obj("users", state.users, "orders", state.orders, "searches", state.searches,
                        "viewed", state.viewed, "uploads", state.uploads, "outbox", state.outbox));
            case "/api/launch_ad":
                return json(obj("image", img(c.ad.get("color"), "ad/" + c.ad.get("day") + "-1", 640, 960),
                        "href", abs(c.ad.get("href")), "show", "true".equals(c.ad.get("show")), "expire_date", c.ad.get("expire")));
            case "/api/upgrade":
                if (!"android".equals(r.p("platform"))) return json(obj());
                return json(obj("version", c.version.get("version"), "description", c.version.get("description"),
                        "enforce", c.version.get("enforce"),
                        "downloadUrl", "http://app.florist.example/download/shop-" + c.version.get("version") + ".apk"));
            case "/api/index": {
                Map<String, Object> home = new LinkedHashMap<>();
                home.put("images", links(c.banners, 640, 300));
                List<Object> classes = new ArrayList<>();
                for (Cat k : c.categories) classes.add(category(k));
                home.put("classes", classes);
                for (Map.Entry<String, List<Integer>> e : c.home.entrySet()) home.put(e.getKey(), items(e.getValue()));
                home.put("about", links(c.about, 160, 160));
                home.put("contact", obj("name", "客服热线", "href", "tel:4000000000"));
                return json(home);
            }
            case "/api/classes": {
                List<Object> classes = new ArrayList<>();
                for (Cat k : c.categories) classes.add(category(k));
                return json(classes);
            }
            case "/api/sub_classes":
                return json(subClasses(state.category(r.id())));
            case "/api/discover_catalog":
                return json(groups(c.discover));
            case "/api/myinfo/submenus":
                return json(groups(c.menus));
            case "/api/myinfo/accountmanage":
                return json(groups(c.account));
            case "/api/search_hot": {
                List<Map.Entry<String, Integer>> words = new ArrayList<>(state.searches.entrySet());
                words.sort((a, b) -> b.getValue() - a.getValue());
                List<Object> hot = new ArrayList<>();
                for (Map.Entry<String, Integer> w : words.subList(0, Math.min(12, words.size()))) {
                    hot.add(obj("name", w.getKey(), "href", SHOP + "/Search.html?q=" + enc(w.getKey())));
                }
                return json(hot);
            }
            case "/api/search_record": {
                List<Integer> seen = state.viewed.get(who(me));
                return json(items(seen == null || seen.isEmpty() ? c.home.get("recommend") : seen));
            }
            case "/api/user_cart":
                return json(obj("number", me == null ? "0" : String.valueOf(state.cartCount(me)), "login_state", String.valueOf(me != null)));
            case "/api/login":
                return login(r, me);
            case "/api/reg":
                return reg(r);
            case "/api/yzm":
                return new Resp("image/png", Png.digits(state.newCaptcha(r.p("rmd"))));
            case "/api/other_login":
                return otherLogin(r);
            case "/api/myinfo":
                if (me == null) return json(fail("请先登录"));
                return json(obj("showname", me.showname, "gravatar", me.gravatar != null ? me.gravatar : img("90a4ae", "avatar" + me.id, 96, 96),
                        "points", String.valueOf(me.points), "vouchers", String.valueOf(me.vouchers), "balance", me.balance,
                        "is_vip", me.is_vip, "wait_pay", String.valueOf(state.hasOrder(me, "unpaid")),
                        "wait_receive", String.valueOf(state.hasOrder(me, "paid")),
                        "wait_comment", String.valueOf(state.hasOrder(me, "done")), "guanzhu", "0"));
            case "/api/shake":
                return shake(r);
            case "/api/uppic":
                return upload(r, me, true);
            case "/app/voice.aspx":
                return upload(r, me, false);
        }
        Resp page = ShopPages.page(r, me);
        // a page answered for a signed-in username keeps that web session as the host's cookie
        String token = ShopState.token(r.p("username"));
        if (state.sessions.containsKey(token)) page.headers.add("Set-Cookie: shopsid=" + token + "; Path=/");
        return page;
    }

    private static Resp login(Req r, User me) {
        String mobile = r.p("mobile");
        User u = state.byLogin(mobile);
        switch (r.p("act")) {
            case "login": {
                u = state.byLogin(r.p("login_name"));
                if (u == null || !u.pass.equals(r.p("pass"))) return json(fail("用户名或密码错误"));
                if (!u.verified) return json(fail("请先验证手机号"));
                return signedIn(u, "登录成功");
            }
            case "valid_phone":
                if (u == null || !u.pass.equals(r.p("pass"))) return json(fail("手机号或密码错误"));
                if (!u.verified) return json(obj("result", "false", "iscontinue", "true", "message", "请先验证手机号"));
                return json(obj("result", "true", "iscontinue", "false", "message", "ok"));
            case "get_login_valid_code":
            case "get_valid_code":
                if (u == null) return json(fail("该手机号未注册"));
                state.issueCode(mobile);
                return json(ok("验证码已发送"));
            case "up_login_valid_code":
            case "up_valid_code":
                if (u == null || !state.checkCode(mobile, r.p("yzm"))) return json(fail("验证码错误"));
                u.verified = true;
                return r.p("act").equals("up_valid_code") ? json(ok("验证成功")) : signedIn(u, "登录成功");
            case "logout": {
                state.sessions.values().removeIf(s -> s == me);
                Resp resp = json(ok("已退出"));
                resp.headers.add("Set-Cookie: shopsid=; Path=/; Max-Age=0");
                return resp;
            }
        }
        return json(fail("未知操作"));
    }

    private static Resp reg(Req r) {
        String mobile = r.p("mobile"), pass = r.p("pass");
        switch (r.p("act")) {
            case "get_code":
                if (!mobile.matches("1\\d{10}")) return json(fail("手机号格式不正确"));
                if (state.byLogin(mobile) != null) return json(fail("该手机号已注册"));
                state.issueCode(mobile);
                return json(ok("验证码已发送"));
            case "up_code":
                if (!state.checkCode(mobile, r.p("yzm"))) return json(fail("验证码错误"));
                state.regPhones.add(mobile);
                return json(ok("验证成功"));
            case "up_pass": {
                if (!state.regPhones.contains(mobile)) return json(fail("请先验证手机号"));
                if (pass.length() < 6 || pass.length() > 20) return json(fail("密码需6-20位"));
                state.regPhones.remove(mobile);
                User u = new User();
                u.mobile = mobile;
                u.pass = pass;
                u.showname = mobile.substring(0, 3) + "****" + mobile.substring(7);
                return signedIn(state.addUser(u), "注册成功");
            }
            case "email_reg": {
                String email = r.p("email");
                if (!email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) return json(fail("邮箱格式不正确"));
                if (pass.length() < 6 || pass.length() > 20) return json(fail("密码需6-20位"));
                if (state.byLogin(email) != null) return json(fail("该邮箱已注册"));
                if (!state.checkCaptcha(r.p("yzm"))) return json(fail("验证码错误"));
                User u = new User();
                u.email = email;
                u.pass = pass;
                u.showname = email.substring(0, email.indexOf('@'));
                return signedIn(state.addUser(u), "注册成功");
            }
        }
        return json(fail("未知操作"));
    }

    /** Finds or creates the user of a sign-in provider account; json_data is the provider's user info. */
    private static Resp otherLogin(Req r) {
        String type = r.p("type"), openid = r.p("openid");
        if (type.isEmpty() || openid.isEmpty()) return json(fail("登录失败"));
        User u = state.byOpenid(type, openid);
        if (u == null) {
            u = new User();
            u.type = type;
            u.openid = openid;
            u.showname = type + "用户";
            try {
                JsonObject info = JsonParser.parseString(r.p("json_data")).getAsJsonObject();
                if (info.has("nickname")) u.showname = info.get("nickname").getAsString();
                for (String k : new String[]{"headimgurl", "figureurl_qq_2", "figureurl_qq_1"}) {
                    if (u.gravatar == null && info.has(k)) u.gravatar = info.get(k).getAsString();
                }
            } catch (Exception ignored) {
                // no user info: the defaults stay
            }
            state.addUser(u);
        }
        return signedIn(u, "登录成功");
    }

    /** Every second shake of a user (or token) wins the next gift in turn. */
    private static Resp shake(Req r) {
        String token = r.p("token"), key = !r.p("username").isEmpty() ? r.p("username") : token.isEmpty() ? "guest" : token;
        int n = state.shakes.merge(key, 1, Integer::sum);
        if (n % 2 == 1) return json(obj("result", "true", "gift", "-1", "token", token, "description", "没有摇到，再试一次"));
        List<Integer> gifts = state.cat.shakeGifts;
        Item g = state.item(gifts.get((n / 2 - 1) % gifts.size()));
        return json(obj("result", "true", "gift", String.valueOf(g.id), "token", token, "img", itemImage(g),
                "description", "恭喜摇到：" + g.name, "url", "action:pay:" + SHOP + "/product/" + g.id + ".html?from=shake"));
    }

    /** Stores a picture (api/uppic, file part "data") or a recording (app/voice.aspx?token=). */
    private static Resp upload(Req r, User me, boolean picture) throws IOException {
        byte[] data = r.files.get(picture ? "data" : "file");
        String field = picture ? "data" : "file";
        if (data == null && !r.files.isEmpty()) {
            field = r.files.keySet().iterator().next();
            data = r.files.get(field);
        }
        if (data == null || data.length == 0) return json(fail("没有收到文件"));
        String fileName = r.p(field + ".filename"), ext = fileName.matches(".*\\.\\w{1,5}") ? fileName.substring(fileName.lastIndexOf('.') + 1) : picture ? "jpg" : "amr";
        Map<String, String> record = obj("host", r.host, "act", r.p("act"), "param", r.p("param"), "token", r.p("token"),
                "user", me == null ? "" : ShopState.login(me));
        String url = "https://img.flowershop.example/upload/" + state.store(data, ext.toLowerCase(), record);
        record.put("url", url);
        if (!picture) return json(ok("上传成功"));
        if (me != null && "avatar".equals(r.p("act"))) me.gravatar = url;
        return json(obj("result", "true", "js_callback", "setPicture('" + url + "','" + r.p("param").replaceAll("[^\\w-]", "") + "')"));
    }

    // ---- the sign-in providers' user-info calls ----

    private static Resp weixin(Req r) {
        // WeChat also requires appid, secret and grant_type on this call and accepts each code
        // only once. This stub checks only that code is present. The same code always gives the
        // same openid, with a new token each time.
        if (r.key.equals("/sns/oauth2/access_token")) {
            if (r.p("code").isEmpty()) return json(obj("errcode", 40029, "errmsg", "invalid code"));
            String openid = "o" + md5("wx" + r.p("code")).substring(0, 20), token = "wx" + state.hex(12);
            state.wxTokens.put(token, openid);
            // The token never expires here despite expires_in 7200. No endpoint of this stub
            // accepts the refresh_token.
            return json(obj("access_token", token, "expires_in", 7200, "refresh_token", "r" + token, "openid", openid, "scope", "snsapi_userinfo"));
        }
        if (r.key.equals("/sns/userinfo")) {
            String openid = state.wxTokens.get(r.p("access_token"));
            if (openid == null || !openid.equals(r.p("openid"))) return json(obj("errcode", 40001, "errmsg", "invalid credential"));
            return json(obj("openid", openid, "nickname", "微信用户" + openid.substring(openid.length() - 4), "sex", 1,
                    "country", "CN", "headimgurl", img("07c160", "wx" + openid, 96, 96), "unionid", "u" + openid));
        }
        // Every other WeChat path gives 404 here, including calls the real service answers, such
        // as the token refresh call.
        return notFound();
    }

    private static Resp qq(Req r) {
        // Only get_user_info is answered. Other QQ Connect calls give 404 here, including
        // /oauth2.0/me, which the real service uses to turn a token into an openid.
        if (!r.key.equals("/user/get_user_info")) return notFound();
        String openid = r.p("openid");
        // QQ also requires oauth_consumer_key and rejects unknown tokens. This stub ignores the
        // app key, takes any non-empty token, and builds the nickname and pictures from the last
        // four characters of the openid.
        if (openid.isEmpty() || r.p("access_token").isEmpty()) return json(obj("ret", 1002, "msg", "access_token and openid are required"));
        String tail = openid.substring(Math.max(0, openid.length() - 4));
        return json(obj("ret", 0, "msg", "", "nickname", "QQ用户" + tail, "gender", "男",
                "figureurl_qq_1", img("12b7f5", "qq" + tail, 40, 40), "figureurl_qq_2", img("12b7f5", "qq" + tail, 100, 100)));
    }

    private static Resp weibo(Req r) {
        // Only posting a status is answered. Query and form parameters are merged, so any HTTP
        // method works here, while Weibo accepts this call by POST only.
        if (!r.key.equals("/2/statuses/update.json")) return notFound();
        String token = r.p("access_token"), status = r.p("status");
        // Any non-empty token passes here, while Weibo checks that the token is valid.
        if (token.isEmpty()) return json(obj("error", "invalid_access_token", "error_code", 21332));
        if (status.isEmpty()) return json(obj("error", "content is null!", "error_code", 20008));
        if (!state.weiboPosts.add(token + "\n" + status)) return json(obj("error", "repeated weibo text!", "error_code", 20019));
        // The id is the count of distinct posts so far, and the user object holds only
        // screen_name, unlike the full status Weibo returns.
        return json(obj("id", state.weiboPosts.size(), "text", status, "user", obj("screen_name", "微博用户")));
    }

    // ---- helpers ----

    private static Resp signedIn(User u, String message) {
        String token = state.signIn(u);
        Resp resp = json(obj("result", "true", "message", message, "username", ShopState.login(u) + "|" + token, "showname", u.showname));
        resp.headers.add("Set-Cookie: shopsid=" + token + "; Path=/");
        return resp;
    }

    static String who(User me) {
        return me == null ? "guest" : ShopState.login(me);
    }

    static Map<String, Object> item(Item i) {
        return obj("id", i.id, "name", i.name, "price", i.price, "image", itemImage(i), "href", SHOP + "/product/" + i.id + ".html", "type", "product");
    }

    static List<Object> items(List<Integer> ids) {
        List<Object> list = new ArrayList<>();
        for (int id : ids) if (state.item(id) != null) list.add(item(state.item(id)));
        return list;
    }

    static String itemImage(Item i) {
        return img(state.category(i.cat).color, "item" + i.id, 300, 300);
    }

    private static Map<String, Object> category(Cat k) {
        return obj("id", k.id, "name", k.name, "image", img(k.color, "class" + k.id, 120, 120), "href", SHOP + "/list/" + k.key + "/");
    }

    private static List<Object> links(List<Link> links, int w, int h) {
        List<Object> list = new ArrayList<>();
        for (Link l : links) list.add(obj("name", l.name, "image", img(l.color, "link" + list.size(), w, h), "href", abs(l.href)));
        return list;
    }

    /** Groups as the bare array [{name, list:[{title, detail_title, icon, href}]}]. */
    private static List<Object> groups(List<Group> groups) {
        List<Object> out = new ArrayList<>();
        for (Group g : groups) {
            List<Object> rows = new ArrayList<>();
            for (Link l : g.list) {
                rows.add(obj("title", l.title, "detail_title", l.detail_title == null ? "" : l.detail_title,
                        "icon", img(l.color, "icon" + Math.abs(l.title.hashCode()), 96, 96), "href", abs(l.href)));
            }
            out.add(obj("name", g.name, "list", rows));
        }
        return out;
    }

    private static Map<String, Object> subClasses(Cat k) {
        if (k == null) return obj("banner", obj("show", false), "classes", new ArrayList<>());
        List<Object> groups = new ArrayList<>(), all = new ArrayList<>();
        for (Item i : state.cat.items) {
            if (i.cat == k.id) all.add(obj("id", i.id, "name", i.name, "icon", itemImage(i), "href", SHOP + "/product/" + i.id + ".html"));
        }
        groups.add(obj("name", "全部" + k.name, "sub_classes", all));
        for (Group g : k.groups) {
            List<Object> subs = new ArrayList<>();
            for (Link l : g.list) {
                subs.add(obj("name", l.name, "small_icon", img(k.color, "kw" + subs.size(), 60, 60), "href", SHOP + "/Search.html?q=" + enc(l.kw)));
            }
            groups.add(obj("name", g.name, "sub_classes", subs));
        }
        return obj("banner", obj("show", true, "name", k.name, "image", img(k.color, "banner" + k.id, 512, 166),
                "href", SHOP + "/list/" + k.key + "/"), "classes", groups);
    }

    /** A placeholder image URL: solid colour, size in the name. */
    static String img(String color, String name, int w, int h) {
        return SHOP + "/img/" + color + "/" + name + "_" + w + "x" + h + ".png";
    }

    static String abs(String href) {
        return href.startsWith("/") ? SHOP + href : href;
    }

    @SuppressWarnings("unchecked")
    static <T> Map<String, T> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return (Map<String, T>) m;
    }

    static Map<String, Object> ok(String message) {
        return obj("result", "true", "message", message);
    }

    static Map<String, Object> fail(String message) {
        return obj("result", "false", "message", message);
    }

    /** JSON; Gson escapes '<' and '&', so pages read through a hidden WebView keep the text whole. */
    static Resp json(Object o) {
        return new Resp("application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Resp text(String s) {
        return new Resp("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Resp notFound() {
        Resp r = text("not found");
        r.code = 404;
        return r;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
