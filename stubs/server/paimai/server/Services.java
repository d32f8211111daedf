/*
 * Stand-in: part of the server replacement (stubs/server) used for running and testing the app
 * here. The 42 User.* services the app calls, each computed from the Store.
 * call() answers the inner "data" object {code, msg, info} (null for an unknown service).
 * A service acting for the user knows them by "token" (User.Login); a uid/userid param that
 * names someone else is refused. Lists page by pagenum, PAGE rows a page.
 */
package paimai.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import paimai.server.Store.Account;
import paimai.server.Store.Bid;
import paimai.server.Store.Chat;
import paimai.server.Store.Follow;
import paimai.server.Store.GiftSent;
import paimai.server.Store.IdCheck;
import paimai.server.Store.Item;
import paimai.server.Store.Message;
import paimai.server.Store.Order;
import paimai.server.Store.Talk;
import paimai.server.Store.User;
import paimai.server.Store.Withdrawal;

class Services {

    static final int PAGE = 10;

    /** Ends a service with a non-zero code and its message. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Store st;
    private final SecureRandom random = new SecureRandom();
    private Map<String, String> p;
    private long now;

    Services(Store st) {
        this.st = st;
    }

    JSONObject call(String service, Map<String, String> params) throws Exception {
        p = params;
        now = System.currentTimeMillis();
        try {
            switch (service) {
                case "User.GetCode": return getCode();
                case "User.Register": return register();
                case "User.Login": return login();
                case "User.findpwd": return findpwd();
                case "User.GetUserInfo": return getUserInfo();
                case "User.SetUserinfo": return setUserinfo();
                case "User.Renzheng": return renzheng();
                case "User.GetHomePage": return getHomePage();
                case "User.GetItemsByCateId": return getItemsByCateId();
                case "User.GetItemsByKeyword": return getItemsByKeyword();
                case "User.GetItemsByUid": return getItemsByUid();
                case "User.GetHistoryItems": return getHistoryItems();
                case "User.DeleteHistory": return deleteHistory();
                case "User.GetAllCates": return ok("", copy(st.categories));
                case "User.GetAreas": return ok("", copy(st.areas));
                case "User.GetMusic": return ok("", copy(st.music));
                case "User.PubItem": return pubItem();
                case "User.ActivateItem": return activateItem();
                case "User.DeleteItem": return deleteItem();
                case "User.Confirmorder": return confirmorder();
                case "User.GetPaimaiHomepage": return getPaimaiHomepage();
                case "User.getBidInfo": return getBidInfo();
                case "User.Offer": return offer();
                case "User.SendMsg": return sendMsg();
                case "User.Getgift": return ok("", copy(st.gifts));
                case "User.Sendgift": return sendgift();
                case "User.OpFollow": return opFollow();
                case "User.Myfollow": return myfollow();
                case "User.Tuijian": return tuijian();
                case "User.PubTalk": return pubTalk();
                case "User.ShowMyTalk": return showMyTalk();
                case "User.ShowFriendsTalk": return showFriendsTalk();
                case "User.Dianzan": return dianzan();
                case "User.delTalk": return delTalk();
                case "User.Sendmessage": return sendmessage();
                case "User.Getmessage": return getmessage();
                case "User.DelMsg": return delMsg();
                case "User.GetMoney": return getMoney();
                case "User.Pay": return pay();
                case "User.GetBindMessage": return getBindMessage();
                case "User.Bind": return bind();
                case "User.Tixian": return tixian();
                default: return null;
            }
        } catch (Fail f) {
            JSONObject d = data(f.code, f.getMessage(), new JSONObject());
            // User.Offer's caller reads its failure text from "message" (AuctionActivity).
            if ("User.Offer".equals(service)) d.put("message", f.getMessage());
            return d;
        }
    }

    // ------------------------------------------------------------------ A. account

    private JSONObject getCode() throws JSONException {
        String phone = s("phone");
        int type = i("type");
        if (!phone.matches("\\d{11}")) throw new Fail(1, "手机号格式不正确");
        if (type != 1 && type != 2) throw new Fail(1, "参数错误");
        boolean known = st.usersByPhone.containsKey(phone);
        if (type == 2 && known) throw new Fail(1, "该手机号已注册");
        if (type == 1 && !known) throw new Fail(1, "该手机号未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        st.codes.put(phone, code);
        return data(0, "验证码已发送", code);
    }

    private JSONObject register() throws JSONException {
        String phone = s("phone"), pwd = s("pwd");
        if (!phone.matches("\\d{11}")) throw new Fail(1, "手机号格式不正确");
        if (pwd.isEmpty()) throw new Fail(1, "请输入密码");
        if (st.usersByPhone.containsKey(phone)) throw new Fail(1, "该手机号已注册");
        User u = st.addUser(st.nextId(), phone, pwd);
        u.nick_name = "用户" + phone.substring(7);
        u.channel_name = s("channel_name");
        return ok("注册成功", new JSONObject().put("uid", u.uid));
    }

    private JSONObject login() throws JSONException {
        User u = st.usersByPhone.get(s("username"));
        if (u == null || !u.pwd.equalsIgnoreCase(s("password"))) throw new Fail(1, "用户名或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        st.tokens.put(token, u.uid);
        return ok("登录成功", self(u, token));
    }

    private JSONObject findpwd() throws JSONException {
        User u = st.usersByPhone.get(s("phone"));
        if (u == null) throw new Fail(1, "该手机号未注册");
        if (s("pwd").isEmpty()) throw new Fail(1, "请输入密码");
        u.pwd = s("pwd");
        return ok("操作成功", new JSONObject());
    }

    private JSONObject getUserInfo() throws JSONException {
        User target = st.user(i("refuid"));
        if (target == null) throw new Fail(1, "用户不存在");
        Integer me = st.tokens.get(s("token"));
        if (me != null && me == target.uid) return ok("", self(target, s("token")));
        JSONObject o = pub(target);
        o.put("is_follow", st.isFollowing(i("uid"), target.uid) ? "1" : "0");
        return ok("", o);
    }

    private JSONObject setUserinfo() throws JSONException {
        User u = actor("userid");
        if (p.containsKey("nick_name")) {
            String nick = s("nick_name");
            if (nick.isEmpty() || nick.length() > 20) throw new Fail(1, "昵称为1-20个字");
            u.nick_name = nick;
        }
        if (p.containsKey("sex")) {
            int sex = i("sex");
            if (sex < 0 || sex > 2) throw new Fail(1, "性别不正确");
            u.sex = sex;
        }
        if (p.containsKey("birthday")) {
            String b = s("birthday");
            if (!b.isEmpty()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                    f.setLenient(false);
                    if (b.length() < 10 || f.parse(b.substring(0, 10)).getTime() > now) throw new ParseException(b, 0);
                } catch (ParseException e) {
                    throw new Fail(1, "生日不正确");
                }
            }
            u.birthday = b;
        }
        if (p.containsKey("industry")) u.industry = s("industry");
        if (p.containsKey("address")) u.address = s("address");
        if (p.containsKey("interest")) u.interest = s("interest");
        if (p.containsKey("work")) u.work = s("work");
        if (p.containsKey("intro")) u.intro = s("intro");
        if (p.containsKey("headimg")) u.headimg = s("headimg");
        // The app sends "bgimg" and reads "backimg".
        if (p.containsKey("bgimg")) u.backimg = s("bgimg");
        return ok("修改成功", self(u, s("token")));
    }

    private JSONObject renzheng() throws JSONException {
        User u = actor("uid");
        if (u.is_rz == 1) throw new Fail(1, "您已通过实名认证");
        if (s("real_name").isEmpty() || s("idcard").isEmpty() || s("zphoto").isEmpty() || s("fphoto").isEmpty()) {
            throw new Fail(1, "请填写完整的认证资料");
        }
        IdCheck c = new IdCheck();
        c.uid = u.uid;
        c.idcard = s("idcard");
        c.real_name = s("real_name");
        c.zphoto = s("zphoto");
        c.fphoto = s("fphoto");
        c.time = now;
        st.idChecks.add(c);
        u.is_rz = 2; // under review; only an administrator (a test, here) sets 1
        return ok("资料已提交，请等待审核", new JSONObject());
    }

    // ------------------------------------------------------------------ B. browsing

    private JSONObject getHomePage() throws JSONException {
        User u = tokenUser();
        JSONArray cates = new JSONArray();
        for (int k = 0; k < st.categories.length(); k++) {
            JSONObject c = st.categories.getJSONObject(k);
            cates.put(new JSONObject().put("cate_id", c.getString("cate_id")).put("cate_name", c.getString("cate_name"))
                    .put("channel", c.getInt("channel")).put("cate_img", c.optString("cate_img")));
        }
        return ok("", new JSONObject().put("fans", u == null ? 0 : st.fans(u.uid))
                .put("balance", u == null ? 0 : u.balance).put("cates", cates).put("banners", copy(st.banners)));
    }

    /** Activated items that have not ended, of one category or ("0" or "") of all. */
    private JSONObject getItemsByCateId() throws JSONException {
        String cate = s("cate_id");
        List<Item> list = new ArrayList<Item>();
        for (Item it : newestFirst(st.items.values())) {
            if (it.status(now) == 1 && (cate.isEmpty() || "0".equals(cate) || cate.equals(it.cate_id))) list.add(it);
        }
        return ok("", goodsList(list));
    }

    /** Items past status 0 whose text or seller nickname contains the keyword. */
    private JSONObject getItemsByKeyword() throws JSONException {
        String kw = s("keyword");
        List<Item> list = new ArrayList<Item>();
        for (Item it : newestFirst(st.items.values())) {
            User seller = st.user(it.uid);
            if (it.status(now) != 0 && (it.con.contains(kw) || (seller != null && seller.nick_name.contains(kw)))) list.add(it);
        }
        return ok("", goodsList(list));
    }

    /** All of a user's items for the owner (known by token); past status 0 for anyone else. */
    private JSONObject getItemsByUid() throws JSONException {
        int ref = i("refuid") != 0 ? i("refuid") : i("uid");
        User me = tokenUser();
        boolean own = me != null && me.uid == ref;
        List<Item> list = new ArrayList<Item>();
        for (Item it : newestFirst(st.items.values())) {
            if (it.uid == ref && (own || it.status(now) != 0)) list.add(it);
        }
        return ok("", goodsList(list));
    }

    /** The items the user bid on, most recent bid first. */
    private JSONObject getHistoryItems() throws JSONException {
        User u = actor("uid");
        List<Item> list = new ArrayList<Item>();
        Set<Integer> ids = st.history.get(u.uid);
        if (ids != null) {
            for (Integer id : ids) if (st.items.containsKey(id)) list.add(st.items.get(id));
        }
        Collections.reverse(list);
        return ok("", goodsList(list));
    }

    private JSONObject deleteHistory() throws JSONException {
        User u = actor("uid");
        st.history.remove(u.uid);
        return ok("已清空", new JSONObject());
    }

    // ------------------------------------------------------------------ C. item lifecycle

    private JSONObject pubItem() throws JSONException {
        User u = actor("userid");
        if (u.is_rz == 2) throw new Fail(1, "实名认证审核中，暂不能发布");
        if (u.is_rz != 1) throw new Fail(1, "请先完成实名认证");
        if (s("con").isEmpty()) throw new Fail(1, "请填写拍品描述");
        if (s("thumb").isEmpty()) throw new Fail(1, "请上传图片");
        long start = time(s("starttime")), end = time(s("endtime"));
        if (end <= start) throw new Fail(1, "结束时间必须晚于开始时间");
        Item it = new Item();
        it.item_id = st.nextId();
        it.uid = u.uid;
        it.con = s("con");
        it.address = s("address");
        it.cate_id = s("cate_id");
        it.music = s("music");
        it.thumb = s("thumb");
        it.start = start;
        it.end = end;
        st.items.put(it.item_id, it);
        return ok("发布成功", new JSONObject().put("item_id", it.item_id));
    }

    private JSONObject activateItem() throws JSONException {
        Item it = ownItem(actor(null));
        if (it.activated) throw new Fail(1, "拍品已激活");
        if (it.end <= now) throw new Fail(1, "拍卖结束时间已过，无法激活");
        it.activated = true;
        return ok("激活成功", new JSONObject());
    }

    private JSONObject deleteItem() throws JSONException {
        Item it = ownItem(actor("uid"));
        if (it.top != null) throw new Fail(1, "已有出价的拍品不能删除");
        st.items.remove(it.item_id);
        return ok("删除成功", new JSONObject());
    }

    /** Status 2 -> 3: the held top bid goes to the seller's earnings. */
    private JSONObject confirmorder() throws JSONException {
        User seller = actor(null);
        Item it = ownItem(seller);
        if (it.status(now) != 2) throw new Fail(1, "当前状态不能确认消费");
        it.confirmed = true;
        it.photo = s("photo");
        seller.benifit = r2(seller.benifit + it.top.amount);
        return ok("确认成功", new JSONObject());
    }

    // ------------------------------------------------------------------ D. auction room

    /**
     * Code 0 while live (with leave_time), 1 otherwise with the reason. Chat: all lines of the
     * item; gifts: those sent since the viewer's starttime (Unix s), so only new ones animate.
     */
    private JSONObject getPaimaiHomepage() throws JSONException {
        Item it = item();
        User seller = st.user(it.uid);
        boolean live = it.live(now);
        String msg = live ? "" : !it.activated ? "拍卖未激活" : now < it.start ? "拍卖未开始" : "拍卖已结束";
        JSONObject info = new JSONObject();
        info.put("leave_time", live ? (it.end - now) / 1000 : 0);
        info.put("iteminfo", goods(it).put("music", it.music).put("headimg", seller == null ? "" : seller.headimg));
        JSONArray sellerLines = new JSONArray(), buyerLines = new JSONArray();
        for (Chat c : st.chat) {
            if (c.item_id != it.item_id) continue;
            User u = st.user(c.uid);
            JSONObject line = new JSONObject().put("id", c.id).put("con", c.con).put("uid", c.uid)
                    .put("nick_name", u == null ? "" : u.nick_name);
            (c.uid == it.uid ? sellerLines : buyerLines).put(line);
        }
        info.put("seller", sellerLines).put("buyer", buyerLines);
        if (it.top != null) {
            User k = st.user(it.top.uid);
            info.put("king", new JSONObject().put("headimg", k.headimg).put("uid", k.uid)
                    .put("amount", it.top.amount).put("nick_name", k.nick_name));
        }
        long since = l("starttime") * 1000L;
        JSONArray gifts = new JSONArray();
        for (GiftSent g : st.giftsSent) {
            if (g.item_id != it.item_id || g.time < since) continue;
            User u = st.user(g.uid);
            gifts.put(new JSONObject().put("id", g.id).put("icon", g.icon).put("num", g.num)
                    .put("nick_name", u == null ? "" : u.nick_name).put("gname", g.gname).put("price", g.price));
        }
        info.put("gift", gifts);
        return data(live ? 0 : 1, msg, info);
    }

    /** The user's balance and their own latest bid on the item (BidPopWindow's "我的出价"), 0 if none. */
    private JSONObject getBidInfo() throws JSONException {
        User u = actor("uid");
        Item it = item();
        double mine = 0;
        for (Bid b : st.bids) if (b.item_id == it.item_id && b.uid == u.uid) mine = b.amount;
        return ok("", new JSONObject().put("balance", u.balance).put("amount", mine));
    }

    /** The bid is held from the bidder's balance; the previous top bidder gets theirs back. */
    private JSONObject offer() throws JSONException {
        User u = actor("uid");
        Item it = item();
        if (!it.live(now)) throw new Fail(1, now < it.start || !it.activated ? "拍卖未开始" : "拍卖已结束");
        if (it.uid == u.uid) throw new Fail(1, "不能竞拍自己的拍品");
        double amount = r2(d("amount"));
        double top = it.top == null ? 0 : it.top.amount;
        if (amount <= top || amount <= 0) throw new Fail(1, "出价必须高于当前最高价" + String.format("%.2f", top));
        double held = it.top != null && it.top.uid == u.uid ? top : 0;
        if (u.balance + held < amount) throw new Fail(10, "余额不足");
        if (it.top != null) {
            User prev = st.user(it.top.uid);
            prev.balance = r2(prev.balance + it.top.amount);
        }
        u.balance = r2(u.balance - amount);
        Bid b = new Bid();
        b.id = st.nextId();
        b.item_id = it.item_id;
        b.uid = u.uid;
        b.amount = amount;
        b.time = now;
        st.bids.add(b);
        it.top = b;
        LinkedHashSet<Integer> h = st.history.get(u.uid);
        if (h == null) st.history.put(u.uid, h = new LinkedHashSet<Integer>());
        h.remove(it.item_id);
        h.add(it.item_id);
        return ok("出价成功", new JSONObject().put("amount", amount).put("headimg", u.headimg).put("uid", u.uid)
                .put("nick_name", u.nick_name));
    }

    private JSONObject sendMsg() throws JSONException {
        User u = actor("userid");
        Item it = item();
        if (s("con").trim().isEmpty()) throw new Fail(1, "请输入内容");
        Chat c = new Chat();
        c.id = st.nextId();
        c.item_id = it.item_id;
        c.uid = u.uid;
        c.con = s("con");
        c.time = now;
        st.chat.add(c);
        return ok("发送成功", new JSONObject().put("id", c.id));
    }

    /** num = amount / price; the sender pays, the seller earns. */
    private JSONObject sendgift() throws JSONException {
        User u = actor("userid");
        Item it = item();
        if (!it.live(now)) throw new Fail(1, "拍卖未开始或已结束");
        if (it.uid == u.uid) throw new Fail(1, "不能给自己送礼物");
        JSONObject g = st.gift(i("gid"));
        if (g == null) throw new Fail(1, "礼物不存在");
        double price = g.getDouble("price");
        int num = (int) Math.round(d("amount") / price);
        if (num < 1) throw new Fail(1, "礼物数量不正确");
        double amount = r2(num * price);
        if (u.balance < amount) throw new Fail(10, "余额不足");
        User seller = st.user(it.uid);
        u.balance = r2(u.balance - amount);
        seller.benifit = r2(seller.benifit + amount);
        GiftSent e = new GiftSent();
        e.id = st.nextId();
        e.item_id = it.item_id;
        e.uid = u.uid;
        e.gid = g.getInt("id");
        e.num = num;
        e.price = price;
        e.amount = amount;
        e.gname = g.getString("gname");
        e.icon = g.getString("icon");
        e.time = now;
        st.giftsSent.add(e);
        return ok("赠送成功", new JSONObject().put("id", e.id).put("num", num));
    }

    // ------------------------------------------------------------------ E. social

    private JSONObject opFollow() throws JSONException {
        User u = actor("userid");
        User target = st.user(i("refuserid"));
        if (target == null) throw new Fail(1, "用户不存在");
        if (target.uid == u.uid) throw new Fail(1, "不能关注自己");
        boolean following = false;
        for (Iterator<Follow> f = st.follows.iterator(); f.hasNext(); ) {
            Follow x = f.next();
            if (x.uid == u.uid && x.refuid == target.uid) {
                f.remove();
                following = true;
            }
        }
        if (!following) {
            Follow f = new Follow();
            f.uid = u.uid;
            f.refuid = target.uid;
            st.follows.add(f);
        }
        String msg = following ? "已取消关注" : "关注成功";
        return ok(msg, new JSONObject().put("msg", msg).put("fans_num", st.fans(target.uid))
                .put("is_follow", following ? "0" : "1"));
    }

    private JSONObject myfollow() throws JSONException {
        User u = actor("userid");
        List<User> list = new ArrayList<User>();
        for (Follow f : st.follows) if (f.uid == u.uid && st.user(f.refuid) != null) list.add(st.user(f.refuid));
        Collections.reverse(list);
        return ok("", sellers(list));
    }

    /** Users the viewer does not follow yet, most followed first. */
    private JSONObject tuijian() throws JSONException {
        final int me = i("uid");
        Set<Integer> followed = st.followees(me);
        List<User> list = new ArrayList<User>();
        for (User u : st.users.values()) if (u.uid != me && !followed.contains(u.uid)) list.add(u);
        Collections.sort(list, new Comparator<User>() {
            public int compare(User a, User b) {
                int c = st.fans(b.uid) - st.fans(a.uid);
                return c != 0 ? c : a.uid - b.uid;
            }
        });
        return ok("", sellers(list));
    }

    private JSONObject pubTalk() throws JSONException {
        User u = actor("userid");
        if (s("con").trim().isEmpty() && s("thumb").isEmpty()) throw new Fail(1, "请输入内容");
        Talk t = new Talk();
        t.t_id = st.nextId();
        t.uid = u.uid;
        t.con = s("con");
        t.pic = s("thumb");
        t.time = now;
        st.talks.put(t.t_id, t);
        return ok("发布成功", new JSONObject().put("t_id", t.t_id));
    }

    private JSONObject showMyTalk() throws JSONException {
        int owner = i("userid");
        List<Talk> list = new ArrayList<Talk>();
        for (Talk t : st.talks.values()) if (t.uid == owner) list.add(t);
        User me = tokenUser();
        return ok("", talks(list, me == null ? 0 : me.uid));
    }

    private JSONObject showFriendsTalk() throws JSONException {
        int me = i("uid");
        Set<Integer> followed = st.followees(me);
        List<Talk> list = new ArrayList<Talk>();
        for (Talk t : st.talks.values()) if (followed.contains(t.uid)) list.add(t);
        return ok("", talks(list, me));
    }

    private JSONObject dianzan() throws JSONException {
        User u = actor("userid");
        Talk t = st.talks.get(i("talk_id"));
        if (t == null) throw new Fail(1, "动态不存在");
        if (!t.likers.remove(u.uid)) t.likers.add(u.uid);
        int zan = t.likers.contains(u.uid) ? 1 : 0;
        return ok(zan == 1 ? "点赞成功" : "已取消点赞", new JSONObject().put("is_zan", zan).put("zan_num", t.likers.size()));
    }

    private JSONObject delTalk() throws JSONException {
        User u = actor("uid");
        Talk t = st.talks.get(i("talk_id"));
        if (t == null || t.uid != u.uid) throw new Fail(1, "动态不存在");
        st.talks.remove(t.t_id);
        return ok("删除成功", new JSONObject());
    }

    // ------------------------------------------------------------------ F. messages

    /** One copy to each follower of the sender, unread until they list their messages. */
    private JSONObject sendmessage() throws JSONException {
        User u = actor("userid");
        if (s("con").trim().isEmpty()) throw new Fail(1, "请输入内容");
        int n = 0;
        for (Follow f : new ArrayList<Follow>(st.follows)) {
            if (f.refuid != u.uid) continue;
            Message m = new Message();
            m.id = st.nextId();
            m.from = u.uid;
            m.to = f.uid;
            m.con = s("con");
            m.time = now;
            st.messages.add(m);
            n++;
        }
        return ok("发送成功", new JSONObject().put("count", n));
    }

    /** The user's messages, newest first; listing marks them all read. */
    private JSONObject getmessage() throws JSONException {
        User u = actor("userid");
        List<Message> list = new ArrayList<Message>();
        for (Message m : st.messages) if (m.to == u.uid) list.add(m);
        Collections.reverse(list);
        JSONArray arr = new JSONArray();
        for (Message m : page(list)) {
            User from = st.user(m.from);
            arr.put(new JSONObject().put("id", m.id).put("con", m.con).put("uid", m.from)
                    .put("nick_name", from == null ? "" : from.nick_name).put("headimg", from == null ? "" : from.headimg)
                    .put("createdate", Store.datetime(m.time)));
        }
        for (Message m : list) m.read = true;
        return ok("", arr);
    }

    private JSONObject delMsg() throws JSONException {
        User u = actor("uid");
        for (Iterator<Message> m = st.messages.iterator(); m.hasNext(); ) {
            Message x = m.next();
            if (x.id == i("msg_id") && x.to == u.uid) {
                m.remove();
                return ok("删除成功", new JSONObject());
            }
        }
        throw new Fail(1, "消息不存在");
    }

    // ------------------------------------------------------------------ G. money

    private JSONObject getMoney() throws JSONException {
        User u = actor("uid");
        return ok("", new JSONObject().put("balance", u.balance).put("benifit", u.benifit));
    }

    /** Records an unpaid recharge order (amount in RMB) and answers an Alipay order string. */
    private JSONObject pay() throws Exception {
        User u = actor("uid");
        double amount = r2(d("amount"));
        if (amount <= 0) throw new Fail(1, "充值金额不正确");
        Order o = new Order();
        o.out_trade_no = new SimpleDateFormat("yyyyMMddHHmmss").format(now) + st.nextId();
        o.uid = u.uid;
        o.trade_type = i("trade_type");
        o.amount = amount;
        o.time = now;
        st.orders.add(o);
        String biz = new JSONObject().put("out_trade_no", o.out_trade_no).put("total_amount", String.format("%.2f", amount))
                .put("subject", "C币充值").put("product_code", "QUICK_MSECURITY_PAY").toString();
        String order = "app_id=2016000000000000&biz_content=" + URLEncoder.encode(biz, "UTF-8")
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                + URLEncoder.encode(Store.datetime(now), "UTF-8") + "&version=1.0";
        return ok("", order + "&sign=" + Server.md5(order));
    }

    private JSONObject getBindMessage() throws JSONException {
        User u = actor("uid");
        Account a = st.accounts.get(u.uid + ":" + i("type"));
        if (a == null) throw new Fail(1, "未绑定账号");
        return ok("", new JSONObject().put("realname", a.realname).put("bank_num", a.bank_num)
                .put("bank_name", a.bank_name).put("phone", a.phone));
    }

    private JSONObject bind() throws JSONException {
        User u = actor("uid");
        int type = i("type");
        if (type != 2 && type != 3) throw new Fail(1, "账号类型不正确");
        if (s("realname").isEmpty() || s("bank_num").isEmpty() || (type == 3 && s("bank_name").isEmpty())) {
            throw new Fail(1, "请填写完整的账号信息");
        }
        Account a = new Account();
        a.uid = u.uid;
        a.type = type;
        a.phone = s("phone");
        a.realname = s("realname");
        a.bank_num = s("bank_num");
        a.bank_name = s("bank_name");
        st.accounts.put(u.uid + ":" + type, a);
        if (type == 3) u.bind_bank = 1;
        return ok("提交成功", new JSONObject());
    }

    /** At most 70% of the earnings; the amount leaves benifit at once, for manual payout. */
    private JSONObject tixian() throws JSONException {
        User u = actor("uid");
        int type = i("trade_type");
        double amount = r2(d("amount"));
        if (type != 2 && type != 3) throw new Fail(1, "提现方式不正确");
        if (amount <= 0) throw new Fail(1, "请输入提现金额");
        if (amount > u.benifit * 0.7 + 1e-6) throw new Fail(1, "提现金额不能超过收益的70%");
        Account bound = st.accounts.get(u.uid + ":" + type);
        Withdrawal w = new Withdrawal();
        w.realname = !s("realname").isEmpty() || bound == null ? s("realname") : bound.realname;
        w.bank_num = !s("bank_num").isEmpty() || bound == null ? s("bank_num") : bound.bank_num;
        w.bank_name = !s("bank_name").isEmpty() || bound == null ? s("bank_name") : bound.bank_name;
        if (w.realname.isEmpty() || w.bank_num.isEmpty()) throw new Fail(1, "请先绑定提现账号");
        w.id = st.nextId();
        w.uid = u.uid;
        w.trade_type = type;
        w.amount = amount;
        w.time = now;
        st.withdrawals.add(w);
        u.benifit = r2(u.benifit - amount);
        return ok("申请成功", new JSONObject().put("id", w.id));
    }

    // ------------------------------------------------------------------ shapes and helpers

    /** The full profile with the caller's token echoed. */
    private JSONObject self(User u, String token) throws JSONException {
        return pub(u).put("token", token).put("balance", u.balance).put("benifit", u.benifit).put("is_rz", u.is_rz)
                .put("bind_bank", u.bind_bank).put("unread", st.unread(u.uid)).put("birthday", u.birthday);
    }

    private JSONObject pub(User u) throws JSONException {
        return new JSONObject().put("uid", u.uid).put("nick_name", u.nick_name).put("phone", u.phone)
                .put("headimg", u.headimg).put("backimg", u.backimg).put("fans", st.fans(u.uid)).put("sex", u.sex)
                .put("industry", u.industry).put("address", u.address).put("age", Store.age(u.birthday, now))
                .put("interest", u.interest).put("work", u.work).put("intro", u.intro);
    }

    private JSONObject goods(Item it) throws JSONException {
        User seller = st.user(it.uid);
        return new JSONObject().put("item_id", it.item_id).put("uid", it.uid).put("con", it.con)
                .put("starttime", Store.date(it.start)).put("endtime", Store.date(it.end)).put("address", it.address)
                .put("status", it.status(now)).put("nick_name", seller == null ? "" : seller.nick_name)
                .put("thumb", it.thumb).put("cate_id", it.cate_id);
    }

    private JSONArray goodsList(List<Item> items) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Item it : page(items)) arr.put(goods(it));
        return arr;
    }

    private JSONArray sellers(List<User> users) throws JSONException {
        JSONArray arr = new JSONArray();
        for (User u : page(users)) {
            arr.put(new JSONObject().put("uid", u.uid).put("nick_name", u.nick_name).put("headimg", u.headimg)
                    .put("fans", st.fans(u.uid)).put("intro", u.intro));
        }
        return arr;
    }

    /** Talk rows, newest first; is_zan for the viewer. */
    private JSONArray talks(List<Talk> list, int viewer) throws JSONException {
        Collections.reverse(list);
        JSONArray arr = new JSONArray();
        for (Talk t : page(list)) {
            User u = st.user(t.uid);
            arr.put(new JSONObject().put("t_id", t.t_id).put("uid", t.uid).put("con", t.con).put("pic", t.pic)
                    .put("createdate", Store.datetime(t.time)).put("nick_name", u == null ? "" : u.nick_name)
                    .put("headimg", u == null ? "" : u.headimg).put("zan_num", t.likers.size())
                    .put("is_zan", t.likers.contains(viewer) ? 1 : 0));
        }
        return arr;
    }

    private <T> List<T> page(List<T> all) {
        int n = Math.max(i("pagenum"), 1);
        int from = Math.min((n - 1) * PAGE, all.size());
        return all.subList(from, Math.min(from + PAGE, all.size()));
    }

    private static List<Item> newestFirst(Iterable<Item> items) {
        List<Item> list = new ArrayList<Item>();
        for (Item it : items) list.add(it);
        Collections.sort(list, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                return b.item_id - a.item_id;
            }
        });
        return list;
    }

    /** The logged-in user of the token; a non-empty, non-"0" idKey param must name the same user. */
    private User actor(String idKey) {
        User u = tokenUser();
        if (u == null) throw new Fail(2, "请先登录");
        String claimed = idKey == null ? "" : s(idKey);
        if (!claimed.isEmpty() && !"0".equals(claimed) && !claimed.equals(String.valueOf(u.uid))) {
            throw new Fail(3, "身份验证失败，请重新登录");
        }
        return u;
    }

    private User tokenUser() {
        Integer uid = st.tokens.get(s("token"));
        return uid == null ? null : st.user(uid);
    }

    private Item item() {
        Item it = st.items.get(i("item_id"));
        if (it == null) throw new Fail(1, "拍品不存在");
        return it;
    }

    private Item ownItem(User u) {
        Item it = item();
        if (it.uid != u.uid) throw new Fail(1, "不是您的拍品");
        return it;
    }

    /** "yyyy-MM-dd HH:mm" (LC.DATE_FORMAT), or with seconds. */
    private static long time(String s) {
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f);
                df.setLenient(false);
                return df.parse(s).getTime();
            } catch (ParseException ignored) {
            }
        }
        throw new Fail(1, "时间格式不正确");
    }

    private String s(String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private int i(String key) {
        try {
            return Integer.parseInt(s(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private long l(String key) {
        try {
            return Long.parseLong(s(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private double d(String key) {
        try {
            double v = Double.parseDouble(s(key).trim());
            return Double.isNaN(v) || Double.isInfinite(v) ? 0 : v;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static JSONArray copy(JSONArray a) throws JSONException {
        return new JSONArray(a.toString());
    }

    private static JSONObject ok(String msg, Object info) throws JSONException {
        return data(0, msg, info);
    }

    private static JSONObject data(int code, String msg, Object info) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).put("info", info);
    }
}
