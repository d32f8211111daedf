package com.garriro.paimai.model;

/**
 * A message: an auction chat line (seller/buyer lists of User.GetPaimaiHomepage) or a pushed
 * message (User.Getmessage). Two messages are the same when their ids are equal.
 */
public class Msg {
    private int id;
    private String content;
    private int uid;
    private String nickname;
    private String timestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Msg)) return false;
        return id == ((Msg) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
