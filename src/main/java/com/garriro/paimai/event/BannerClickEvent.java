/*
 * Event carrying the BannerItem that was clicked; the setter lets a handler replace the item.
 */
package com.garriro.paimai.event;

import com.garriro.paimai.model.BannerItem;

public class BannerClickEvent extends EmptyEvent {
    BannerItem item;

    public BannerClickEvent(BannerItem item) {
        this.item = item;
    }

    public BannerItem getItem() {
        return item;
    }

    public void setItem(BannerItem item) {
        this.item = item;
    }
}
