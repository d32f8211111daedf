/*
 * Event carrying a posted Goods, set at construction and read through getGoods.
 */
package com.garriro.paimai.event;

import com.garriro.paimai.model.Goods;

// 上传成功拍品
public class PostGoodsEvent extends EmptyEvent {
    Goods goods;

    public Goods getGoods() {
        return goods;
    }

    public PostGoodsEvent(Goods goods) {
        this.goods = goods;
    }
}
