/*
 * Event pairing an integer action code with the Goods it applies to; both fields can be replaced
 * through setters, and toString prints them for logging.
 */
package com.garriro.paimai.event;

import com.garriro.paimai.model.Goods;

public class UpdateGoodsStatusEvent extends EmptyEvent{
    /**
     * Any int is accepted; this class gives no meaning to the values.
     */
    int action;
    Goods goods;

    public int getAction() {
        return action;
    }

    public Goods getGoods() {
        return goods;
    }

    public void setGoods(Goods goods) {
        this.goods = goods;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public UpdateGoodsStatusEvent(int action, Goods goods) {
        this.action = action;
        this.goods = goods;
    }

    @Override
    public String toString() {
        return "UpdateGoodsStatusEvent{" +
                "action=" + action +
                ", goods=" + goods +
                '}';
    }
}
