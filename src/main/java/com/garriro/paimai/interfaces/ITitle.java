/*
 * Contract for a screen's header bar: set the centre title, icon and right-hand text, or hide and
 * show the whole header.
 */
package com.garriro.paimai.interfaces;

import android.view.View;

public interface ITitle {
    /**
     * 设置中间标题
     *
     */
    void setBTitle(String title);

    /**
     * 设置图标
     *
     */
    void setIcon(int res);

    /**
     * 隐藏整个头部
     *
     */
    void hide();

    /**
     * 设置右边文字
     */
    View setRightTxt(String text);

    /**
     * 显示全部头部
     *
     */
    void show();
}
