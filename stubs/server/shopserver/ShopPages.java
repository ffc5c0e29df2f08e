/*
 * Part of the local stand-in for the shop's server (see ShopServer): the web pages the app opens
 * (search results, product, cart, orders, pay, member pages, sign-in and password pages, agreements)
 * as small HTML whose links are the action: URLs the app handles, and the files it serves
 * (placeholder images, uploads, the update .apk).
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import shopserver.ShopServer.Req;
import shopserver.ShopServer.Resp;
import shopserver.ShopState.Cat;
import shopserver.ShopState.Item;
import shopserver.ShopState.Order;
import shopserver.ShopState.User;

import static shopserver.ShopServer.SHOP;
import static shopserver.ShopServer.enc;
import static shopserver.ShopServer.md5;
import static shopserver.ShopServer.obj;
import static shopserver.ShopServer.state;

final class ShopPages {
    private static final Gson RAW = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern IMG = Pattern.compile("/img/([0-9a-f]{6})/.*?(?:_(\\d{1,3})x(\\d{1,3}))?\\.png");
    private static final String CHANGED = "<a href=\"action:shoppingCartChanged\">购物车已更新</a><script>location.href='action:shoppingCartChanged'</script>";

    static Resp page(Req r, User me) throws IOException {
        String k = r.key;
        Matcher m = IMG.matcher(k);
        if (m.matches()) {
            int w = m.group(2) == null ? 96 : Integer.parseInt(m.group(2)), h = m.group(3) == null ? 96 : Integer.parseInt(m.group(3));
            return new Resp("image/png", Png.solid(w, h, Integer.parseInt(m.group(1), 16)));
        }
        if (k.startsWith("/upload/")) {
            File f = new File(state.uploadDir, new File(r.path).getName());
            return f.isFile() ? new Resp("application/octet-stream", Files.readAllBytes(f.toPath())) : ShopServer.notFound();
        }
        if (k.matches(".*\\.(png|jpg|jpeg|gif)")) return new Resp("image/png", Png.solid(96, 96, 0x9e9e9e));
        if (k.matches("/download/shop-[\\d.]+\\.apk")) return apk(k);
        Matcher product = Pattern.compile("/product/(\\d{1,6})\\.html").matcher(k);
        if (product.matches()) return product(r, me, state.item(Integer.parseInt(product.group(1))));
        if (k.equals("/search.html")) return search(r);
        if (k.startsWith("/list/") || k.equals("/flower") || k.equals("/cake") || k.equals("/gifts")) return list(r, k);
        if (k.startsWith("/shopping/")) return cart(r, me);
        if (k.equals("/passport/alipay/login")) return alipayLogin(r);
        if (k.equals("/member/password/forgot")) return forgot(r);
        if (k.equals("/agreement/user.html")) return html("用户协议", "<p>使用本店服务即表示同意本协议：如实填写收货信息，按时付款，不转售所购商品。</p>");
        if (k.equals("/agreement/privacy.html")) return html("隐私政策", "<p>本店只为配送与售后使用您的手机号、地址与订单信息，不向第三方出售。</p>");
        if (k.equals("/pays/cmbonenetpay/pay") || k.equals("/home/cmbonenet")) return cmb(r, me);
        if (k.equals("/help") || k.equals("/profile/about.htm") || k.equals("/chat/index")) {
            return html("客服与帮助", "<p>客服电话：" + a("tel:4000000000", "4000000000") + "</p>" + a("action:showHomePage", "返回首页"));
        }
        if (k.startsWith("/member/")) return member(r, me);
        if (k.isEmpty()) {
            StringBuilder b = new StringBuilder(searchForm(""));
            for (Cat c : state.cat.categories) b.append(a(link(r, "/list/" + c.key + "/"), c.name));
            return html("首页", b.toString());
        }
        Resp resp = html("页面不存在", a("action:showHomePage", "返回首页"));
        resp.code = 404;
        return resp;
    }

    private static Resp search(Req r) {
        String q = r.p("q");
        if (!q.isEmpty()) state.searches.merge(q, 1, Integer::sum);
        StringBuilder b = new StringBuilder(searchForm(q));
        int found = 0;
        for (Item i : state.cat.items) {
            String cat = state.category(i.cat).name;
            if (!q.isEmpty() && (i.name.contains(q) || cat.contains(q) || q.contains(cat))) {
                b.append(itemRow(r, i));
                found++;
            }
        }
        if (found == 0) b.append("<p>没有找到“").append(esc(q)).append("”</p>");
        return html("搜索：" + q, "<p>找到 " + found + " 件</p>" + b);
    }

    private static Resp list(Req r, String k) {
        String key = k.replaceFirst("^/list/", "").replaceFirst("^/", "").replace("gifts", "gift");
        for (Cat c : state.cat.categories) {
            if (!c.key.equals(key)) continue;
            StringBuilder b = new StringBuilder();
            for (Item i : state.cat.items) if (i.cat == c.id) b.append(itemRow(r, i));
            return html(c.name, b.toString());
        }
        return html("分类不存在", a("action:showClassesPage", "查看分类"));
    }

    private static Resp product(Req r, User me, Item i) {
        if (i == null) return html("商品不存在", a("action:showHomePage", "返回首页"));
        state.view(ShopServer.who(me), i.id);
        String share = "action:share:" + enc(RAW.toJson(obj("share_title", i.name, "share_desc", i.name + " 仅售￥" + i.price,
                "share_url", SHOP + "/product/" + i.id + ".html", "share_pic", ShopServer.itemImage(i))));
        String buy = me == null ? a("action:login:product/" + i.id + ".html", "登录后加入购物车")
                : a(link(r, "/shopping/Add/?id=" + i.id), "加入购物车");
        return html(i.name, "<img src=\"" + ShopServer.itemImage(i) + "\" width=\"200\"><p>￥" + i.price + "</p>"
                + ("shake".equals(r.p("from")) ? "<p>摇一摇礼物</p>" : "") + buy + a(share, "分享")
                + "<script>function getShareInfoAZ(){location.href='" + share + "'}</script>");
    }

    /** ShowCart, Add, Checkout: changes redirect to a page that tells the app the cart changed. */
    private static Resp cart(Req r, User me) {
        if (me == null) return html("购物车", a("action:login:shopping/ShowCart/", "请先登录") + a("action:showHomePage", "去逛逛"));
        String op = r.key.endsWith("/add") ? "add" : r.p("op");
        int id = r.id();
        boolean changed = true;
        if (op.equals("add") && state.item(id) != null) me.cart.merge(id, 1, Integer::sum);
        else if (op.equals("dec") && me.cart.containsKey(id)) me.cart.computeIfPresent(id, (x, n) -> n > 1 ? n - 1 : null);
        else if (op.equals("del") && me.cart.containsKey(id)) me.cart.remove(id);
        else changed = false;
        if (changed) return redirect(link(r, "/shopping/ShowCart/?changed=1"));
        if (r.key.endsWith("/checkout") && !me.cart.isEmpty()) {
            Order o = new Order();
            o.user = me.id;
            o.status = "unpaid";
            o.lines.putAll(me.cart);
            me.cart.clear();
            return redirect(link(r, "/Member/Order/Detail?changed=1&id=" + state.addOrder(o).id));
        }
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : me.cart.entrySet()) {
            Item i = state.item(e.getKey());
            b.append("<p>").append(esc(i.name)).append(" ￥").append(i.price).append(" × ").append(e.getValue())
                    .append(" <a href=\"").append(esc(link(r, "/shopping/ShowCart/?op=add&id=" + i.id))).append("\">+</a>")
                    .append(" <a href=\"").append(esc(link(r, "/shopping/ShowCart/?op=dec&id=" + i.id))).append("\">-</a>")
                    .append(" <a href=\"").append(esc(link(r, "/shopping/ShowCart/?op=del&id=" + i.id))).append("\">删除</a></p>");
        }
        if (me.cart.isEmpty()) b.append("<p>购物车是空的</p>").append(a("action:showHomePage", "去逛逛"));
        else b.append("<p>合计：￥").append(state.total(me.cart)).append("</p>").append(a(link(r, "/shopping/Checkout/"), "去结算"));
        return html("购物车(" + state.cartCount(me) + ")", b + ("1".equals(r.p("changed")) ? CHANGED : ""));
    }

    private static Resp member(Req r, User me) {
        String k = r.key;
        if (me == null) return html("请先登录", a("action:login:" + r.path.substring(1), "登录"));
        StringBuilder b = new StringBuilder("<p>" + esc(me.showname) + "</p>");
        String title;
        if (k.equals("/member/order/index")) {
            String cat = r.p("cat"), status = cat.equals("dfk") ? "unpaid" : cat.equals("jrps") ? "paid" : cat.equals("dpj") ? "done" : "";
            title = "我的订单";
            for (Order o : state.orders) {
                if (o.user == me.id && (status.isEmpty() || o.status.equals(status))) {
                    b.append(a(link(r, "/Member/Order/Detail?id=" + o.id), "订单" + o.id + " ￥" + state.total(o.lines) + " " + status(o)));
                }
            }
        } else if (k.equals("/member/order/detail")) {
            Order o = order(me, r.id());
            if (o == null) return html("订单不存在", a(link(r, "/Member/Order/Index/"), "我的订单"));
            title = "订单" + o.id;
            for (Map.Entry<Integer, Integer> e : o.lines.entrySet()) b.append("<p>").append(esc(state.item(e.getKey()).name)).append(" × ").append(e.getValue()).append("</p>");
            b.append("<p>合计：￥").append(state.total(o.lines)).append(" ").append(status(o)).append("</p>");
            if (o.status.equals("unpaid")) b.append(payLinks("O" + o.id, "订单" + o.id, state.total(o.lines), "Member/Payment/PayBack?order=" + o.id))
                    .append(a(SHOP + "/Pays/CmbOneNetPay/Pay?order=" + o.id, "招行一网通支付"));
            if ("1".equals(r.p("changed"))) b.append(CHANGED);
        } else if (k.equals("/member/payment/balancefill")) {
            title = "在线付款";
            b.append("<p>余额：￥").append(me.balance).append("</p>");
            for (String amount : new String[]{"50.00", "100.00", "200.00"}) {
                b.append("<p>充值￥").append(amount).append("</p>").append(payLinks("F" + me.id + amount.replace(".", ""), "余额充值", amount, "Member/Payment/PayBack?fill=" + amount));
            }
        } else if (k.equals("/member/payment/payback")) {
            boolean success = "SUCCESS".equals(r.p("result"));
            Order o = order(me, r.p("order").matches("\\d{1,6}") ? Integer.parseInt(r.p("order")) : -1);
            title = success ? "支付完成" : "支付失败";
            b.append("<p>").append(o != null ? "订单" + o.id + " " + status(o) : "充值￥" + esc(r.p("fill"))).append("</p>")
                    .append(success ? "<p>付款结果以到账为准</p>" : o != null ? a(link(r, "/Member/Order/Detail?id=" + o.id), "重新支付") : "");
        } else if (k.equals("/member/remind")) {
            title = "生日提醒";
            if (!r.p("name").isEmpty() && !r.p("num").isEmpty()) me.reminders.add(r.p("name") + " " + r.p("num") + " " + r.p("date"));
            for (String s : me.reminders) b.append("<p>").append(esc(s)).append("</p>");
            b.append(a("action:openPersonSelect", "从通讯录选择")).append("<form action=\"/member/remind/\">")
                    .append(hidden(r)).append("<input id=\"name\" name=\"name\"><input id=\"num\" name=\"num\"><input name=\"date\" placeholder=\"MM-dd\">")
                    .append("<button>添加提醒</button></form><script>function setPersonSelect(n,p){document.getElementById('name').value=n;")
                    .append("document.getElementById('num').value=p}</script>");
        } else if (k.equals("/member/accountsetting/personinfomanage")) {
            title = "个人信息";
            String pick = "action:pickImage:" + RAW.toJson(obj("param", "avatar", "act", "avatar", "message", "更换头像", "crop_image", "true"));
            b.append("<img id=\"head\" width=\"96\" src=\"").append(esc(String.valueOf(me.gravatar))).append("\">").append(a(pick, "更换头像"))
                    .append("<script>function setPicture(u,p){document.getElementById('head').src=u}</script>");
        } else if (k.equals("/member/membercenter/liulanjilu")) {
            title = "浏览记录";
            List<Integer> seen = state.viewed.get(ShopServer.who(me));
            if (seen != null) for (int id : seen) b.append(itemRow(r, state.item(id)));
        } else {
            title = k.contains("myscores") ? "我的积分" : k.contains("myvirtualaccount") ? "我的余额" : k.contains("mycoupon") ? "优惠券" : "会员中心";
            b.append("<p>积分：").append(me.points).append(" 余额：￥").append(me.balance).append(" 优惠券：").append(me.vouchers).append("</p>")
                    .append(a(SHOP + "/Member/Payment/BalanceFill", "在线付款"));
        }
        return html(title, b + a("action:showUserPage", "返回我的"));
    }

    /** The Alipay and WeChat pay links; backurl is relative, the app puts its base URL in front. */
    private static String payLinks(String tradeNo, String subject, String amount, String backurl) {
        String info = "partner=\"2088000000000000\"&seller_id=\"pay@shop.example\"&out_trade_no=\"" + tradeNo + "\"&subject=\"" + subject
                + "\"&total_fee=\"" + amount + "\"&notify_url=\"" + SHOP + "/Pays/Alipay/Notify\"&service=\"mobile.securitypay.pay\"";
        String alipay = RAW.toJson(obj("orderstring", enc(info + "&sign=\"" + md5(info) + "\"&sign_type=\"RSA\""), "backurl", backurl));
        String nonce = md5(tradeNo).substring(0, 16);
        String wechat = RAW.toJson(obj("partnerid", "1900000000", "prepayid", "wx" + md5("prepay" + tradeNo).substring(0, 24), "package", "Sign=WXPay",
                "noncestr", nonce, "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", md5(tradeNo + nonce).toUpperCase(), "backurl", backurl));
        return a("action:payViaAlipay:" + alipay, "支付宝支付") + a("action:payViaWeChat:" + wechat, "微信支付");
    }

    private static Resp cmb(Req r, User me) {
        Order o = me == null ? null : order(me, r.p("order").matches("\\d{1,6}") ? Integer.parseInt(r.p("order")) : -1);
        if (o == null) return html("招行一网通支付", "<p>没有待支付的订单</p>" + a("action:showUserPage", "返回我的"));
        String detail = "action:orderdetail:" + enc(RAW.toJson(obj("url", SHOP + "/Member/Order/Detail?id=" + o.id)));
        return html("招行一网通支付", "<p>订单" + o.id + " ￥" + state.total(o.lines) + " " + status(o) + "</p>"
                + a("http://cmbls/cmbKeyboard?id=pwd&password=true&keyboard=number&hint=&length=6", "输入支付密码") + a(detail, "查看订单"));
    }

    /** Alipay sign-in: signs in the Alipay account of this device and hands it to the app. */
    private static Resp alipayLogin(Req r) {
        String openid = "2088" + md5("alipay" + (r.p("device").isEmpty() ? "device" : r.p("device"))).substring(0, 12);
        User u = state.byOpenid("alipay", openid);
        if (u == null) {
            u = new User();
            u.type = "alipay";
            u.openid = openid;
            u.showname = "支付宝用户" + openid.substring(openid.length() - 4);
            state.addUser(u);
        }
        String token = state.signIn(u);
        String done = "action:logined:" + RAW.toJson(obj("username", enc(ShopState.login(u) + "|" + token), "showname", enc(u.showname)));
        Resp resp = html("支付宝登录", "<p>" + esc(u.showname) + " 已登录</p>" + a(done, "完成") + "<script>location.href='" + done.replace("'", "\\'") + "'</script>");
        resp.headers.add("Set-Cookie: shopsid=" + token + "; Path=/");
        return resp;
    }

    /** Forgotten password: a code goes to the phone or mailbox of the account, then a new password. */
    private static Resp forgot(Req r) {
        String account = r.p("account"), form = "<form action=\"/member/password/forgot/\">";
        if (account.isEmpty()) return html("找回密码", form + "<input name=\"account\" placeholder=\"手机号或邮箱\"><button>发送验证码</button></form>");
        User u = state.byLogin(account);
        if (u == null) return html("找回密码", "<p>账号不存在</p>" + form + "<input name=\"account\"><button>发送验证码</button></form>");
        if (r.p("yzm").isEmpty()) {
            state.issueCode(account);
            return html("找回密码", "<p>验证码已发送至 " + esc(account) + "</p>" + form + "<input type=\"hidden\" name=\"account\" value=\"" + esc(account)
                    + "\"><input name=\"yzm\"><input name=\"pass\" type=\"password\"><button>重设密码</button></form>");
        }
        if (r.p("pass").length() < 6 || !state.checkCode(account, r.p("yzm"))) return html("找回密码", "<p>验证码错误或密码太短</p>" + a("/member/password/forgot/", "重来"));
        u.pass = r.p("pass");
        return html("密码已重设", a("action:login", "去登录"));
    }

    /**
     * The answer is a zip holding only assets/version.txt, with the version taken from the path
     * ("/download/shop-2.1.apk" gives "2.1"). It has no AndroidManifest.xml, so Android's package
     * installer would not accept it as an installable package.
     */
    private static Resp apk(String k) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("assets/version.txt"));
            z.write(k.replaceFirst(".*shop-([\\d.]+)\\.apk", "$1").getBytes(StandardCharsets.UTF_8));
        }
        return new Resp("application/vnd.android.package-archive", out.toByteArray());
    }

    private static Order order(User me, int id) {
        for (Order o : state.orders) if (o.id == id && o.user == me.id) return o;
        return null;
    }

    private static String status(Order o) {
        return o.status.equals("unpaid") ? "待付款" : o.status.equals("paid") ? "待收货" : "已完成";
    }

    private static String itemRow(Req r, Item i) {
        return "<p><a href=\"" + esc(link(r, "/product/" + i.id + ".html")) + "\"><img src=\"" + ShopServer.itemImage(i) + "\" width=\"60\">"
                + esc(i.name) + " ￥" + i.price + "</a></p>";
    }

    private static String searchForm(String q) {
        return "<form action=\"/Search.html\"><input id=\"q\" name=\"q\" value=\"" + esc(q) + "\"><button>搜索</button></form>"
                + a("action:showSpeechView", "语音搜索") + "<script>function setSpeechResult(k){document.getElementById('q').value=k}</script>";
    }

    /** A link on the page's own host that carries the app's username parameter on. */
    private static String link(Req r, String path) {
        String user = r.p("username");
        return "http://" + r.host + path + (user.isEmpty() ? "" : (path.contains("?") ? "&" : "?") + "username=" + enc(user));
    }

    private static String hidden(Req r) {
        return "<input type=\"hidden\" name=\"username\" value=\"" + esc(r.p("username")) + "\">";
    }

    private static String a(String href, String text) {
        return "<p><a href=\"" + esc(href) + "\">" + esc(text) + "</a></p>";
    }

    private static Resp redirect(String url) {
        Resp resp = new Resp("text/html; charset=utf-8", new byte[0]);
        resp.code = 302;
        resp.headers.add("Location: " + url);
        return resp;
    }

    private static Resp html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
        return new Resp("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
