package com.garriro.paimai.model;

import java.io.Serializable;

/**
 * A user as shown in lists and on goods: the seller of an item, a followee or a recommended user.
 */
public class Seller implements Serializable {
    public int uid;
    public String nickname;
    protected int fans;
    protected String headimg;
    protected String intro;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Same field as getNickname; the server's key is "nick_name".
     */
    public String getNick_name() {
        return nickname;
    }

    public void setNick_name(String nick_name) {
        this.nickname = nick_name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimg() {
        return headimg;
    }

    public void setHeadimg(String headimg) {
        this.headimg = headimg;
    }

    public int getFans() {
        return fans;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }
}
