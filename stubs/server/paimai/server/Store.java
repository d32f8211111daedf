/*
 * Stand-in: part of the server replacement (stubs/server) used for running and testing the app
 * here, in place of the app's real server. This is its in-memory store, filled at every start
 * from the one seed file stubs/server-data/seed.json (classpath resource server-data/seed.json).
 * Tests may read (and adjust) the public fields; lock the store (synchronized (store)) while
 * doing so, as the request handler does.
 */
package paimai.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    public static class User {
        public int uid;
        public String phone, pwd, channel_name = "", nick_name = "", headimg = "", backimg = "";
        public String industry = "", address = "", birthday = "", interest = "", work = "", intro = "";
        public int sex, is_rz, bind_bank;
        public double balance, benifit;
    }

    public static class Item {
        public int item_id, uid;
        public String cate_id = "", con = "", address = "", music = "", thumb = "", photo = "";
        public long start, end;
        public boolean activated, confirmed;
        /** The current top bid (its amount is held from the bidder's balance), or null. */
        public Bid top;

        public boolean live(long now) {
            return activated && start <= now && now < end;
        }

        /** 0 new, 1 activated until its end, then 2 sold (top bid) / 4 overdue; 3 confirmed. */
        public int status(long now) {
            if (!activated) return 0;
            if (now < end) return 1;
            if (top == null) return 4;
            return confirmed ? 3 : 2;
        }
    }

    public static class Bid {
        public int id, item_id, uid;
        public double amount;
        public long time;
    }

    /** An auction chat line (User.SendMsg). */
    public static class Chat {
        public int id, item_id, uid;
        public String con;
        public long time;
    }

    /** A gift event (User.Sendgift); id is the event id, gid the catalogue gift. */
    public static class GiftSent {
        public int id, item_id, uid, gid, num;
        public double price, amount;
        public String gname, icon;
        public long time;
    }

    public static class Follow {
        public int uid, refuid;
    }

    public static class Talk {
        public int t_id, uid;
        public String con, pic;
        public long time;
        public final Set<Integer> likers = new LinkedHashSet<Integer>();
    }

    /** A message (User.Sendmessage) delivered to one follower. */
    public static class Message {
        public int id, from, to;
        public String con;
        public long time;
        public boolean read;
    }

    /** A bound withdrawal account; type 2 Alipay, 3 bank card. */
    public static class Account {
        public int uid, type;
        public String phone, realname, bank_num, bank_name;
    }

    public static class Withdrawal {
        public int id, uid, trade_type;
        public double amount;
        public String realname, bank_num, bank_name, status = "待审核";
        public long time;
    }

    public static class IdCheck {
        public int uid;
        public String idcard, real_name, zphoto, fphoto;
        public long time;
    }

    /** A recharge order (User.Pay); nothing here ever marks it paid. */
    public static class Order {
        public String out_trade_no;
        public int uid, trade_type;
        public double amount;
        public long time;
        public boolean paid;
    }

    public final Map<String, User> usersByPhone = new LinkedHashMap<String, User>();
    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    /** login token -> uid */
    public final Map<String, Integer> tokens = new LinkedHashMap<String, Integer>();
    /** phone -> the last code User.GetCode issued */
    public final Map<String, String> codes = new LinkedHashMap<String, String>();
    public final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
    public final List<Bid> bids = new ArrayList<Bid>();
    public final List<Chat> chat = new ArrayList<Chat>();
    public final List<GiftSent> giftsSent = new ArrayList<GiftSent>();
    public final List<Follow> follows = new ArrayList<Follow>();
    public final Map<Integer, Talk> talks = new LinkedHashMap<Integer, Talk>();
    public final List<Message> messages = new ArrayList<Message>();
    /** key uid + ":" + type */
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    public final List<Withdrawal> withdrawals = new ArrayList<Withdrawal>();
    public final List<IdCheck> idChecks = new ArrayList<IdCheck>();
    public final List<Order> orders = new ArrayList<Order>();
    /** uid -> ids of the items the user bid on, oldest first (User.DeleteHistory clears it) */
    public final Map<Integer, LinkedHashSet<Integer>> history = new LinkedHashMap<Integer, LinkedHashSet<Integer>>();
    /** host-relative path ("upload/...") -> bytes of an uploaded file */
    public final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    /** read-only catalogues from the seed, in the shapes the app reads */
    public JSONArray categories, gifts, music, areas, banners;

    private int seq = 1000;

    /** Ids of everything created after the seed; one sequence, so every id is unique. */
    public int nextId() {
        return ++seq;
    }

    public User user(int uid) {
        return users.get(uid);
    }

    public User addUser(int uid, String phone, String pwd) {
        User u = new User();
        u.uid = uid;
        u.phone = phone;
        u.pwd = pwd;
        users.put(uid, u);
        usersByPhone.put(phone, u);
        return u;
    }

    public boolean isFollowing(int uid, int refuid) {
        for (Follow f : follows) if (f.uid == uid && f.refuid == refuid) return true;
        return false;
    }

    public int fans(int uid) {
        int n = 0;
        for (Follow f : follows) if (f.refuid == uid) n++;
        return n;
    }

    public int unread(int uid) {
        int n = 0;
        for (Message m : messages) if (m.to == uid && !m.read) n++;
        return n;
    }

    public JSONObject gift(int gid) {
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject g = gifts.optJSONObject(i);
            if (g.optInt("id") == gid) return g;
        }
        return null;
    }

    public static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
    }

    /** The format Utils.getDateDiff parses, for talk and message createdate. */
    public static String datetime(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    /** Age in whole years from a "yyyy-MM-dd..." birthday, "" when none. */
    public static String age(String birthday, long now) {
        if (birthday == null || birthday.length() < 10) return "";
        try {
            Calendar b = Calendar.getInstance();
            b.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday.substring(0, 10)));
            Calendar n = Calendar.getInstance();
            n.setTimeInMillis(now);
            int age = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            if (n.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) age--;
            return String.valueOf(Math.max(age, 0));
        } catch (Exception e) {
            return "";
        }
    }

    /** Fills the store from the seed JSON; item times are minutes relative to now. */
    void load(String seedJson, long now) throws JSONException {
        JSONObject seed = new JSONObject(seedJson);
        categories = seed.getJSONArray("categories");
        gifts = seed.getJSONArray("gifts");
        music = seed.getJSONArray("music");
        areas = seed.getJSONArray("areas");
        banners = seed.getJSONArray("banners");
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = addUser(o.getInt("uid"), o.getString("phone"), o.getString("pwd"));
            u.nick_name = o.optString("nick_name");
            u.headimg = o.optString("headimg");
            u.backimg = o.optString("backimg");
            u.sex = o.optInt("sex");
            u.is_rz = o.optInt("is_rz");
            u.balance = o.optDouble("balance", 0);
            u.benifit = o.optDouble("benifit", 0);
            u.industry = o.optString("industry");
            u.address = o.optString("address");
            u.birthday = o.optString("birthday");
            u.interest = o.optString("interest");
            u.work = o.optString("work");
            u.intro = o.optString("intro");
        }
        JSONArray its = seed.getJSONArray("items");
        for (int i = 0; i < its.length(); i++) {
            JSONObject o = its.getJSONObject(i);
            Item it = new Item();
            it.item_id = i + 1;
            it.uid = o.getInt("uid");
            it.cate_id = o.optString("cate_id");
            it.con = o.optString("con");
            it.address = o.optString("address");
            it.music = o.optString("music");
            it.thumb = o.optString("thumb");
            it.activated = o.optBoolean("activated");
            it.start = now + o.getLong("start_minutes") * 60000L;
            it.end = now + o.getLong("end_minutes") * 60000L;
            items.put(it.item_id, it);
        }
    }

    /** The uids of the users that uid follows. */
    public Set<Integer> followees(int uid) {
        Set<Integer> s = new HashSet<Integer>();
        for (Follow f : follows) if (f.uid == uid) s.add(f.refuid);
        return s;
    }
}
