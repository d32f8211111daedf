/*
 * Process-wide current-user profile, extending Seller with account, contact and profile fields.
 * getInstance lazily builds one shared User, saveFromJson fills it from a JSON object, and
 * setIsLogin(false) drops the shared reference so the next getInstance starts blank. saveFromJson
 * and every setIsLogin call post an EmptyEvent on the default EventBus so listeners can refresh.
 */
package com.garriro.paimai.model;

import com.photoselector.model.PhotoModel;
import com.garriro.paimai.event.EmptyEvent;
import com.garriro.paimai.util.LC;
import com.garriro.paimai.view.timeselector.Utils.TextUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends Seller {
    private String phone;
    private double balances;
    private int is_rz;
    private String token;
    private int unread = 0;
    private boolean isLogin = false;
    private int identiPassed = 0;
    private int sex;
    private String cate;
    private String address;
    private String work;
    private String interest;
    private String age;
    private int isSetAlipayAccount = 0;
    private int isSetBankAccount = 0;
    private int isSetWeixinAccount = 0;
    private ArrayList<PhotoModel> backimg = new ArrayList<>();
    public static User user;

    @Override
    public String getIntro() {
        return intro;
    }

    @Override
    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public int getIsSetBankAccount() {
        return isSetBankAccount;
    }

    public ArrayList<PhotoModel> getBackimg() {
        return backimg;
    }

    public void addBgImg(PhotoModel model) {
        if (backimg == null)
            backimg = new ArrayList<>();
        backimg.add(model);
    }

    /**
     * Copies into the existing list, unlike saveFromJson, which swaps in the list from
     * LC.getImgList.
     */
    public void setBackimg(ArrayList<PhotoModel> backimg) {
        this.backimg.clear();
        this.backimg.addAll(backimg);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isLogin() {
        return isLogin;
    }

    /**
     * After a logout the shared reference is null, so the next getInstance builds a new empty
     * User; this object itself keeps its other fields.
     */
    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
        EventBus.getDefault().post(new EmptyEvent());
        if (!isLogin) {
            user = null;
        }
    }

    public int getIdentiPassed() {
        return identiPassed;
    }

    public void setIdentiPassed(int identiPassed) {
        this.identiPassed = identiPassed;
    }

    /**
     * Returns the placeholder 未设置 when TextUtil.isEmpty reports cate empty.
     */
    public String getCate() {
        return TextUtil.isEmpty(cate) ? "未设置" : cate;
    }

    public void setCate(String cate) {
        this.cate = cate;
    }

    /**
     * Maps 0 to 未设置 and 1 to 男; every other value, such as 2 or 7, gives 女.
     */
    public String getSex() {
        return sex == 0 ? "未设置" : sex == 1 ? "男" : "女";
    }

    /**
     * String form of the same mapping: null or "0" gives 未设置, "1" gives 男, and any other text,
     * such as "abc", gives 女.
     */
    public static String getSex(String sex) {
        return sex == null ? "未设置" : sex.equals("0") ? "未设置" : sex.equals("1") ? "男" : "女";
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setIsSetBankAccount(int isSetBankAccount) {
        this.isSetBankAccount = isSetBankAccount;
    }

    public double getBalances() {
        return balances;
    }

    public void setBalances(double balances) {
        this.balances = balances;
    }

    @Override
    public int getFans() {
        return fans;
    }

    @Override
    public void setFans(int fans) {
        this.fans = fans;
    }

    @Override
    public int getUid() {
        return uid;
    }

    @Override
    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Gives an empty string unless a token is set and isLogin is true, so a stored token is hidden
     * after logout.
     */
    public String getToken() {
        return token != null && isLogin ? token : "";
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String getHeadimg() {
        return headimg == null ? "" : headimg;
    }

    @Override
    public void setHeadimg(String headimg) {
        this.headimg = headimg;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    private User() {
    }

    /**
     * Double-checked creation: the outer check skips the lock once user is set, and the inner
     * check stops two threads that both saw null from each building one.
     */
    public static User getInstance() {
        if (user == null) {
            synchronized (User.class) {
                if (user == null) {
                    user = new User();
                }
            }
        }
        return user;
    }

    public int getIs_rz() {
        return is_rz;
    }

    public void setIs_rz(int is_rz) {
        this.is_rz = is_rz;
    }

    public int getUnread() {
        return unread;
    }

    /**
     * uid, fans and backimg are read with getInt or getString, which throw JSONException when the
     * key is missing or not convertible; by then the earlier setters have run, so the user is left
     * half updated and no event is posted.
     */
    public void saveFromJson(JSONObject data) throws JSONException {
        // nick_name, phone, headimg and token have no fallback, so a missing key sets them to an
        // empty string.
        setNickname(data.optString("nick_name"));
        setPhone(data.optString("phone"));
        setHeadimg(data.optString("headimg"));
        setUid(data.getInt("uid"));
        setFans(data.getInt("fans"));
        // A missing balance gives NaN, and a missing sex gives 0, which getSex shows as 未设置.
        setBalances(data.optDouble("balance"));
        // Stored even while logged out, but getToken returns it only after setIsLogin(true).
        setToken(data.optString("token"));
        setSex(data.optInt("sex", 0));
        // These opt calls pass the current value as fallback, so absent keys leave industry,
        // address, unread, age, interest, work, intro and the bank flag unchanged.
        setCate(data.optString("industry",cate));
        setAddress(data.optString("address",getAddress()));
        String bg = data.getString("backimg");
        setUnread(data.optInt("unread", getUnread()));
        setAge(data.optString("age",getAge()));
        setInterest(data.optString("interest",getInterest()));
        setWork(data.optString("work",getWork()));
        setIntro(data.optString("intro",getIntro()));
        setIsSetBankAccount(data.optInt("bind_bank",getIsSetBankAccount()));
        // Replaces the list reference instead of copying into it, so a list fetched earlier from
        // getBackimg no longer reflects the user.
        backimg = (ArrayList<PhotoModel>) LC.getImgList(bg);
        EventBus.getDefault().post(new EmptyEvent());
    }

    public int getIsSetAlipayAccount() {
        return isSetAlipayAccount;
    }

    public void setIsSetAlipayAccount(int isSetAlipayAccount) {
        this.isSetAlipayAccount = isSetAlipayAccount;
    }

    public int getIsSetWeixinAccount() {
        return isSetWeixinAccount;
    }

    public void setIsSetWeixinAccount(int isSetWeixinAccount) {
        this.isSetWeixinAccount = isSetWeixinAccount;
    }
}
