/*
 * Event carrying a Cate plus a needReload flag telling receivers whether to load data again. The
 * one-argument constructor leaves the flag false; toString prints both fields.
 */
package com.garriro.paimai.event;

import com.garriro.paimai.model.Cate;

public class PostTagEvent extends EmptyEvent {
    Cate cate;

    // 是否需要重新加载数据,默认不需要动态加载数据
    boolean needReload = false;

    public PostTagEvent(Cate cate) {
        this.cate = cate;
    }

    /**
     * Same as the one-argument form but sets the reload flag explicitly.
     */
    public PostTagEvent(boolean needReload, Cate cate) {
        this.needReload = needReload;
        this.cate = cate;
    }

    public boolean isNeedReload() {
        return needReload;
    }

    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }

    public Cate getCate() {
        return cate;
    }

    public void setCate(Cate cate) {
        this.cate = cate;
    }

    @Override
    public String toString() {
        return "PostTagEvent{" +
                "cate=" + cate +
                ", needReload=" + needReload +
                '}';
    }
}
