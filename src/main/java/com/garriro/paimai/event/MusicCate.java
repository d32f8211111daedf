/*
 * Event carrying the chosen category string in a public field.
 */
package com.garriro.paimai.event;

// 选择歌单
public class MusicCate extends EmptyEvent {
    public String cate;

    public MusicCate(String cate) {
        this.cate = cate;
    }

}
